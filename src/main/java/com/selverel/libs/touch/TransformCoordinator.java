/*
 * Each handleTouch runs the pinch and the turn on the same tracker; their callbacks store the
 * scale or rotation or, when one ends, call restart, which re-bases the totals at the current
 * pointer centre. After both run, translation is the centre of the active pointers minus the
 * pivot. Per-event flags keep restart to at most once per event and let the update listener fire
 * only when a value changed.
 */
package com.selverel.libs.touch;

import com.selverel.geometry.Vector2D;

/**
 * Joins a pinch (ScaleRotateGesture) and a two-finger turn (TwoFingerRotateGesture) with the
 * move of the pointers' centre into one transform: each update gives the translation, scale and
 * rotation (radians) since the gesture (re)started, about the pivot where the pointers' centre
 * was then. A gesture restarts whenever pointers go down or up; OnChangedListener hears it, so
 * that updates are applied to the transform of that moment. When not enabled only the first
 * pointer is followed, which moves without scaling or turning.
 */
public class TransformCoordinator implements ScaleRotateGesture.ScaleListener, ScaleRotateGesture.ScaleEndListener,
		TwoFingerRotateGesture.RotateListener, TwoFingerRotateGesture.RotateEndListener {

	public interface OnChangedListener {
		void onChanged(TransformCoordinator coordinator);
	}

	public interface OnGestureUpdateListener {
		void onTransformUpdated(TransformCoordinator coordinator, Vector2D translation, double scale, double rotation, Vector2D pivot);
	}

	final ScaleRotateGesture scaleGesture = new ScaleRotateGesture();
	final TwoFingerRotateGesture rotateGesture = new TwoFingerRotateGesture();
	OnChangedListener listener;
	OnGestureUpdateListener updateListener;

	final Vector2D pivot = new Vector2D();
	final Vector2D translation = new Vector2D();
	final Vector2D center = new Vector2D();
	final Vector2D tmp = new Vector2D();
	double scale = 1;
	double rotation = 0;
	boolean started = false;
	boolean restarted = false;
	boolean changed = false;

	public TransformCoordinator() {
		scaleGesture.setScaleListener(this);
		scaleGesture.setEndListener(this);
		rotateGesture.setRotateListener(this);
		rotateGesture.setEndListener(this);
		// Until setEnabled(true) only one pointer is followed.
		setEnabled(false);
	}

	public void setListener(OnChangedListener listener) {
		this.listener = listener;
	}

	public void setUpdateListener(OnGestureUpdateListener listener) {
		updateListener = listener;
	}

	public void setEnabled(boolean enabled) {
		scaleGesture.setEnabled(enabled);
		rotateGesture.setEnabled(enabled);
	}

	/**
	 * Drops the gesture under way without telling the listeners.
	 */
	public void reset() {
		scaleGesture.cancel();
		rotateGesture.cancel();
		// The next handleTouch sees started false and restarts, and that restart does call
		// OnChangedListener.
		started = false;
	}

	/**
	 * Reads the next touch event; true while a touch is going on.
	 */
	public boolean handleTouch(TouchTracker tt) {
		// Cleared before the gestures run, because their callbacks set them during this event.
		restarted = changed = false;
		boolean handled = scaleGesture.onTouch(tt);
		// The turn runs after the pinch and is never skipped by short-circuiting, so both gestures
		// see every event.
		handled = rotateGesture.onTouch(tt) || handled;
		if (!started)
			restart();
		// With no active pointer, as after the last one went up, translation keeps its last value.
		if (getCenter(center)) {
			tmp.setDifference(center, pivot);
			// Pivot (100,100) and centre (110,95) give translation (10,-5); a translation equal to
			// the last one does not by itself mark a change.
			if (!tmp.isEqualTo(translation)) {
				translation.setFrom(tmp);
				changed = true;
			}
		}
		if (changed && updateListener != null)
			updateListener.onTransformUpdated(this, translation, scale, rotation, pivot);
		return handled;
	}

	public boolean handleTouches(TouchTracker tt) {
		return handleTouch(tt);
	}

	// the centre of the pointers that are down, as the pinch follows them
	boolean getCenter(Vector2D out) {
		TouchTracker touches = scaleGesture.currentTouches;
		int actives = 0;
		out.setZero();
		for (int i = 0; i < touches.getCount(); i++) {
			if (touches.isSlotActive(i)) {
				touches.getMappedPosition(i, tmp);
				out.add(tmp);
				actives++;
			}
		}
		// With no active pointer out stays at zero and no division happens.
		if (actives > 0)
			out.divide(actives);
		return actives > 0;
	}

	// a new start, once per event: the totals count from the pointers as they are now
	void restart() {
		// Both gestures may end in one event; this guard stops a second restart and a second
		// onChanged.
		if (restarted)
			return;
		restarted = started = true;
		// With no active pointer the pivot becomes (0,0).
		getCenter(pivot);
		translation.setZero();
		scale = 1;
		rotation = 0;
		if (listener != null)
			listener.onChanged(this);
	}

	@Override
	public void onScaleUpdated(ScaleRotateGesture touch, double delta, Vector2D center) {
		// Stored as is, not multiplied in, so the value given is used as the total since the last
		// restart.
		scale = delta;
		changed = true;
	}

	@Override
	public void onScaleEnded(ScaleRotateGesture touch) {
		// Ending re-bases at the pointers left down, so later updates count from them.
		restart();
	}

	@Override
	public void onRotate(TwoFingerRotateGesture touch, double delta, Vector2D center) {
		rotation = delta;
		changed = true;
	}

	@Override
	public void onRotateEnd(TwoFingerRotateGesture touch) {
		restart();
	}
}
