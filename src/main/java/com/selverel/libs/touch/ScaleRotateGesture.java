/*
 * Turns a stream of TouchTracker snapshots into a pinch scale factor. onTouch copies each snapshot
 * into currentTouches. On a first touch, an ended touch or an added pointer, updateStart records
 * the pointers' centroid and their mean distance from it as the start. On later moves with more
 * than one pointer, updateSpan recomputes that distance, and the ratio span/startSpan goes to the
 * ScaleListener together with the start centroid. state moves to STATE_ENDED on down or up, to
 * STATE_BEGAN while scaling, and back to STATE_NONE on reset or cancel.
 */
package com.selverel.libs.touch;

import android.view.MotionEvent;

import com.selverel.geometry.Vector2D;

/** resolves a multi-finger scale gesture for multi-touch events
 */
public class ScaleRotateGesture {

	TouchTracker startTouches = new TouchTracker();
	TouchTracker currentTouches = new TouchTracker();
	
	Vector2D startVectors = new Vector2D(); // centers
	Vector2D vectors = new Vector2D(); // centers
	double startSpan;
	double span;
	double minSpan = 4.0;
	double scale = 1;
	
	private static final String TAG = "TouchMSRGesture";

	public ScaleRotateGesture() {
	}
	public double getDelta() {
		// Relative change of span, e.g. startSpan 100 and span 120 give 0.2.
		return (span / startSpan) - 1;
	}
	public double getAbsDelta() {
		double dAdj = getDelta();
		if (dAdj < 0) {
			dAdj = -dAdj;
		}
		return dAdj;
	}
	public void setMinSpan(double ideaLinPixels) {
		// The threshold is a quarter of the given size, e.g. 40 gives a minSpan of 10.
		minSpan = ideaLinPixels / 4.0;
	}
	/**
	 * Puts span back to startSpan and, if scaling had begun, sends one last update with scale 1 so
	 * listeners return to the unscaled view; cancel does the same without notifying.
	 */
	public void reset() {
		currentTouches.reset();
		startTouches.reset();
		scale = 1;
		if ((span != startSpan) || (scale != 1)) {
			span = startSpan;
			if (state == STATE_BEGAN) {
				notifyScale();
			}
		}
		state = STATE_NONE;
	}
	public void cancel() {
		currentTouches.reset();
		startTouches.reset();
		state = STATE_NONE;
	}
	
	// fields for identifying gesture:
	public double epsilon = 0.0000000001f;
	int state = STATE_NONE;
	public static final int STATE_NONE = 0;
	public static final int STATE_BEGAN = 1;
	public static final int STATE_ENDED = 2;
	boolean active = false;

	boolean enabled = false;
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		
		currentTouches.setAcceptingPointers(enabled);
		startTouches.setAcceptingPointers(enabled);
	}
	


    /** updates the start points to the center of current (re-draw mapping)
     */
    public void updateStart() {
    	// Averages the active slots' mapped positions into the start centroid, then averages each
    	// active pointer's distance to it; e.g. pointers at (0,0) and (10,0) give centroid (5,0)
    	// and startSpan 5.
    	int numPointers = currentTouches.getCount();
    	startVectors.setZero();
    	int actives = 0;
    	for (int i = 0; i < numPointers; i++) {
    		if (currentTouches.isSlotActive(i)) {
    			actives++;
    			currentTouches.getMappedPosition(i, tmp);
    			startVectors.add(tmp);
    		}
    	}
    	startVectors.divide(actives);
    	startSpan = 0;
    	for (int i = 0; i < numPointers; i++) {
    		if (currentTouches.isSlotActive(i)) {
    			currentTouches.getMappedPosition(i, tmp);
    			tmp.subtract(startVectors);
    			startSpan += tmp.length();
    		}
    	}
    	if (actives > 0) {
    		startSpan /= actives;
    	} else {
    			startSpan = 0;
    	}
		span = startSpan;
		scale = 1;
		active = true;
    	// With no active pointers everything is zeroed and the gesture is marked inactive.
    	if (actives == 0) {
			startVectors.setZero();
			startSpan = 0;
			span = 0;
			scale = 1;
			active = false;
		}
    }
    public void updateSpan() {
    	// Same centroid and mean-distance computation as updateStart, but applied to the current
    	// values that are compared against the start.
    	int numPointers = currentTouches.getCount();
    	vectors.setZero();
    	int actives = 0;
    	for (int i = 0; i < numPointers; i++) {
    		if (currentTouches.isSlotActive(i)) {
    			actives++;
    			currentTouches.getMappedPosition(i, tmp);
    			vectors.add(tmp);
    		}
    	}
    	vectors.divide(actives);
    	span = 0;
    	for (int i = 0; i < numPointers; i++) {
    		if (currentTouches.isSlotActive(i)) {
    			currentTouches.getMappedPosition(i, tmp);
    			tmp.subtract(vectors);
    			span += tmp.length();
    		}
    	}
    	if (actives > 0) {
    		span /= actives;
    	} else {
    			span = 0;
    	}

		// If either span is below minSpan, scale stays 1 so that tiny finger distances cannot
		// yield huge ratios; otherwise e.g. startSpan 50 and span 75 give scale 1.5.
		if ((span < minSpan) || (startSpan < minSpan)) { // bad data?
			scale = 1;
		} else {
			scale = span / startSpan;
		}
		active = true;
    	if (actives == 0) {
			startVectors.setZero();
			startSpan = 0;
			span = 0;
			scale = 1;
			active = false;
		}
	}

	public boolean onTouch(TouchTracker touches) {
		boolean didUpdate = true;
		
		if (touches.getActionType() == MotionEvent.ACTION_CANCEL) {
			reset();
		}

		boolean didGetUpEvent = false;
		// An idle tracker on an enabled gesture is ended here and treated like an up event.
		if (currentTouches.isIdle() && enabled) {
			currentTouches.end();
			didGetUpEvent = true;
		}

		currentTouches.updateFrom(touches);
		
		if (currentTouches.consumeEnded()) {
			didGetUpEvent = true;
		}
		  
		// After any down or up event, listeners are told the gesture ended and the start is
		// re-taken from the remaining pointers, so the next ratio starts at 1.
		if ((touches.getActionType() == MotionEvent.ACTION_DOWN) || didGetUpEvent) {
			if (didGetUpEvent) {
				notifyEnd();
			}
			updateStart();
			notifyEnd(); // clear interface

			state = STATE_ENDED;
		}
		
		if (!currentTouches.isIdle()) {
			// An added finger would change the centroid and span, so the start is rebased before
			// any ratio is computed.
			if (currentTouches.getActionType() == MotionEvent.ACTION_POINTER_DOWN) {
				// reset starts:
				notifyEnd(); // clear output
				updateStart();
			}
			
			if (currentTouches.getCount() > 1) {
				if ((currentTouches.getActionType() == MotionEvent.ACTION_POINTER_UP) ||
						(currentTouches.getActionType() == MotionEvent.ACTION_UP)) {
					if (currentTouches.getCount() >= 2) {
						notifyEnd();
						updateStart();
					} else {
						cancel();
					}
                    startTouches.copyFrom(currentTouches);
                } else {
					updateSpan();
										
					state = STATE_BEGAN;
					
					// state was just set to STATE_BEGAN, so only the two span thresholds decide
					// whether the update is reported.
					if ((state == STATE_BEGAN) && !(span < minSpan) && !(startSpan < minSpan)) {
						if (!active) {
							startTouches.copyFrom(currentTouches);
	                    } else {
							double dAdj = scale - 1;
							if (dAdj < 0) { dAdj = -dAdj; }
							// Reports only when the scale differs from 1 by more than epsilon.
							if (dAdj > epsilon) {
								notifyScale();
	                        }

	                        startTouches.copyFrom(currentTouches);
						}
					}
				}
			}
		} else {
			// cancel or end:
			if (state != STATE_NONE) {
				// An idle tracker ends the gesture; reset runs only if a gesture was under way.
				reset();
			}
			didUpdate = false;
		}
		return didUpdate; 
	}

	public void notifyEnd() {
		if (endListener != null) {
			endListener.onScaleEnded(this);
		}
	}
	public void notifyScale() {
		if (scaleListener != null) {
			scaleListener.onScaleUpdated(this, scale, startVectors);
		}
	}
	
	ScaleListener scaleListener;
	public void setScaleListener(ScaleListener listener) {
		this.scaleListener = listener;
	}

	ScaleEndListener endListener;
	public void setEndListener(ScaleEndListener listener) {
		this.endListener = listener;
	}
	
	//inner temp vars
	Vector2D tmp = new Vector2D();
	
	public static interface ScaleListener {
		public void onScaleUpdated(ScaleRotateGesture touch, double delta, Vector2D center);
	}
	public static interface ScaleEndListener {
		public void onScaleEnded(ScaleRotateGesture touch);
	}
}
