/*
 * Paints a possibly rounded rectangle that fades from a base color to a highlight color while the
 * drawable is pressed or selected. Each draw measures the frame time, paints using the current
 * progress, then steps progress toward 1 or 0. While progress is still changing it calls
 * invalidateSelf, so drawing repeats until the fade settles. onStateChange and setSelected set the
 * pressed and selected flags. Static helpers merge drawables into one LayerDrawable, with
 * withHighlight placing a new instance of this class above an existing background.
 */
package com.selverel.libs.graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.selverel.utils.ElapsedTimer;

public class BackgroundDrawable extends Drawable
{
	private static final String TAG = BackgroundDrawable.class.getSimpleName();

	/**
	 * The base color's alpha byte is zero, so by default nothing is painted while progress is
	 * below 0.1.
	 */
	public int color = 0x0094a5eb;
	public int highlightColor = 0x7094a5eb;
	/**
	 * A negative radius means the radius is derived from the bounds through radiusFactor.
	 */
	public int radius = -1;
	private double radiusFactor = 0.1;

	ElapsedTimer timer = new ElapsedTimer();
	public double frameTime;

	RectF rect = new RectF();
	Paint paint = new Paint();

	public BackgroundDrawable()
	{
		super();
		paint.setAntiAlias(true);
	}

	public int getRadius()
	{
		int actualRadius;

		// Example: 200x50 bounds give 50 * 0.1 = 5, while 20x20 bounds give 2, which is raised to
		// the minimum of 3.
		if (radius < 0)
		{
			Rect bounds = getBounds();
			int smallestSide = Math.min(bounds.width(), bounds.height());
			actualRadius = (int)(smallestSide * radiusFactor);
			if (actualRadius < 3)
				actualRadius = 3;
		}
		else
		{
			actualRadius = radius;
		}

		return actualRadius;
	}

	public void setRadius(int radius)
	{
		this.radius = radius;
		// Each setter resets the other mode, so only the most recently chosen mode applies.
		this.radiusFactor = 0.1;
	}

	public void setRadiusFactor(double factor)
	{
		this.radiusFactor = factor;
		this.radius = -1;
	}


	public RectF getBoundsF()
	{
		// Fills and returns the shared rect, so the result is overwritten by the next call and by
		// drawHighlight.
		rect.set(getBounds());
		return rect;
	}


	/**
	 * Blend two argb colors
	 * @param color1 first color
	 * @param color2 second color
	 * @param amount - 0 to 256, weighted towards color2
	 * @return the blended color
	 */
	public static int blendColors(int color1, int color2, int amount)
	{
		// Each channel is a weighted average with integer division; a channel of 0 and 255 with
		// amount 128 gives (0*128 + 255*128)/256 = 127, and amount 256 returns color2's channel
		// exactly.
		int inverseAmount = 256 - amount;
		int r = ((((color1 >>> 16) & 0xFF) * inverseAmount) + (((color2 >>> 16) & 0xFF) * amount)) / 256;
		int g = ((((color1 >>> 8) & 0xFF) * inverseAmount) + (((color2 >>> 8) & 0xFF) * amount)) / 256;
		int b = ((((color1) & 0xFF) * inverseAmount) + (((color2) & 0xFF) * amount)) / 256;
		int a = ((((color1 >>> 24) & 0xFF) * inverseAmount) + (((color2 >>> 24) & 0xFF) * amount)) / 256;
		if (r > 255)
			r = 255;
		if (g > 255)
			g = 255;
		if (b > 255)
			b = 255;
		if (a > 255)
			a = 255;
		if (a < 0)
			a = 0;
		return (a << 24) | (r << 16) | (g << 8) | (b << 0);
	}

	/**
	 * Parameters come in b, g, r, a order but are packed as ARGB.
	 */
	public int packArgb(int b, int g, int r, int a)
	{
		return (a << 24) | (r << 16) | (g << 8) | (b << 0);
	}

	public int getFillColor()
	{
		int result = 0;
		// Follows the same choice as drawHighlight: the blend from progress 0.1 upward, otherwise
		// the base color when its alpha is nonzero, otherwise 0.
		if (progress >= 0.1)
			result = blendColors(color, highlightColor, (int)(Math.round(progress * 256.0)));
		else if ((color & 0xFF000000) != 0)
			result = color;
		return result;
	}

	public double updateFrameTime()
	{
		// When the previous frame ended the animation, the time since the last draw may be long,
		// so a nominal 1/60 s is used instead. The 1/24 s cap limits one frame's step to 8/24 of
		// full progress.
		double seconds = dirty ? timer.elapsedSeconds() : (1.0/60.0);
		if (seconds > (1.0/24.0))
			seconds = (1.0/24.0);
		frameTime = seconds;
		timer.reset();
		return seconds;
	}

	public void drawHighlight(Canvas canvas)
	{
		int radius = (int)getRadius();
		Rect bounds = getBounds();
		rect.set(bounds);

		// Progress maps onto the 0..256 blend weight; 0.5 becomes 128.
		if (progress >= 0.1)
		{
			paint.setColor(blendColors(color, highlightColor, (int)(Math.round(progress * 256.0))));
			if (radius > 0)
				canvas.drawRoundRect(rect, radius, radius, paint);
			else
				canvas.drawRect(rect, paint);
		}
		else if ((color & 0xFF000000) != 0)
		{
			paint.setColor(color);
			if (radius > 0)
				canvas.drawRoundRect(rect, radius, radius, paint);
			else
				canvas.drawRect(rect, paint);
		}


	}

	public void advanceProgress(boolean stillAnimating)
	{
		double newProgress = progress;
		// At these rates, a press takes 1/8 s of frame time to reach full highlight and a release
		// takes 1/4 s to fade out.
		if (pressed || selected)
			newProgress += frameTime * 8.0;
		else
			newProgress -= frameTime * 4.0;

		if (newProgress > 1.0) newProgress = 1.0;
		if (newProgress < 0.0) newProgress = 0.0;

		// Progress stays exactly at 0 or 1 once clamped, so a settled fade stops changing and
		// dirty clears unless the caller asked to keep animating.
		if (newProgress != progress)
		{
			progress = newProgress;
			stillAnimating = true;
		}

		if (stillAnimating)
		{
			dirty = true;
			invalidateSelf();
		}
		else
		{
			dirty = false;
		}
	}


	@Override
	public void draw(Canvas canvas)
	{
		updateFrameTime();
		drawHighlight(canvas);
		// Passes false so that only a real change in progress keeps the redraw loop going.
		advanceProgress(false);
	}

	public boolean pressed = false;
	protected boolean selected = false;
	protected boolean animating;
	public boolean dirty = false;

	@Override
	public boolean isStateful()
	{
		return true;
	}

	@Override
	public boolean onStateChange(int[] state)
	{
		// Both state_checked and state_selected map to the selected flag.
		boolean pressed = false, checked = false;
		boolean changed = false;

		if (state != null)
		{
			for (int stateCode : state)
			{
				if (stateCode == android.R.attr.state_pressed)
					pressed = true;
				else if (stateCode == android.R.attr.state_checked)
					checked = true;
				else if (stateCode == android.R.attr.state_selected)
					checked = true;
			}
		}

		// Raising progress to at least 0.5 makes a press visible on the very next frame.
		if (pressed != this.pressed)
		{
			this.pressed = pressed;
			// if pressed, put progress at least half-way on
			if (this.pressed && (this.progress < 0.5))
				this.progress = 0.5;
			changed = true;
		}
		if (checked != this.selected)
		{
			this.selected = checked;
			changed = true;
		}
		if (changed)
		{
			invalidateSelf();
		}
		return changed;
	}

	/**
	 * Only the flag changes here; the fade itself runs during the draws that follow.
	 */
	public void setSelected(boolean sel)
	{
		if (this.selected != sel)
		{
			this.selected = sel;
			invalidateSelf();
		}
	}
	public boolean isSelected()
	{
		return this.selected;
	}

	/**
	 * Kept between 0 and 1 by advanceProgress; onStateChange can raise it to 0.5.
	 */
	double progress = 0.0;

	@Override
	public int getOpacity()
	{
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha)
	{

	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{

	}

	public double getProgress()
	{
		return progress;
	}

	public static void resetLayers(LayerDrawable d)
	{
		// Ids are set to the layer indexes so that setDrawableByLayerId(i, null) addresses every
		// layer. Each child's callback is detached before its layer is emptied, and a
		// NullPointerException is swallowed so the loop still reaches the remaining layers.
		if (d != null)
		{
			// assign all ids to their indexes
			for (int i = 0; i < d.getNumberOfLayers(); i++)
				d.setId(i, i);

			// clear the drawable in each layer
			for (int i = 0; i < d.getNumberOfLayers(); i++)
			{
				// detach the callback
				d.getDrawable(i).setCallback(null);
				// clear the drawable
				try
				{
					d.setDrawableByLayerId(i, null);
				}
				catch (NullPointerException ex)
				{
					// ignored
				}
			}
		}
	}

	/**
	 * Background layers come first and so draw beneath the foreground layers. A LayerDrawable
	 * contributes each of its layers, a plain drawable contributes one, and null contributes none.
	 * For example, a two-layer background plus a plain foreground yields three layers.
	 */
	public static LayerDrawable combineLayers(Drawable background, Drawable foreground)
	{

		// unpack layer drawables into their individual layers

		LayerDrawable backgroundLayers = (background instanceof LayerDrawable) ? (LayerDrawable)background : null;
		LayerDrawable foregroundLayers = (foreground instanceof LayerDrawable) ? (LayerDrawable)foreground : null;

		// count total number of layer drawables
		int count = 0;
		if (backgroundLayers != null)
			count += backgroundLayers.getNumberOfLayers();
		else if (background != null)
			count += 1;
		if (foregroundLayers != null)
			count += foregroundLayers.getNumberOfLayers();
		else if (foreground != null)
			count += 1;


		// extract layers into a drawable array
		Drawable[] layers = new Drawable[count];
		count = 0;
		if (backgroundLayers != null)
			for (int i = 0; i < backgroundLayers.getNumberOfLayers(); i++)
				layers[count++] = backgroundLayers.getDrawable(i);
		else if (background != null)
			layers[count++] = background;
		if (foregroundLayers != null)
			for (int i = 0; i < foregroundLayers.getNumberOfLayers(); i++)
				layers[count++] = foregroundLayers.getDrawable(i);
		else if (foreground != null)
			layers[count++] = foreground;

		// reset and clear out the existing layers

		resetLayers(backgroundLayers);
		// Runs only after the child drawables have been copied into the array, because it empties
		// the source layer drawables.
		resetLayers(foregroundLayers);

		// combine the drawables into one layer drawable
		return new LayerDrawable(layers);

	}

	public static LayerDrawable withHighlight(Drawable background)
	{
		// Places a fresh highlight layer above every layer of the given background.
		return combineLayers(background, new BackgroundDrawable());
	}


}
