/*
 * Wraps another drawable and draws it centred in this drawable's bounds while keeping the wrapped
 * drawable's width-to-height ratio. By default it fits the width and shrinks to the height when
 * the result would be too tall; in fit-height mode it fills the height whenever the width-fitted
 * result would be too short. Invalidations from the wrapped drawable reach this wrapper through an
 * InvalidateCallback, which calls invalidateSelf on it. The intrinsic size reported to layouts
 * comes from SizeOverride, which returns either an explicitly set size or the wrapped drawable's
 * own size.
 */
package com.selverel.libs.graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class AspectFitDrawable extends Drawable
{
	/**
	 * Kept in a field so the callback stays reachable, because a Drawable holds its callback only
	 * through a weak reference.
	 */
	Drawable.Callback callback;
	private Drawable drawable;
	private Rect bounds = new Rect();
	private boolean fitHeight = false;
	private double aspectRatio;


	SizeOverride size = new SizeOverride();


	public AspectFitDrawable(Drawable drawable)
	{
		this.drawable = drawable;
		// The ratio is taken once, from the intrinsic size at construction, and is never
		// recomputed.
		this.aspectRatio = (double)this.drawable.getIntrinsicWidth() / (double)this.drawable.getIntrinsicHeight();
		callback = new InvalidateCallback(this);
		this.drawable.setCallback(callback);
		size.drawable = drawable;
	}

	public void setFitHeight(boolean v)
	{
		if (fitHeight == v) return;

		fitHeight = v;
		// Re-runs the layout against the current bounds so a mode change takes effect without
		// waiting for a bounds change.
		onBoundsChange(getBounds());
	}

	@Override
	public void onBoundsChange(Rect newBounds)
	{
		int newBoundsWidth = newBounds.width();

		int drawableWidth = newBoundsWidth;
		// Example with a 400x300 drawable (ratio 1.333) in 200x100 bounds: the width-fitted height
		// is round(200/1.333) = 150, which is taller than 100.
		int drawableHeight = (int)Math.round(newBoundsWidth / aspectRatio);
		boolean fitWidth = !fitHeight;

		boolean overflowHeight = drawableHeight > newBounds.height();
		boolean underflowHeight = drawableHeight < newBounds.height();
		// For the 200x100 example in width mode, the overflow switches to height 100 and width
		// round(133.3) = 133. In height mode nothing underflows, so the 200x150 result is kept and
		// spills past the top and bottom.
		if ((fitHeight && underflowHeight) || (fitWidth && overflowHeight))
		{
			drawableHeight = newBounds.height();
			drawableWidth = (int)Math.round(drawableHeight * aspectRatio);
		}

		// Centres on each axis; left = (0+200-133)/2 = 33, and in height mode top = (0+100-150)/2
		// = -25.
		int left = (newBounds.left + newBounds.right - drawableWidth) / 2;
		int top = (newBounds.top + newBounds.bottom - drawableHeight) / 2;

		bounds.set(left, top, left + drawableWidth, top + drawableHeight);
		drawable.setBounds(bounds);
	}

	@Override
	public void draw(Canvas canvas)
	{
		drawable.draw(canvas);
	}

	@Override
	public void setAlpha(int alpha)
	{
		drawable.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
		drawable.setColorFilter(cf);
	}

	@Override
	public int getOpacity()
	{
		return drawable.getOpacity();
	}

	@Override
	public int getIntrinsicWidth()
	{
		return size.getOverrideWidth();
	}

	@Override
	public int getIntrinsicHeight()
	{
		return size.getOverrideHeight();
	}

	public void setSize(int width, int height)
	{
		size.setOverride(width, height);
	}
	public void setScale(float scale)
	{
		// Scales the wrapped drawable's intrinsic size, not any earlier override, so repeated
		// calls do not compound.
		int newWidth = Math.round(drawable.getIntrinsicWidth() * scale);
		int newHeight = Math.round(drawable.getIntrinsicHeight() * scale);
		size.setOverride(newWidth, newHeight);
	}
	public void clearSizeOverride()
	{
		// The old override values stay stored but are ignored, and the getters fall back to the
		// wrapped drawable.
		size.overridden = false;
	}

	public static AspectFitDrawable loadFromPath(String path)
	{
		Drawable d = DrawableLoader.load(path);
		return new AspectFitDrawable(d);
	}

	/**
	 * Holds an optional replacement for the intrinsic size. The override is used only after
	 * setOverride has run.
	 */
	static class SizeOverride
	{
		public Drawable drawable;
		public boolean overridden = false;
		public int overrideWidth = -1;
		public int overrideHeight = -1;

		public void setOverride(int width, int height)
		{
			overrideWidth = width;
			overrideHeight = height;
			overridden = true;
		}
		public int getOverrideWidth()
		{
			return overridden ? overrideWidth : drawable.getIntrinsicWidth();
		}
		public int getOverrideHeight()
		{
			return overridden ? overrideHeight : drawable.getIntrinsicHeight();
		}

	}

}
