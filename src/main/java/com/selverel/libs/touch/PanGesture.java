/*
 * Wraps a TouchDragGesture, and the pan is its own move listener. Each move's offset is forwarded
 * to the update listener. handleTouch compares the drag state before and after the tracker is fed,
 * to tell a lift from a cancel.
 */
package com.selverel.libs.touch;

import android.view.MotionEvent;

import com.selverel.geometry.Vector2D;

/**
 * A one-pointer drag, as TouchDragGesture follows it: each update gives the offset of the
 * followed pointer since the drag began. Lifting that pointer ends the pan where it is
 * (onPanEnded); a cancel or a reset tracker drops it, reporting a zero offset.
 */
public class PanGesture implements TouchDragGesture.MoveListener {

	public interface PanUpdateListener {
		void onPanUpdated(PanGesture pan, Vector2D delta);
	}

	public interface PanEndListener {
		void onPanEnded(PanGesture pan);
	}

	/**
	 * Created once with the pan, and wired to it in the constructor.
	 */
	final TouchDragGesture drag = new TouchDragGesture();
	PanUpdateListener updateListener;
	PanEndListener endListener;

	public PanGesture() {
		drag.setMoveListener(this);
	}

	public void setUpdateListener(PanUpdateListener listener) {
		updateListener = listener;
	}

	public void setEndListener(PanEndListener listener) {
		endListener = listener;
	}

	/**
	 * Whether pointers beyond the first are tracked.
	 */
	public void setEnabled(boolean enabled) {
		// Both the start and the current tracker are switched, so the two always agree.
		drag.startTouches.setAcceptingPointers(enabled);
		drag.currentTouches.setAcceptingPointers(enabled);
	}

	public boolean handleTouch(TouchTracker tt) {
		// Read before onTouch, which may move the state to NONE. The before and after pair is what
		// detects the end of a pan.
		boolean panning = drag.state == TouchDragGesture.STATE_BEGAN;
		boolean handled = drag.onTouch(tt);
		// The pan ends only if it was running, is now over, and the tracker is neither idle nor
		// reporting a cancel. For a cancel or an idle tracker, only the dropped drag's offset is
		// reported.
		if (panning && drag.state == TouchDragGesture.STATE_NONE && !tt.isIdle()
				&& tt.getActionType() != MotionEvent.ACTION_CANCEL && endListener != null)
			endListener.onPanEnded(this);
		return handled;
	}

	public boolean setTracker(TouchTracker tt) {
		// Same as handleTouch.
		return handleTouch(tt);
	}

	public boolean isIdle() {
		return drag.state == TouchDragGesture.STATE_NONE;
	}

	/**
	 * Drops the pan without telling the listeners.
	 */
	public void flush() {
		drag.cancel();
	}

	@Override
	public void onMove(TouchDragGesture touch, Vector2D offset) {
		// With no update listener set, the offsets are dropped.
		if (updateListener != null)
			updateListener.onPanUpdated(this, offset);
	}
}
