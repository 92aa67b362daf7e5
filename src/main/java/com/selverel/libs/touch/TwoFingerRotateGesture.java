/*
 * Turns TouchTracker snapshots into the rotation angle of a multi-finger gesture. updateStart
 * takes as reference the unit vector from the pointers' centroid to the pointer in slot 0; it runs
 * on a down, an up or an added pointer. updateCurrent takes the same vector from the latest
 * snapshot. On moves with more than one pointer where both spans are at least 4, the signed angle
 * between the two vectors goes to the RotateListener with the start centroid. notifyEnd zeroes the
 * angle before telling the end listener. States move between STATE_NONE, STATE_ENDED and
 * STATE_BEGAN as in the scale gesture.
 */
package com.selverel.libs.touch;

import android.view.MotionEvent;

import com.selverel.geometry.Vector2D;

/** resolves rotating two finger gesture for multi-touch events
 */
public class TwoFingerRotateGesture {

	TouchTracker startTouches = new TouchTracker();
	TouchTracker currentTouches = new TouchTracker();
	
	Vector2D startCenter = new Vector2D();
	Vector2D currentCenter = new Vector2D();
	Vector2D startVector = new Vector2D();
	Vector2D currentVector = new Vector2D();
	float startSpan = 0;
	float span = 0;
	
	private static final String TAG = "TouchRotateGesture";

	public TwoFingerRotateGesture() {
		
	}
	public void reset() {
		currentTouches.reset();
		startTouches.reset();
		// If a rotation was reported, the current vector is set back to the start and, when the
		// gesture had begun, a final zero angle is sent.
		if (angle != 0) {
			currentVector.setFrom(startVector);
			angle = 0;
			if (state == STATE_BEGAN) {
				notifyRotate(); //update invalidates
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
		
		startTouches.setAcceptingPointers(enabled);
		currentTouches.setAcceptingPointers(enabled);
	}
	
    /** updates the start point to the center of current (should remap on scale)
     */
    public void updateStart() {
    	int numPointers = currentTouches.getCount();
    	startCenter.setZero();
    	int actives = 0;
    	for (int i = 0; i < numPointers; i++) {
    		if (currentTouches.isSlotActive(i)) {
    			actives++;
    			currentTouches.getMappedPosition(i, tmp);
    			startCenter.add(tmp);
    		}
    	}
		if (actives > 0) {
			startCenter.divide(actives);
			
			// The reference direction always points from the centroid to the pointer in slot 0, so
			// the angle follows that pointer around the centre.
			currentTouches.getMappedPosition(0, tmp);
			startVector.setDifference(tmp, startCenter);
			// The span is read before normalize, which would make the length 1.
			startSpan = startVector.length();
			startVector.normalize();
			
			active = true;
			angle = 0;
			lastAngle = 0;
		} else {
			active = false;
			angle = 0;
			lastAngle = 0;
			startSpan = 0;
			startVector.setZero();
		}
    }

    /** updates the current point to the center of current
     */
    public void updateCurrent() {
    	int numPointers = currentTouches.getCount();
    	currentCenter.setZero();
    	int actives = 0;
    	for (int i = 0; i < numPointers; i++) {
    		if (currentTouches.isSlotActive(i)) {
    			actives++;
    			currentTouches.getMappedPosition(i, tmp);
    			currentCenter.add(tmp);
    		}
    	}
		if (actives > 0) {
			currentCenter.divide(actives);
			
			currentTouches.getMappedPosition(0, tmp);
			currentVector.setDifference(tmp, currentCenter);
			span = currentVector.length();
			currentVector.normalize();
			active = true;
		} else {
			// With no active pointers the current vector and angles are zeroed and the gesture is
			// marked inactive.
			active = false;
            angle = 0;
            lastAngle = 0;
			span = 0;
			currentVector.setZero();
		}
    }

	public boolean onTouch(TouchTracker touches) {
		boolean didUpdate = true;
		
		if (touches.getActionType() == MotionEvent.ACTION_CANCEL) {
			reset();
		}

		boolean didGetUpEvent = false;
		if (currentTouches.isIdle() && enabled) {
			currentTouches.end();
			didGetUpEvent = true;
		}

		currentTouches.updateFrom(touches);
		
		if (currentTouches.consumeEnded()) {
			didGetUpEvent = true;
		}
		  
		if ((touches.getActionType() == MotionEvent.ACTION_DOWN) || didGetUpEvent) {
			if (didGetUpEvent) {
				notifyEnd();
			}
			updateStart();
			notifyEnd(); // clear interface

			state = STATE_ENDED;
		}
		
		if (!currentTouches.isIdle()) {
			if (currentTouches.getActionType() == MotionEvent.ACTION_POINTER_DOWN) {
				// reset start angle:
				notifyEnd();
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
                    updateCurrent();
					
					state = STATE_BEGAN;
					
					// A span under 4 units means the pointers are too close to the centre for a
					// stable direction, so no angle is computed.
					if (state == STATE_BEGAN && !(span < 4) && !(startSpan < 4)) {
	                    if (!active) {
	                        startTouches.copyFrom(currentTouches);
	                    } else {
	                        // The dot product of two unit vectors is the cosine of the angle
	                        // between them. It is clamped to [-1, 1] because rounding can push it
	                        // just outside, and acos would then return NaN.
	                        double ica = startVector.dot(currentVector);
	                        if (ica > 1) {ica = 1;}
	                        if (ica < -1) {ica = -1;}
	                        // acos gives only 0 to pi, so the sign of the cross product chooses
	                        // the direction; e.g. a dot of 0 gives pi/2, and a negative cross
	                        // turns that into -pi/2.
	                        float sca = startVector.cross(currentVector);
	                        double theta = Math.acos(ica);
	                        if (Double.isNaN(theta)) {
	                            throw new RuntimeException("NaN rotate");
	                        }
	                        if ((theta < 0) || (theta > 2 * Math.PI)) {
	                            throw new RuntimeException("Invalid rotation");
	                        }
	                        angle = (sca < 0) ? -theta : theta;

	                        notifyRotate(); //update invalidates

	                        // startVector is not changed here, so each angle is measured from the
	                        // reference taken at the last updateStart.
	                        startTouches.copyFrom(currentTouches);
	                    }
					}
				}
			}
		} else {
			// cancel or end:
			if (state != STATE_NONE) {
				reset();
			}
			didUpdate = false;
		}
		return didUpdate; 
	}
	
	public void notifyEnd() {
		// The angle is zeroed before the listener runs, so it reads zero.
		angle = 0;
		lastAngle = 0;
		if (endListener != null) {
			endListener.onRotateEnd(this);
		}
	}
	/**
	 * Holds the angle last sent by notifyRotate.
	 */
	double lastAngle = 0;
	double angle = 0;
	
	public void notifyRotate() {
		lastAngle = angle;
		// Any angle outside plus or minus 2 pi throws instead of being passed to the listener.
		if ((angle < -2 * Math.PI) || (angle > 2 * Math.PI)) {
			throw new RuntimeException("invalid rotation " + angle);
		}
		if (rotateListener != null) {
			rotateListener.onRotate(this, angle, startCenter);
		}
	}
	
	RotateListener rotateListener;
	public void setRotateListener(RotateListener listener) {
		this.rotateListener = listener;
	}

	RotateEndListener endListener;
	public void setEndListener(RotateEndListener listener) {
		this.endListener = listener;
	}
	
	//inner temp vars
	Vector2D tmp = new Vector2D();
	
	public static interface RotateListener {
		public void onRotate(TwoFingerRotateGesture touch, double delta, Vector2D center);
	}
	
	public static interface RotateEndListener {
		public void onRotateEnd(TwoFingerRotateGesture touch);
	}
}
