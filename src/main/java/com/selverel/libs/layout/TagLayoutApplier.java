package com.selverel.libs.layout;

import android.app.Activity;
import android.util.Pair;
import android.view.View;

import com.selverel.libs.widget.WidgetManager;
import com.selverel.utils.DeviceInfo;

import java.lang.reflect.Field;

/**
 * This is a tool for associating properties directly onto a view through the Android XML. You tag the view with a
 * a string using the "android:tag" property. Inside the tag, you can insert things like:
 * 
 * android:tag="right=3dp;top=20px;width=60%w;height=50%h"
 * 
 * Each key names a public int field of the view's layout params, which is set to the value converted to pixels.
 * 
 * The percents options are %w = width, %h = height, %s = min(width, height), %d = diagonal, all of the screen.
 * Without a unit the value is taken as dp.
 */

public class TagLayoutApplier {

  /**
   * Tag values are applied through the layout params, so views must already have them.
   */
  public void applyToActivity(Activity activity) {
    View root = WidgetManager.getContentView(activity);
    setupTagClickListener(root);
  }

  /**
   * Applies the tags of every view reached from the starting point.
   */
  public void setupTagClickListener(final View startingPoint) {
    WidgetManager.allMatch(startingPoint, new WidgetManager.ViewPredicate() {
      @Override
      public boolean accept(View view) {
        applyTags(view);
        return true;
      }
    });
  }

  public void applyTags(View child) {
    String bigString = null;
    try {
      bigString = (String) child.getTag();
      // A tag that is blank or whitespace only is ignored.
      if (bigString == null || bigString.length() == 0 || bigString.trim().length() == 0) {
        return;
      }
    } catch (ClassCastException ex) {
      // not a string, so we don't care about this tag
      return;
    }

    String attrs[] = bigString.split(";");

    for (String attr : attrs) {
      applyAttribute(child, attr);
    }
  }

  Pair<String, String> parseKeyValue(String attr) {
    // Each entry must hold exactly one "key=value"; with no "=" the vals[1] index throws
    // ArrayIndexOutOfBoundsException.
    String vals[] = attr.split("=");
    vals[0] = vals[0].trim();
    vals[1] = vals[1].trim();
    Pair<String, String> keyValue = new Pair<String, String>(vals[0], vals[1]);
    return keyValue;
  }

  boolean isDigit(char ch) {
    // True only for the ASCII characters '0' to '9'.
    return ch >= 48 && ch <= 57;
  }

  /**
   * @param value
   * @return value Converts a string number of some units to a value in pixels
   */
  public double parseDimension(String value) {
    value = value.trim();

    int expStart = -1;
    // The unit is everything after the last digit, e.g. "60%w" gives 60 and "%w"; a value with no
    // digit keeps dp as its unit.
    for (int startLook = value.length() - 1; startLook >= 0; startLook--) {
      if (isDigit(value.charAt(startLook))) {
        expStart = startLook + 1;
        break;
      }
    }

    String exp = "dp";
    if (expStart == -1) {
      // no explicit unit charactrer so assume dp
    } else if (expStart < value.length()) {
      exp = value.substring(expStart).trim();
      value = value.substring(0, expStart).trim();
    }

    double val;
    try {
      val = Double.parseDouble(value);
    } catch (NumberFormatException ex) {
      throw new RuntimeException("could not parse [" + value + "] as double", ex);
    }

    // An unknown unit, like "px", leaves the number as it is.
    if (exp.equals("dp")) {
      val = DeviceInfo.dpToPixels(val);
    } else {
      double width = DeviceInfo.getScreenWidthPx();
      double height = DeviceInfo.getScreenHeightPx();
      // dimension
      double diagonal = Math.sqrt(width * width + height * height);
      double smaller = width < height ? width : height;
      // apply
      if (exp.equals("%d")) {
        val = val * diagonal / 100;
      } else if (exp.equals("%w")) {
        val = val * width / 100;
      } else if (exp.equals("%h")) {
        val = val * height / 100;
      } else if (exp.equals("%")) {
        // A bare "%" is the same as "%d", a percentage of the screen diagonal, e.g. 10% of a
        // 1080x1920 screen is about 220 px.
        val = val * diagonal / 100;
      } else if (exp.equals("%s")) {
        val = val * smaller / 100;
      } else if (exp.equals("px")) {
        // px is already in pixels
      }
    }

    return val;
  }

  void setIntField(Object obj, String fieldname, int value) {
    Class c = obj.getClass();
    try {
      // getField only finds public fields, including inherited ones such as width and height.
      Field field = c.getField(fieldname);
      field.setInt(obj, value);

    } catch (NoSuchFieldException ex) {
      String errorMsg = fieldname + " no field in " + c.getName();
      throw new RuntimeException(errorMsg, ex);

    } catch (IllegalAccessException ex) {
      String errorMsg = fieldname + " IllegalAccessException";
      throw new RuntimeException(errorMsg, ex);

    } catch (IllegalArgumentException ex) {
      String errorMsg = fieldname + " IllegalArgumentException";
      throw new RuntimeException(errorMsg, ex);
    }
  }

  public void applyAttribute(View child, String attr) {
    // A trailing ';' is removed, although applyTags has already split the tag on ';'.
    if (attr.lastIndexOf(";") == attr.length() - 1) {
      attr = attr.substring(0, attr.length() - 1);
    }
    Pair<String, String> keyValue = parseKeyValue(attr);

    double dval = parseDimension(keyValue.second);
    // Rounded to the nearest pixel, e.g. 12.5 becomes 13.
    int ival = (int) Math.round(dval);
    setIntField(child.getLayoutParams(), keyValue.first, ival);
  }

}
