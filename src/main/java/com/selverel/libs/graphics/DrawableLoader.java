/*
 * Loads a drawable from a file path. A path whose lowercased name ends in ".svg" goes to the SVG
 * loader, and any other path is decoded as a bitmap and wrapped in a BitmapDrawable using the app
 * context's resources. In debug mode no SVG is read; instead a square AspectHelper is combined
 * with a translucent color layer. Any failure, including a null result, surfaces as a
 * RuntimeException that names the path.
 */
package com.selverel.libs.graphics;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.selverel.libs.bitmap.BitmapUtils;
import com.selverel.libs.svg.SvgBitmaps;
import com.selverel.utils.AppKeys;

import java.util.Locale;

public class DrawableLoader
{
	public static Drawable load(String pathName)
	{
		Drawable d = null;
		// Locale.US keeps the case conversion independent of the device's default locale.
		if (pathName.toLowerCase(Locale.US).endsWith(".svg"))
		{
			try
			{
				if (AppKeys.isDebugMode())
				{
					AspectHelper h = new AspectHelper();
					h.setSizeWithRatio(1, 1, 1);
					d = BackgroundDrawable.combineLayers(h, new ColorDrawable(0x2f00ff00));
				}
				else
				{
					d = SvgBitmaps.tryLoadDrawable(pathName);
				}
			}
			catch (Throwable t)
			{
				// Wraps any Throwable, including errors, so callers see a single exception type
				// with the path in the message.
				throw new RuntimeException("could not load: " + pathName, t);
			}
			if (d == null)
				throw new RuntimeException("could not load: " + pathName);
		}
		else
		{
			Bitmap b = BitmapUtils.loadBitmap(pathName);
			if (b == null)
				throw new RuntimeException("could not load: " + pathName);
			d = new BitmapDrawable(AppKeys.getContext().getResources(), b);
		}
		return d;
	}
}
