/*
 * Maps the integer progress 0 to STEPS linearly onto min to max in both directions, and forwards
 * the SeekBar's own listener callbacks to the Delegate with the mapped value.
 */
package com.selverel.libs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A SeekBar over a range of doubles: its value runs from the range's minimum to its maximum, and a
 * Delegate hears each change with that value.
 */
public class SeekBarEx extends SeekBar implements SeekBar.OnSeekBarChangeListener {

	public interface Delegate {
		void onValueChanged(SeekBarEx seekBar, double value, boolean fromUser);
		void onStartTracking(SeekBarEx seekBar);
		void onStopTracking(SeekBarEx seekBar);
	}

	// steps between the minimum and the maximum
	static final int STEPS = 1000;

	double min = 0;
	double max = 1;
	Delegate delegate;

	public SeekBarEx(Context context) {
		super(context);
		init();
	}

	public SeekBarEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Resolution is (max - min) / 1000; over 0 to 1 values move in steps of 0.001.
		setMax(STEPS);
		// The bar listens to itself; a listener set later with setOnSeekBarChangeListener replaces
		// this one and the Delegate hears nothing.
		setOnSeekBarChangeListener(this);
	}

	public void setRange(double min, double max) {
		// Read under the old range so the same value is kept where the new range allows: 0.5 of 0
		// to 1 moved to 0 to 10 sets progress 50.
		double value = getValue();
		this.min = min;
		this.max = max;
		setValue(value);
	}

	public void setValue(double value) {
		// values outside the range are held at its ends
		double fraction = max > min ? (value - min) / (max - min) : 0;
		// Range 0 to 2 and value 0.5 give fraction 0.25 and progress 250; a value of 3 clamps to
		// 1000.
		setProgress((int) Math.round(Math.max(0, Math.min(1, fraction)) * STEPS));
	}

	public double getValue() {
		// Progress 250 over 0 to 2 gives 0.5.
		return min + (max - min) * getProgress() / STEPS;
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (delegate != null) {
			// Also fires for setValue and setRange, with fromUser false.
			delegate.onValueChanged(this, getValue(), fromUser);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (delegate != null) {
			delegate.onStartTracking(this);
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (delegate != null) {
			delegate.onStopTracking(this);
		}
	}
}
