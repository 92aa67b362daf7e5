/*
 * Keeps the latest pointer snapshot in one array of reusable slots while the next one is built in
 * a second array; handleEvent and takeFrom both fill spare, then takeSpare swaps the arrays and
 * sets count. A pointer is matched to its earlier slot by id, so its down position and moved flag
 * carry over between events. Getters take slot indices below getCount(), and every position read
 * goes through map, which writes into the shared point array, so a result must be read before the
 * next map call.
 */
package com.selverel.libs.touch;

import android.graphics.Matrix;
import android.view.MotionEvent;

import com.selverel.geometry.Vector2D;

/**
 * A snapshot of the pointers of the last touch event: one slot per pointer, with its id, its
 * position and where it went down, whether it is still down and whether it has moved since.
 * Positions are read mapped through the tracker's transform (e.g. the inverse of a view matrix,
 * to get content coordinates). A tracker that takes another's state with updateFrom takes the
 * positions as the other one maps them.
 *
 * The pointer that goes up in an event keeps its slot in that event, inactive; the tracker is
 * idle only when it holds no slot (before any event, or after reset()).
 */
public class TouchTracker {

	/**
	 * An event with more pointers than this keeps only its first ten.
	 */
	static final int MAX_POINTERS = 10;

	static class Slot {
		int id;
		float x, y, downX, downY;
		boolean active, moved;
	}

	/**
	 * Only the first count slots hold the snapshot; slots past it keep old data that the lookups
	 * here never read.
	 */
	int count = 0;
	/**
	 * Two arrays are needed because handleEvent looks up earlier slots while filling new ones;
	 * filling in place could overwrite a pointer's old slot before that pointer is looked up.
	 */
	Slot[] slots = newSlots();
	// the slots being filled from an event, swapped with slots once done
	Slot[] spare = newSlots();

	int actionType = -1;
	int primaryPointerId = -1;
	/**
	 * Stays true until consumeEnded clears it, even across later events that end nothing.
	 */
	boolean ended = false;
	boolean acceptingPointers = true;
	final Matrix transform = new Matrix();
	/**
	 * Scratch output of map, reused by every read.
	 */
	final float[] point = new float[2];

	/**
	 * Reads the pointers of the event: the masked action, and each pointer's position. A
	 * pointer already held keeps where it went down.
	 */
	public void handleEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// When not accepting, only event index 0 is read; a 12-pointer event while accepting gives
		// n = 10.
		int n = acceptingPointers ? Math.min(event.getPointerCount(), MAX_POINTERS) : 1;
		// With count at 0 no earlier slot is found, so every pointer of a new touch starts fresh
		// even if its id was seen before.
		if (action == MotionEvent.ACTION_DOWN)
			count = 0;
		for (int i = 0; i < n; i++) {
			Slot slot = spare[i];
			slot.id = event.getPointerId(i);
			slot.x = event.getX(i);
			slot.y = event.getY(i);
			// Pointer indices shift as other pointers go down or up, so the old slot is found by
			// id.
			int before = findPointerIndex(slot.id);
			slot.downX = before < 0 ? slot.x : slots[before].downX;
			slot.downY = before < 0 ? slot.y : slots[before].downY;
			// Moved is sticky and compares exact floats: a pointer down at (10,10) that goes to
			// (12,10) is moved, and stays moved if it returns to (10,10). A pointer new in this
			// event is never moved.
			slot.moved = before >= 0 && (slots[before].moved || slot.x != slot.downX || slot.y != slot.downY);
			// On POINTER_UP only the pointer at the action index goes inactive; UP and CANCEL make
			// every slot inactive.
			slot.active = !(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
					|| (action == MotionEvent.ACTION_POINTER_UP && i == event.getActionIndex()));
		}
		takeSpare(n);
		actionType = action;
		// For ACTION_MOVE the action index is 0, so this is the pointer at index 0.
		primaryPointerId = event.getPointerId(event.getActionIndex());
		ended = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
				|| action == MotionEvent.ACTION_CANCEL;
	}

	/**
	 * Takes the other tracker's pointers as it maps them, keeping this tracker's own transform.
	 * An end seen by either stays until consumeEnded().
	 */
	public void updateFrom(TouchTracker other) {
		// Not accepting caps the copy at one slot; an idle other gives zero slots.
		takeFrom(other, acceptingPointers ? other.count : Math.min(other.count, 1), true);
		ended = ended || other.ended;
	}

	/**
	 * Becomes the same as the other tracker, its transform included.
	 */
	public void copyFrom(TouchTracker other) {
		takeFrom(other, other.count, false);
		ended = other.ended;
		transform.set(other.transform);
	}

	/**
	 * With mapped true the other's transform is applied, so stored positions are already mapped
	 * and get this tracker's transform on top when read; with mapped false raw positions are kept
	 * and copyFrom copies the transform so they read the same. Ended is left to the caller.
	 */
	void takeFrom(TouchTracker other, int n, boolean mapped) {
		for (int i = 0; i < n; i++) {
			Slot from = other.slots[i], slot = spare[i];
			slot.id = from.id;
			other.map(from.x, from.y, mapped);
			slot.x = other.point[0];
			slot.y = other.point[1];
			other.map(from.downX, from.downY, mapped);
			slot.downX = other.point[0];
			slot.downY = other.point[1];
			slot.active = from.active;
			slot.moved = from.moved;
		}
		takeSpare(n);
		actionType = other.actionType;
		primaryPointerId = other.primaryPointerId;
	}

	/**
	 * Transform and acceptingPointers are kept; old slots are only hidden by count.
	 */
	public void reset() {
		count = 0;
		actionType = -1;
		primaryPointerId = -1;
		ended = false;
	}

	/**
	 * Marks an end, as if the pointers had gone up.
	 */
	public void end() {
		ended = true;
	}

	/**
	 * Whether a pointer went up (or the touch was cancelled) since the last call.
	 */
	public boolean consumeEnded() {
		boolean wasEnded = ended;
		ended = false;
		return wasEnded;
	}

	public boolean isIdle() {
		return count == 0;
	}

	/**
	 * The masked action of the last event (MotionEvent.ACTION_*), or -1 when reset.
	 */
	public int getActionType() {
		return actionType;
	}

	public int getCount() {
		return count;
	}

	public boolean isSlotActive(int index) {
		return index < count && slots[index].active;
	}

	public void getMappedPosition(int index, Vector2D out) {
		// The index is not checked against count, so it must be below getCount() to read this
		// snapshot.
		map(slots[index].x, slots[index].y);
		out.set(point[0], point[1]);
	}

	/**
	 * Positions are read mapped through this matrix from now on.
	 */
	public void setTransform(Matrix m) {
		transform.set(m);
	}

	public int getPointerIdAt(int index) {
		return slots[index].id;
	}

	/**
	 * The slot of the pointer, or -1.
	 */
	public int findPointerIndex(int pointerId) {
		// The first match wins.
		for (int i = 0; i < count; i++)
			if (slots[i].id == pointerId)
				return i;
		return -1;
	}

	/**
	 * Whether the pointer has left the place where it went down.
	 */
	public boolean isPointerMoved(int pointerId) {
		int index = findPointerIndex(pointerId);
		return index >= 0 && slots[index].moved;
	}

	/**
	 * The pointer the last event's action is about (the one going down or up).
	 */
	public int getPrimaryPointerId() {
		return primaryPointerId;
	}

	/**
	 * Sets out to how far the pointer in slot currentIndex of current has moved from slot
	 * startIndex of this tracker, both mapped.
	 */
	public void mapPointFrom(Vector2D out, int startIndex, int currentIndex, TouchTracker current) {
		// Each side maps through its own transform into its own point array, so both results
		// survive to the subtraction: start (100,50) and current (130,40) with identity transforms
		// give (30,-10).
		current.map(current.slots[currentIndex].x, current.slots[currentIndex].y);
		map(slots[startIndex].x, slots[startIndex].y);
		out.set(current.point[0] - point[0], current.point[1] - point[1]);
	}

	/**
	 * When not accepting, only the first pointer is tracked.
	 */
	public void setAcceptingPointers(boolean accepting) {
		acceptingPointers = accepting;
	}

	void map(float x, float y) {
		map(x, y, true);
	}

	void map(float x, float y, boolean mapped) {
		point[0] = x;
		point[1] = y;
		if (mapped)
			transform.mapPoints(point);
	}

	/**
	 * The old snapshot becomes the spare, overwritten by the next fill.
	 */
	void takeSpare(int n) {
		Slot[] filled = spare;
		spare = slots;
		slots = filled;
		count = n;
	}

	static Slot[] newSlots() {
		Slot[] slots = new Slot[MAX_POINTERS];
		for (int i = 0; i < MAX_POINTERS; i++)
			slots[i] = new Slot();
		return slots;
	}
}
