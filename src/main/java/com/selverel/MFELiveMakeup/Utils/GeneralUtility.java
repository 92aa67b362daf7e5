/*
 * Static helpers with no shared state besides one cached font: bitmap rotation and mirroring,
 * rectangle growth, union and clearing, linear range mapping, rounding to multiples, a bounding
 * box over interleaved x,y landmarks, and a length-prefixed string format whose writer and reader
 * must stay paired.
 */
package com.selverel.MFELiveMakeup.Utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.selverel.geometry.FloatRect;
import com.selverel.utils.AppKeys;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GeneralUtility {
    static String TAG = GeneralUtility.class.getSimpleName();

    //ROTATE IMAGE BY THE GIVEN ANGLE
    public static Bitmap RotateBitmap(Bitmap source, float angle) {

        // createBitmap sizes the output to the rotated bounds, so a 90-degree turn swaps width and
        // height; passing true turns on filtering.
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    //FLIP BITMAP
    public static Bitmap flipBitmap(Bitmap bitmap){
        Matrix matrix = new Matrix();
        // Scaling x by -1 mirrors about x = 0; the translation by the width moves the pixels back
        // into 0..width.
        matrix.setScale(-1,1);
        matrix.postTranslate(bitmap.getWidth(),0);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static Typeface mDefaultTypeface = null;

    //LOAD DEFAULT FONT ONCE
    public static Typeface getDefaultTypeface() {
        // The font is loaded once and cached; a null result falls back to Typeface.DEFAULT, so
        // later calls still skip the load.
        if (mDefaultTypeface == null) {
            Typeface font = Typeface.createFromAsset(AppKeys.getAssetManager(), "Fonts/raleway_regular.ttf");
            mDefaultTypeface = (font == null) ? Typeface.DEFAULT : font;
        }
        return mDefaultTypeface;
    }

    //RETURN INDEX OF MATCHING STRING, OR -1
    public static int stringArrayContains(String[] haystack, String key) {
        int i = 0;
        for (String item : haystack) {
            // key must be non-null, null items are skipped, and the first match wins when there
            // are duplicates.
            if (key.equals(item)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    //INTERPOLATE - MIN/MAX
    public static int interpolate(int value, int start,
                                  int end, int newStart, int newEnd) {

        // Linear map from start..end onto newStart..newEnd, truncated toward zero: value 3 in 0..7
        // onto 0..10 gives 4.28, returned as 4.
        return (int) (newStart + (double) (value - start) / (end - start) * (newEnd - newStart));
    }

    public static float[] convertIntToFloat(int[] array, int offset, int length) {
        float[] tempArray = new float[length];
        for (int i = 0; i < length; i++) {
            tempArray[i] = array[i + offset];
        }
        return tempArray;
    }

    //FLOAT RECT
    public static RectF convertMFRectToRectF(FloatRect mfrect) {
        return new RectF(mfrect.left, mfrect.top, mfrect.getRight(), mfrect.getBottom());
    }

    public static String getStringFromResources(int key){
        return AppKeys.getContext().getResources().getString(key);
    }

    public static void expandRectF(RectF rect, float factor) {
        expandRectF(rect, factor, factor);
    }
    public static void expandRectF(RectF rect, float wFactor, float hFactor) {
        // Each side moves by half the growth, so the rect grows about its center: width 100 with
        // factor 1.2 gives widthBy 10 and a new width of 120.
        float widthBy = (wFactor - 1.f) * rect.width() / 2.f;
        float heightBy = (hFactor - 1.f) * rect.height() / 2.f;
        rect.left -= widthBy;
        rect.top -= heightBy;
        rect.right += widthBy;
        rect.bottom += heightBy;
    }
    public static void expandRectF(RectF rect, float wFactorLeft, float hFactorTop, float wFactorRight, float hFactorBottom) {
        // Here each side moves by the full (factor - 1) times the original size, and all four
        // amounts are taken before any edge moves: wFactorLeft 1.1 on width 100 moves left out by
        // 10.
        float widthLeftBy = (wFactorLeft - 1.f) * rect.width();
        float heightTopBy = (hFactorTop - 1.f) * rect.height();
        float widthRightBy = (wFactorRight - 1.f) * rect.width();
        float heightBottomBy = (hFactorBottom - 1.f) * rect.height();
        rect.left -= widthLeftBy;
        rect.top -= heightTopBy;
        rect.right += widthRightBy;
        rect.bottom += heightBottomBy;
    }
    public static void getRectFUnion(RectF r1, RectF r2, RectF result) {
        // The extremes are read into locals first, so result may be r1 or r2 itself.
        float min_x = Math.min(r1.left, r2.left);
        float min_y = Math.min(r1.top, r2.top);
        float max_x = Math.max(r1.right, r2.right);
        float max_y = Math.max(r1.bottom, r2.bottom);
        result.left = min_x;
        result.top = min_y;
        result.right = max_x;
        result.bottom = max_y;
    }

    public static void emptyRect(Rect r) {
        r.left = 0;
        r.top = 0;
        r.right = 0;
        r.bottom = 0;
    }
    public static void emptyRect(RectF r) {
        r.left = 0.f;
        r.top = 0.f;
        r.right = 0.f;
        r.bottom = 0.f;
    }

    // rounds num up to the nearest multiple of mult; num is returned as is if it already is one
    public static int getNextMultiple(int mult, int num) {
        // mult must be non-zero; mult 4 with num 10 gives remainder 2 and returns 12, while num 12
        // returns 12.
        int remainder = num % mult;
        return (remainder != 0) ? ((num - remainder) + mult) : num;
    }
    public static void writeStringToDataOutputStream(DataOutputStream dos, String str)
            throws IOException {
        if (dos != null) {
            // The format is an int count followed by that many 2-byte chars; null and empty
            // strings both write count 0, and a null stream writes nothing.
            if (TextUtils.isEmpty(str)) {
                dos.writeInt(0);
            } else {
                dos.writeInt(str.length());
                dos.writeChars(str);
            }
        }
    }
    public static String readStringFromDataInputStream(DataInputStream dis)
            throws IOException {
        String outString = null;
        if (dis != null) {
            StringBuilder sb = null;
            // A count of 0 or less returns null, so an empty string written by the writer comes
            // back as null.
            int stringLength = dis.readInt();
            if (stringLength > 0) {
                sb = new StringBuilder(stringLength);
                for (int i = 0; i < stringLength; i++) {
                    sb.append(dis.readChar());
                }
                outString = sb.toString();
            }
        }
        return outString;
    }

    public static boolean allZeros(float[] f) {
        for (int i=0; i<f.length; ++i) {
            if (f[i] != 0) {
                return false;
            }
        }
        return true;
    }

    public static RectF getBoundingBoxImproved(float[] lmData) {
        // lmData holds interleaved x,y pairs and must have even length; x is read at even indices
        // and y at odd ones.
        float min_x = 10000, min_y = 100000, max_x=0, max_y = 0;
        for (int i = 0; i < lmData.length; i+=2) {
            if (lmData[i] < min_x) {
                min_x = lmData[i];
            }
            if (lmData[i] > max_x) {
                max_x = lmData[i];
            }
            if (lmData[i+1] > max_y) {
                max_y = lmData[i+1];
            }
            if (lmData[i+1] < min_y) {
                min_y = lmData[i+1];
            }
        }
        return new RectF(min_x, min_y, max_x, max_y);
    }

}
