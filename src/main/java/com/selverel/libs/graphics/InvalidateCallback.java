/*
 * Implements Drawable.Callback by forwarding invalidation to an optional view and an optional
 * drawable, and by running scheduled drawable runnables on the main looper's Handler.
 */
package com.selverel.libs.graphics;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class InvalidateCallback implements Drawable.Callback
{
	Handler handler = new Handler(Looper.getMainLooper());
	Drawable drawable;
	View view;

	public InvalidateCallback(Drawable d)
	{
		drawable = d;
	}

	public InvalidateCallback(View v)
	{
		view = v;
	}

	public InvalidateCallback(View v, Drawable d)
	{
		view = v;
		drawable = d;
	}


	@Override
	public void unscheduleDrawable(Drawable who, Runnable what)
	{
		// The drawable is passed as the token, so only runnables posted for that drawable are
		// removed.
		handler.removeCallbacks(what, who);
	}

	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when)
	{
		// Posting with the drawable as token pairs this call with unscheduleDrawable, and "when"
		// is read on the uptime clock used by postAtTime.
		handler.postAtTime(what, who, when);
	}

	@Override
	public void invalidateDrawable(Drawable who)
	{
		// When both a view and a drawable are set, both are invalidated.
		if (view != null)
			view.invalidate();
		if (drawable != null)
			drawable.invalidateSelf();
	}


}
