/*
 * Forwards a Drawable's callbacks to a View: invalidation redraws the whole view, and frames are
 * scheduled on a Handler using the drawable as token, so unscheduling removes only that drawable's
 * runnables.
 */
package com.selverel.libs.image;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

public class ViewDrawableCallback implements Drawable.Callback {
	
	View view;
	Handler handler;
	
	public ViewDrawableCallback(View view) {
		this.view = view;
		handler = new Handler();
	}

	@Override
	public void invalidateDrawable(Drawable who) {
		view.invalidate();
	}

	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when) {
		handler.postAtTime(what, who, when);
	}

	@Override
	public void unscheduleDrawable(Drawable who, Runnable what) {
		handler.removeCallbacks(what, who);
	}

}
