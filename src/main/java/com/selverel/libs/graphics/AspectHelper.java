/*
 * A drawable that draws nothing and serves only to report an intrinsic size. That size is the
 * requested width and height, enlarged along one axis so that it matches a given width-to-height
 * ratio.
 */
package com.selverel.libs.graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

public class AspectHelper extends Drawable
{

	int requestedWidth;
	int requestedHeight;

	int width;
	int height;
	double ratio;

	public void setSize(int w, int h)
	{
		// Reuses the most recently stored ratio.
		setSizeWithRatio(w, h, ratio);
	}
	public void setRatio(double ratio)
	{
		setSizeWithRatio(requestedWidth, requestedHeight, ratio);
	}
	public void setSizeWithRatio(int w, int h, double ratio)
	{
		// The check comes before any field is assigned, so a rejected call leaves the previous
		// size untouched.
		if ((w <= 0) || (h <= 0))
			throw new IllegalArgumentException("w and h must be > 0 : " + w + ", " + h);

		requestedWidth = w;
		requestedHeight = h;

		width = w;
		height = h;
		this.ratio = ratio;

		// if the ratio is wider than w/h, extend the width
		// otherwise, extend the height

		double desiredRatio = (double)w / (double)h;

		// Example request 100x100: ratio 2 widens the result to 200x100, while ratio 0.5 takes the
		// else branch and gives height round(100/0.5) = 200. The requested sides are only ever
		// enlarged.
		if (this.ratio > desiredRatio)
		{
			width = (int)Math.round(h * this.ratio);
		}
		else
		{
			height = (int)Math.round(w / this.ratio);
		}

		invalidateSelf();

	}

	/**
	 * Returns the ratio of the requested size, not the ratio stored by setRatio or
	 * setSizeWithRatio.
	 */
	public double getRatio()
	{
		return (double)requestedWidth / (double)requestedHeight;
	}

	@Override
	public void draw(Canvas canvas)
	{
	}

	@Override
	public int getOpacity()
	{
		return 0;
	}

	@Override
	public void setAlpha(int alpha)
	{
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
	}

	@Override
	public int getIntrinsicWidth()
	{
		return width;
	}

	@Override
	public int getIntrinsicHeight()
	{
		return height;
	}

}
