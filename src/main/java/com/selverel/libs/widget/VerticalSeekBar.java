/*
 * Turns a SeekBar upright by swapping width and height when measuring and on size changes, then
 * rotating the canvas before the base class draws. Touches are handled here: a vertical drag sets
 * progress with the top as max, and changes go to a listener kept in this class, fired only when
 * the value differs from lastProgress. Calls to onSizeChanged after a progress change reposition
 * the thumb.
 */
package com.selverel.libs.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {


	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height spec is measured as width, then the result is swapped back so the bar reports
		// a tall shape.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas c) {
		// Rotating by -90 and shifting by the height lays the horizontal track from the bottom to
		// the top of the view.
		c.rotate(-90);
		c.translate(-getHeight(), 0);

		super.onDraw(c);
	}
	
	private OnSeekBarChangeListener listener;

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		// Not passed to SeekBar, so callbacks come only from the notify methods here.
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled bar returns false and takes no events.
		if (!isEnabled())
			return false;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			notifyStartTrackingTouch();
			setPressed(true);
			setSelected(true);
			break;

		case MotionEvent.ACTION_MOVE:
			super.onTouchEvent(event);

			// Calculate the ratio
			int v = (int) (getMax() * event.getY() / getHeight());
			// Inverted so the top gives max: max 100, height 400 and y 100 give 25, then 75.
			v=getMax()-v;
			// Make sure it is in boundaries
			if (v < 0) {
				v = 0;
			}
			if (v > getMax()) {
				v = getMax();
			}

			// set value
			setProgress(v);
			if (v != lastProgress) {
				lastProgress = v;
				notifyProgressChanged(v, true);
			}

			// Re-running the size logic at the current size moves the thumb to the new progress.
			onSizeChanged(getWidth(), getHeight(), 0, 0); // refresh thumb position

			setPressed(true);
			setSelected(true);
			break;

		case MotionEvent.ACTION_UP:
			notifyStopTrackingTouch();
			setPressed(false);
			setSelected(false);
			break;

		case MotionEvent.ACTION_CANCEL:
			super.onTouchEvent(event);

			setPressed(false);
			setSelected(false);
			break;
		}
		return true;
	}

	public synchronized void setProgressAndThumb(int v) {
		setProgress(v);
		onSizeChanged(getWidth(), getHeight(), 0, 0); // refresh thumb position
		if (v != lastProgress) {
			lastProgress = v;
			notifyProgressChanged(v, true);
		}
	}
	
	/**
	 * Starts at 0, so a first move to 0 fires no callback.
	 */
	private int lastProgress=0;

	void notifyProgressChanged(int progress, boolean fromUser) {
		if (listener != null) {
			listener.onProgressChanged(this, progress, fromUser);
		}
	}

	void notifyStartTrackingTouch() {
		if (listener != null) {
			listener.onStartTrackingTouch(this);
		}
	}

	void notifyStopTrackingTouch() {
		if (listener != null) {
			listener.onStopTrackingTouch(this);
		}
	}

	public void setPercentOfMax(double percentOfMax){
		// Rounds to the nearest step, e.g. 0.333 with max 10 gives 3.
		setProgressAndThumb((int)Math.round(getMax()*percentOfMax));
	}
	
	public double getPercentOfMax(){
		// With max 0 this divides zero by zero in double arithmetic, giving NaN rather than an
		// exception.
		return getProgress()/(double)getMax();
	}
	
	public synchronized void setMaximum(int max){
		setMax(max);
	}
	
	public synchronized int getMaximum(){
		return getMax();
	}
	
	/**
	 * re-applies the size so the thumb is redrawn at the current progress
	 */
	public void refresh(){
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}
}
