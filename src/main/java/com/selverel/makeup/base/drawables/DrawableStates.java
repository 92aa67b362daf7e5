/*
 * Builds button StateListDrawables, where the pressed drawable is shown for the pressed or
 * selected state and the default drawable otherwise. The helpers load bitmaps through BitmapUtils
 * at a requested width. They wrap them in BitmapDrawables using the app context's resources and
 * pass them to createStateList.
 */
package com.selverel.makeup.base.drawables;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.selverel.libs.bitmap.BitmapUtils;
import com.selverel.utils.AppKeys;

import java.io.IOException;

public class DrawableStates {

	/**
	 * Create a StateListDrawable for a button state
	 */
	public static StateListDrawable createStateList(Drawable pressedD, Drawable defaultD) {
		StateListDrawable out = new StateListDrawable();
		out.addState(new int[] { android.R.attr.state_pressed }, pressedD);
		out.addState(new int[] { android.R.attr.state_selected }, pressedD);
		// StateListDrawable uses the first entry that matches, so the wildcard must come last or
		// it would override the pressed and selected entries.
		out.addState(StateSet.WILD_CARD, defaultD);
		return out;
	}

	/**
	 * A load IOException is only printed, and the null check then turns it into a RuntimeException
	 * naming the file. The pressed image is the same bitmap redrawn through the given color
	 * filter.
	 */
	public static StateListDrawable createFilteredStateList(String filename, ColorFilter filter, int imageWidth) {
		Bitmap bitmap = null;

		try {
			bitmap = BitmapUtils.loadBitmapWithCache(filename, Bitmap.Config.ARGB_8888, false, imageWidth);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (bitmap == null) {
			throw new RuntimeException("Failed to decode asset: " + filename);
		}

		// The new bitmap has the same size and config as the source, so drawing it at the origin
		// fills it exactly.
		Bitmap pressedBitmap = BitmapUtils.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
		Canvas c = new Canvas(pressedBitmap);
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColorFilter(filter);
		c.drawBitmap(bitmap, 0f, 0f, p);
		return DrawableStates.createStateList(new BitmapDrawable(AppKeys.getContext().getResources(), pressedBitmap), 
				new BitmapDrawable(AppKeys.getContext().getResources(), bitmap));
	}

	public static StateListDrawable createStateListFromAssets(String selectAsset, String deselectAsset,  int imageWidth){
		Bitmap selectBitmap = null;

		try {
			selectBitmap = BitmapUtils.loadBitmapWithCache(selectAsset, Bitmap.Config.ARGB_8888, false, imageWidth);
		} catch (IOException e) {
			e.printStackTrace();
		}
		BitmapDrawable selected = new BitmapDrawable(AppKeys.getContext().getResources(), selectBitmap);

		// if loading the deselected asset fails, the selected bitmap is used for both states
		Bitmap deselectBitmap = selectBitmap;

		try {
			deselectBitmap = BitmapUtils.loadBitmapWithCache(deselectAsset, Bitmap.Config.ARGB_8888, false, imageWidth);
		} catch (IOException e) {
			e.printStackTrace();
		}
		BitmapDrawable deslected = new BitmapDrawable(AppKeys.getContext().getResources(), deselectBitmap);

		// The selected asset is used as the pressed drawable, so it shows for both the pressed and
		// the selected state.
		return DrawableStates.createStateList(selected, deslected);
	}
}
