/*
 * A dimmed, click-absorbing overlay with a message and a spinning progress bar, kept as one
 * instance per activity by forActivity. Callers can show or hide it directly through
 * setOverlayVisible, or register watcher objects. refreshVisibility shows the overlay while any
 * live watcher remains. Watchers are held weakly, so callers that are collected stop counting
 * after the next prune. In stack-like mode the overlay stays visible until each show has been
 * matched by a hide. Calls from other threads are reposted to the UI thread.
 */
package com.selverel.libs.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selverel.libs.bitmap.ThreadUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

public class ProgressOverlay extends FrameLayout {
	private static final String TAG = "ProgressOverlay";
	ProgressBar progressBar;
	TextView messageView;
	LinearLayout container;
	
	// The overlay is held weakly too: its context is the activity, so a strong value would keep the
	// key alive. The activity's content view holds the overlay while the activity lives.
	static WeakHashMap<Activity, WeakReference<ProgressOverlay>> overlays = new WeakHashMap<Activity, WeakReference<ProgressOverlay>>();
	/**
	 * In stack-like mode a counter takes the place of a simple visible/hidden flag.
	 */
	boolean stackLike = false;

	
	public ProgressOverlay(Context context) {
		this(context, null, 0);
	}

	public ProgressOverlay(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ProgressOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		WidgetManager.attachWidget(this);
		
		
		setClickable(true);
		
		// Half-transparent black. Being clickable, the overlay also absorbs touches meant for the
		// views beneath it.
		setBackgroundColor(0x88000000);
		
		this.container = new LinearLayout(getContext());
		container.setOrientation(LinearLayout.VERTICAL);
		container.setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp1.gravity = Gravity.CENTER;
		container.setLayoutParams(lp1);
		addView(container);
		
		messageView = new TextView(context);
		messageView.setTextColor(0xFFFFFFFF); // white
		messageView.setGravity(Gravity.CENTER);
		container.addView(messageView);
		
		progressBar = new ProgressBar(context);
		container.addView(progressBar);
		progressBar.setIndeterminate(true);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressBar.setLayoutParams(lp);
		lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		messageView.setLayoutParams(lp);

	}

	/**
	 * when stack-like, a counter is used instead of a boolean: the count goes up when showing, down when hiding
	 */
	public synchronized void setBeStackLike(boolean beStackLike) {
		this.stackLike = beStackLike;
		// Resets the counter and the watcher flag, so switching mode discards any shows that are
		// still outstanding.
		this.count = 0;
		this.watchersShown = false;
	}
	
	int count = 0;
	boolean watchersShown = false;
	
	public synchronized int incrementCount() {
		count++;
		return count;
	}

	public synchronized int decrementCount() {
		count--;
		// The count has already been decremented when this throws.
		if (count< 0) {
			throw new IllegalStateException("too many decrements: " + count);
		}
		return count;
	}

	/**
	 * Weak reference whose equality and hash come from its referent, so a fresh wrapper of the
	 * same object matches a stored one. Two cleared references are equal and both hash to 0.
	 */
	static class WeakObjectKey extends WeakReference<Object> {
		public WeakObjectKey(Object object) {
			super(object);
		}
		
		@Override
		public boolean equals(Object o) {
			Object par = this.get();
			if (o instanceof WeakObjectKey) {
				o = ((WeakObjectKey)o).get();
			}
			if (o == null && par == null) {
				return true;
			}
			if (o == null || par == null) {
				return false;
			}
			
			return o.equals(par);
		}
		
		@Override
		public int hashCode() {
			Object o = this.get();
			if (o == null) return 0;
			return o.hashCode();
		}
	}
	/**
	 * list of views currently using this progress overlay, makes sure overlay is shown while these are active
	 */
	ArrayList<WeakObjectKey> watchers = new ArrayList<WeakObjectKey>();
	
	public synchronized void addWatcher(Object key) {
		WeakObjectKey wkey = new WeakObjectKey(key);
		// Duplicate adds are ignored, so one removeWatcher undoes any number of addWatcher calls
		// with the same key.
		if (!watchers.contains(wkey)) {
			Log.d(TAG, "adding " + key);
			watchers.add(wkey);
			refreshVisibility();
		}
	}
	
	public synchronized void removeWatcher(Object key) {
		Log.d(TAG, "removing " + key);
		WeakObjectKey wkey = new WeakObjectKey(key);
		int n;

		// Removes every matching entry. The loop runs until remove returns false, and n counts how
		// many were removed.
		for (n = 0; watchers.remove(wkey); n++) {
		}
		Log.d(TAG, "removed " + n);
		refreshVisibility();
	}
	
	public synchronized void pruneCleared() {
		for (int i = 0; i < watchers.size(); i++) {
			WeakObjectKey wkey = watchers.get(i);
			Object o = wkey.get();
			if (o == null) {
				watchers.remove(i);
				// Steps back after a removal so the element shifted into slot i is checked too.
				i--;
			}			
		}
	}
	
	public synchronized void refreshVisibility() {
		this.pruneCleared();
		boolean show = watchers.size() > 0;
		if (show) {
			Log.d(TAG, "there are " + watchers.size() + " objects");
		}
		// In stack-like mode the counter moves only when the watcher state flips, so watchers as a
		// group count as one show. Otherwise visibility is set on every refresh.
		if (!stackLike || show != watchersShown) {
			watchersShown = show;
			setOverlayVisible(show);
		}
	}

	/**
	 * Add to Frame Layout parent
	 * @param parent
	 * @param lp
	 */
	public void attachTo(ViewGroup parent, ViewGroup.LayoutParams lp) {
		if (lp != null) {
			lp.width = -1;
			lp.height = -1;
		}
		parent.addView(this);
		// With no params given, addView supplies default ones, which are then changed to
		// MATCH_PARENT in both directions.
		if(lp == null) {
			lp = this.getLayoutParams();
			lp.width = -1;
			lp.height = -1;
		}
	}
	
	public void attachToActivity(Activity activity) {
		ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content); 
		attachTo(parent, null);
	}

	public synchronized void setOverlayVisible(final boolean visible) {
		if (!ThreadUtils.isOnUiThread()) {
			// The call is repeated on the UI thread, so the counter changes and the view update
			// happen there. The calling thread returns at once.
			ThreadUtils.getMainHandler().post(new Runnable() {
				
				@Override
				public void run() {
					setOverlayVisible(visible);					
				}
			});
			return;
		}
		int value = visible ? 1 : 0;
		if (stackLike) {
			// Example: two shows bring count to 2, and one hide brings it to 1, so the overlay
			// stays visible until the second hide.
			value = visible ? incrementCount() : decrementCount();
		}
		
		if (value > 0){
			setVisibility(View.VISIBLE);
			bringToFront();
		} else {
			setVisibility(View.GONE);
		}
	}
	
	public void setText(final String text) {
		if (!ThreadUtils.isOnUiThread()) {
			ThreadUtils.getMainHandler().post(new Runnable() {
				
				@Override
				public void run() {
					setText(text);
					
				}
			});
			return;
		}
		messageView.setText(text);
	}

	public synchronized boolean isShowing() {
		// Also true while watchers are listed, including cleared ones not yet pruned.
		return getVisibility() == View.VISIBLE || watchers.size() > 0;
	}
	
	/**
	 * returns a progress overlay used by this activity only, insures there is only one
	 * @param activity
	 * @return
	 */
	public static ProgressOverlay forActivity(Activity activity) {
		synchronized (overlays) {
			WeakReference<ProgressOverlay> ref = overlays.get(activity);
			ProgressOverlay progress = ref != null ? ref.get() : null;
			if (progress == null) {
				// A new overlay can only be created on the UI thread. Lookups of an existing
				// overlay work from any thread.
				ThreadUtils.assertOnUiThread();
				progress = new ProgressOverlay(activity);
				overlays.put(activity, new WeakReference<ProgressOverlay>(progress));
				progress.attachToActivity(activity);
				// A new overlay starts hidden, because it has no watchers yet.
				progress.refreshVisibility();
				
			}
			return progress;
		}
	}
	

}
