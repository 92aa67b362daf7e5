package com.selverel.libs.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;

/**
 * a BitmapView which hosts a transform to sync with another SyncedBitmapView
 * 
 */
public class SyncedBitmapView extends BitmapView {
	public SyncedBitmapView(Context context) {
		super(context);
	}

	public SyncedBitmapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Peer that receives this view's transform; getBitmap, copyMatrixTo and setInnerTransformMatrix
	 * come from BitmapView.
	 */
	SyncedBitmapView sync;
	/**
	 * Scratch matrix reused by setSync to avoid allocating on every call.
	 */
	Matrix matrix = new Matrix();

	@Override
	public void notifyMatrixChanged(Matrix matrix) {
		super.notifyMatrixChanged(matrix);
		// Forwarding only happens while this view has a bitmap; a null sync or null bitmap skips
		// it.
		if ((sync != null) && (getBitmap() != null)) {
			sync.setInnerTransformMatrix(matrix);
		}
	}

	/**
	 * Pushes the current transform to the new peer right away, so the two views line up before any
	 * further change.
	 */
	public void setSync(SyncedBitmapView sync) {
		this.sync = sync;
		if ((this.sync != null) && (getBitmap() != null)) {
			this.copyMatrixTo(matrix);
			this.sync.setInnerTransformMatrix(matrix);
		}
	}

	public SyncedBitmapView getSync() {
		return sync;
	}
}
