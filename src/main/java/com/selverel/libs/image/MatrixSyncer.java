/*
 * Keeps registered ScrollZoomView objects in step: when one reports a new matrix, each other live
 * view receives that matrix combined with its own offset and the inverse of the sender's offset.
 * Views are held through weak references, and entries whose view has been collected are pruned
 * while onMatrixChanged or unregister walks the list. Registration chains onto a view's existing
 * listener instead of replacing it, and unregister puts the saved listener back. onMatrixChanged
 * asserts it runs on the UI thread.
 */
package com.selverel.libs.image;

import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;

import com.selverel.libs.bitmap.ThreadUtils;
import com.selverel.libs.widget.ScrollZoomView;
import com.selverel.libs.widget.ScrollZoomView.OnMatrixChangedListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * marks several ScrollZoomView objects to maintain the same transformation matrix
 */
public class MatrixSyncer implements OnMatrixChangedListener {

	private static final String TAG = MatrixSyncer.class.getSimpleName();
	ArrayList<Entry> entries = new ArrayList<Entry>();
	/**
	 * Scratch matrix rebuilt for each target view in onMatrixChanged.
	 */
	Matrix matrix = new Matrix();
	/**
	 * True while a change is being propagated; any call arriving meanwhile returns without effect.
	 */
	boolean syncing = false;
	
	/**
	 * Zero before layout, so such a sender is ignored by onMatrixChanged.
	 */
	public int getArea(View v) {
		return v.getWidth()*v.getHeight();
	}
	
	@Override
	public void onMatrixChanged(ScrollZoomView sender, Matrix m) {
		ThreadUtils.assertOnUiThread();
		// ignore re-entrant calls and senders that are hidden or have no area
		if (!syncing && !(sender != null && (sender.getVisibility() != View.VISIBLE || getArea((View)sender) <= 0))) {
			syncing = true;
			Matrix inv = null;
			// First pass finds the sender's inverse offset; removing an entry steps i back so the
			// next entry isn't skipped.
			for (int i = 0; i < entries.size(); ++i) {
				ScrollZoomView sz = entries.get(i).viewRef.get();
				if (sz == null) {
                    entries.remove(i); --i;
				}
				else if (sz == sender) {
					inv = entries.get(i).inverse;
					break;
				}
			}
			// A null sender (propagateMatrix) or an unregistered one gets the identity, so m is
			// taken in the origin frame.
			if (inv == null) {
				inv = new Matrix(); // use origin as reference
			}
			for (int i = 0; i < entries.size(); ++i) {
				ScrollZoomView sz = entries.get(i).viewRef.get();
				if (sz == null) {
                    entries.remove(i); --i;
				}
				else if (sz != sender) {
					// postConcat applies in sequence: a point goes through the target's offset,
					// then the sender's inverse offset, then m. Example: sender offset
					// translate(100,0), target offset identity, m identity gives the target
					// translate(-100,0).
					matrix.reset();
					matrix.postConcat(entries.get(i).offset);
                    matrix.postConcat(inv);
					matrix.postConcat(m);
					sz.setInnerTransformMatrix(matrix);
				}
			}
			syncing = false;
		}
	}
	
	/**
	 * Recurses depth-first; a child that is a ViewGroup is only searched, never registered itself.
	 * A null container does nothing.
	 */
	public void registerAll(ViewGroup container) {
		if (container != null) {
			final int size = container.getChildCount();
			for (int i = 0; i < size; ++i) {
				View ci = container.getChildAt(i);
				if (ci instanceof ViewGroup) {
					registerAll((ViewGroup)ci);
				}
				else if (ci instanceof ScrollZoomView) {
					registerView((ScrollZoomView)ci);
				}
			}
		}
	}
	
	public void registerView(ScrollZoomView sz) {
		register(sz, new Matrix());
	}
	
	/**
	 * Register to the syncer
	 * @param offset -- the syncer offsets sz by this matrix. it should be relative to any previously registered view
	 */
	public void register(ScrollZoomView sz, Matrix offset) {
		// A null offset is treated as the identity.
		if (offset == null) {
			offset = new Matrix();
		}
		Matrix inv = new Matrix();
		offset.invert(inv);
		Entry e = new Entry();
		e.viewRef = new WeakReference<ScrollZoomView>(sz);
		e.offset = offset;
		e.inverse = inv;
		// With an existing listener, a wrapper calls it first and then the syncer.
		OnMatrixChangedListener listener = sz.getOnMatrixChangedListener();
		if (listener == null) {
			sz.setOnMatrixChangedListener(this);
		}
		else {
			final OnMatrixChangedListener prev = listener;
			sz.setOnMatrixChangedListener(new OnMatrixChangedListener() {
				
				@Override
				public void onMatrixChanged(ScrollZoomView sender, Matrix m) {
					prev.onMatrixChanged(sender, m);
					MatrixSyncer.this.onMatrixChanged(sender, m);
				}
			});
		}
		// The original listener, or null, is what unregister restores.
		e.listener = listener;
		entries.add(e);
	}
	
	/**
	 * Removes only the first entry for sz, restoring its saved listener.
	 */
	public void unregister(ScrollZoomView sz) {
		for (int i = 0; i < entries.size(); ++i) {
			ScrollZoomView sz2 = entries.get(i).viewRef.get();
			if (sz2 == null) {
                entries.remove(i); --i;
			}
			else if (sz2 == sz) {
				sz2.setOnMatrixChangedListener(entries.get(i).listener);
                entries.remove(i);
				break;
			}
		}
	}
	
	/**
	 * With a null sender the visibility check is skipped and every live view receives its offset
	 * followed by m.
	 */
	public void propagateMatrix(Matrix m) {
		onMatrixChanged(null, m);
	}
	
	/**
	 * Only zero is rejected; collected entries are skipped here but not removed.
	 */
	public void setMinZoomAll(float minZoom) {
		if (minZoom == 0) {
			throw new IllegalArgumentException("Zoom factor cannot be 0");
		}
		for (int i = 0; i < entries.size(); ++i) {
			ScrollZoomView sz2 = entries.get(i).viewRef.get();
			if (sz2 != null) {
				sz2.setMinZoom(minZoom);
			}
		}
	}
	
	public void setMaxZoomAll(float maxZoom) {
		if (maxZoom == 0) {
			throw new IllegalArgumentException("Zoom factor cannot be 0");
		}
		for (int i = 0; i < entries.size(); ++i) {
			ScrollZoomView sz2 = entries.get(i).viewRef.get();
			if (sz2 != null) {
				sz2.setMaxZoom(maxZoom);
			}
		}
	}
	
	/**
	 * Holds a view weakly, its offset with the precomputed inverse, and the listener it had before
	 * registration.
	 */
	static class Entry {
		WeakReference<ScrollZoomView> viewRef;
		Matrix offset, inverse;
		OnMatrixChangedListener listener;
	}
}
