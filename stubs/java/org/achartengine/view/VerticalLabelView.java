package org.achartengine.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

/**
 * Stand-in for the vertical label of AChartEngine (not served): a line of text drawn turned a
 * quarter turn anticlockwise, reading from bottom to top.
 */
public class VerticalLabelView extends View {

	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final Rect bounds = new Rect();
	String text = "";

	public VerticalLabelView(Context context) {
		super(context);
		setTextSize(15);
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
		requestLayout();
		invalidate();
	}

	public void setTextColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	public void setTextSize(float size) {
		setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	public void setTextSize(int unit, float size) {
		paint.setTextSize(TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics()));
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		paint.getTextBounds(text, 0, text.length(), bounds);
		// turned, the text's height is the view's width and its length the view's height
		int width = (int) Math.ceil(paint.descent() - paint.ascent()) + getPaddingLeft() + getPaddingRight();
		int height = bounds.width() + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.translate(getPaddingLeft() - paint.ascent(), getHeight() - getPaddingBottom());
		canvas.rotate(-90);
		canvas.drawText(text, 0, 0, paint);
		canvas.restore();
	}
}
