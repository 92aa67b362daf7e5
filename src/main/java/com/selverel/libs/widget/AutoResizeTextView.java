/*
 * Keeps the size set by XML or setTextSize as a ceiling and, on every layout, sets the text to the
 * largest size TextFitter finds for the content area, capped by that ceiling and raised to the
 * minimum.
 */
package com.selverel.libs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.selverel.libs.bitmap.TextFitter;

/**
 * A one-line TextView that shrinks its text until it fits the view, down to a minimum size; the
 * size it was given is the most it grows back to.
 */
public class AutoResizeTextView extends TextView {

	float maxTextSize;
	float minTextSize;

	public AutoResizeTextView(Context context) {
		this(context, null);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// getTextSize is in pixels, which is why the fitted size is set with COMPLEX_UNIT_PX.
		maxTextSize = getTextSize();
		setSingleLine(true);
	}

	public void setMinTextSize(float size) {
		minTextSize = size;
		// Relayout so the new floor applies.
		requestLayout();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		maxTextSize = getTextSize();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Compound padding includes any compound drawables, so this is the area left to the text
		// itself.
		int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
		// A view with no size or no text keeps its current text size.
		if (width <= 0 || height <= 0 || getText().length() == 0)
			return;

		// With a ceiling of 40, a fitted 28 and a minimum of 12 the size is 28; a fitted 8 gives
		// 12, and the text can then overflow.
		float size = Math.min(maxTextSize, TextFitter.fitTextSize(getText().toString(), getPaint(), width, height));
		// Calling super skips the override, which would otherwise make the fitted size the new
		// ceiling.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, minTextSize));
	}
}
