/*
 * Follows a single pointer, the first one down, and reports how far it has moved from where it
 * started. On ACTION_DOWN it stores the start snapshot and that pointer's id. Until the pointer
 * has moved, the start is taken again on every event. After that, state is STATE_BEGAN and the
 * offset mapped between the start and current snapshots goes to notifyMove, which also writes
 * startPath plus the offset into an optional target vector. Lifting the followed pointer cancels
 * the gesture, and an idle tracker finishes it.
 */
package com.selverel.libs.touch;

import android.view.MotionEvent;

import com.selverel.geometry.Vector2D;

/** resolves moving gestures to a single pointer (despite multiple pointers in the MotionEvents)
 * maintains a single 'pointer' of interest
 */
public class TouchDragGesture {

	TouchTracker startTouches = new TouchTracker();
	TouchTracker currentTouches = new TouchTracker();
	
	Vector2D startPath = new Vector2D();
	Vector2D outPath = new Vector2D();

    //		this is the pointer id of the finger being followed
    int pointerId;
    Vector2D target;
    MoveListener moveListener;
    DownListener downListener;


	public TouchDragGesture() {
	}
	public void finish() {
		currentTouches.reset();
		startTouches.reset();
		tmpPath.setZero();
		// Sends a final zero offset only if the last offset was nonzero and dragging had begun, so
		// listeners return to the start position.
		if (!tmpPath.isEqualTo(outPath)) {
			outPath.setZero();
			if (state == STATE_BEGAN) {
				notifyMove();
			}
		}
		pointerId = -1;
		state = STATE_NONE;
	}
	public void cancel() {
		currentTouches.reset();
		startTouches.reset();
		outPath.setZero();
		pointerId = -1;
		state = STATE_NONE;
	}
	
	// fields for identifying gesture:
	public float epsilon = 0.0000000001f;
	int state = STATE_NONE;
	public static final int STATE_NONE = 0;
	public static final int STATE_BEGAN = 1;
	public static final int STATE_ENDED = 2;
	
	//temp for calcs:
	Vector2D tmpPath = new Vector2D();
	
	public boolean onTouch(TouchTracker touches) {
		boolean didUpdate = true;
		
		if (touches.getActionType() == MotionEvent.ACTION_CANCEL) {
			finish();
		}
		
		currentTouches.updateFrom(touches);
		
		if (touches.getActionType() == MotionEvent.ACTION_DOWN) {
			startTouches.updateFrom(touches);
            // The pointer at index 0 of the down event becomes the one followed for the rest of
            // the gesture.
            pointerId = touches.getPointerIdAt(0);
            if (downListener != null) {
                downListener.onDown(this);
            }
			state = STATE_ENDED;
			outPath.setZero();
		}
		
		if (!startTouches.isIdle() && !currentTouches.isIdle()) {
			if ((currentTouches.getActionType() != MotionEvent.ACTION_POINTER_UP) &&
					(currentTouches.getActionType() != MotionEvent.ACTION_UP)) {
                int startIndex = startTouches.findPointerIndex(pointerId);

				// Until the followed pointer moves, the start snapshot and startPath are
				// refreshed, so a drag begins from wherever target is when movement starts.
				if (!startTouches.isPointerMoved(pointerId)) {
					//reset
					startTouches.updateFrom(touches);
					if (target != null) {
						startPath.setFrom(target);
					} else {
						startPath.setZero();
					}
					outPath.setZero();
				} else {
					state = STATE_BEGAN;
				}
				
				if (state == STATE_BEGAN) {
					int currentIndex = currentTouches.findPointerIndex(pointerId);
					startTouches.mapPointFrom(tmpPath, startIndex, currentIndex, currentTouches);
					//map point
					if (!outPath.isWithinDistance(tmpPath, epsilon)) {
						outPath.setFrom(tmpPath);
						notifyMove();
					}
				}
			} else {
				// Lifting a finger other than the followed one leaves the drag running.
				if (currentTouches.getPrimaryPointerId() == pointerId) {
					cancel();
				}
			}
		} else {
			if (state != STATE_NONE) {
				finish();
			}
			didUpdate = false;
		}
		return didUpdate;
	}
	
	public void notifyMove() {
		if (target != null) {
			// target becomes startPath plus the current offset.
			target.setFrom(startPath);
			target.add(outPath);
		}
		if (moveListener != null) {
			moveListener.onMove(this, outPath);
		}
	}
	
	public void setTarget(Vector2D target) {
		this.target = target;
	}
	public void setMoveListener(MoveListener listener) {
		this.moveListener = listener;
	}
    public void setDownListener(DownListener listener) {
        this.downListener = listener;
    }

    public static interface MoveListener {
		public void onMove(TouchDragGesture touch, Vector2D offset);
	}
    public static interface DownListener {
        public void onDown(TouchDragGesture touch);
    }
}
