/*
 * Finds by bisection the largest text size whose measured bounds fit a box, measuring with a copy
 * of the paint, and hands out the platform default and default bold typefaces for body and title
 * text.
 */
package com.selverel.libs.bitmap;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

/**
 * Text sizes that fit a box, and the typefaces for body and title text.
 */
public class TextFitter {

	/**
	 * The largest text size (to a tenth of a pixel) at which the text's bounds fit width x
	 * height; the paint's own text size is left as it was.
	 */
	public static float fitTextSize(String text, Paint paint, float width, float height) {
		Paint measure = new Paint(paint);
		Rect bounds = new Rect();
		// The upper bound starts above any size that could fit, and each step halves the range
		// until it is under 0.1. low always fits, so it is returned; when no size fits, the result
		// is 0.
		float low = 0, high = 2 * Math.max(width, height) + 1;
		while (high - low > 0.1f) {
			float size = (low + high) / 2;
			measure.setTextSize(size);
			measure.getTextBounds(text, 0, text.length(), bounds);
			if (bounds.width() <= width && bounds.height() <= height)
				low = size;
			else
				high = size;
		}
		return low;
	}

	public static Typeface getBodyTypeface() {
		return Typeface.DEFAULT;
	}

	public static Typeface getTitleTypeface() {
		return Typeface.DEFAULT_BOLD;
	}
}
