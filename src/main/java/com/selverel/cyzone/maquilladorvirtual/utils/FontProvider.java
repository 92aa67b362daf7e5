/*
 * Loads the two typefaces from the app's assets on first use and caches them in static fields, so
 * later calls return the same Typeface and use the context only on that first call.
 */
package com.selverel.cyzone.maquilladorvirtual.utils;

import android.content.Context;
import android.graphics.Typeface;

public class FontProvider
{
	private static final String BOLD_FONT_PATH = "MaquilladorVirtualBundle/fonts/MyriadPro-Bold.otf";
	private static final String REGULAR_FONT_PATH = "MaquilladorVirtualBundle/fonts/MyriadPro-Regular.otf";

	private static Typeface boldTypeface = null;
	private static Typeface regularTypeface = null;

	public static Typeface getBoldTypeface(Context context)
	{
		if(boldTypeface == null)
		{
			boldTypeface = Typeface.createFromAsset(context.getAssets(), BOLD_FONT_PATH);
		}
		return boldTypeface;
	}

	public static Typeface getRegularTypeface(Context context)
	{
		if(regularTypeface == null)
		{
			regularTypeface = Typeface.createFromAsset(context.getAssets(), REGULAR_FONT_PATH);
		}
		return regularTypeface;
	}
}
