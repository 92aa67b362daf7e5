/*
 * Helpers for lists of Settings effects: an inactivity test, a sort by color, a palette membership
 * check through MenuBuilder, and a case-insensitive title overlap test.
 */
package com.selverel.cyzone.maquilladorvirtual.utils;

import android.graphics.Color;

import com.selverel.cyzone.maquilladorvirtual.config.Option;
import com.selverel.cyzone.maquilladorvirtual.config.ProductType;
import com.selverel.cyzone.maquilladorvirtual.config.Settings;
import com.selverel.cyzone.maquilladorvirtual.cache.MenuBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProductUtils
{
	public static boolean isInactive(Settings effect)
	{
		// An effect counts as inactive if it is null, has maxStrength at or below zero, has a null
		// or NONE category, or is not locked.
		return (effect == null || effect.maxStrength <= 0 || effect.category == null || effect.category == ProductType.NONE || !effect.locked);
	}

	public static void sortByColor(ArrayList<Settings> effects)
	{
		if(effects == null)
		{
			return;
		}

		// Sorts in place in descending order, treating intensity as a color int. The order is by
		// R+G+B, then by red, green and blue, and alpha is ignored. For example, 0xFF0000 and
		// 0x00FF00 both sum to 255, so red's 255 against 0 puts red first. A null element compares
		// equal to everything.
		Collections.sort(effects, new Comparator()
		{
			@Override
			public int compare(Object lhs, Object rhs)
			{
				Settings left = (Settings)lhs;
				Settings right = (Settings)rhs;

				return compareColors(left, right);
			}

			public int compareColors(Settings lhs, Settings rhs)
			{
				int result = 0;

				if(lhs != null && rhs != null)
				{
					int l_r = Color.red(lhs.intensity), l_g = Color.green(lhs.intensity), l_b = Color.blue(lhs.intensity), l_all = (l_r + l_g + l_b);
					int r_r = Color.red(rhs.intensity), r_g = Color.green(rhs.intensity), r_b = Color.blue(rhs.intensity), r_all = (r_r + r_g + r_b);

					result = Integer.compare(l_all, r_all) * -1;
					if(result == 0)
					{
						result = Integer.compare(l_r, r_r) * -1;
						if(result == 0)
						{
							result = Integer.compare(l_g, r_g) * -1;
							if(result == 0)
							{
								result = Integer.compare(l_b, r_b) * -1;
							}
						}
					}
				}

				return result;
			}
		});
	}

	public static boolean isInPalette(Settings effect, int color, MenuBuilder builder)
	{
		// contains() treats an empty palette as a match, so an effect with no option counts as in
		// the palette for any color.
		return IntArrayUtils.contains(color, getPaletteColors(effect, builder));
	}

	public static int[] getPaletteColors(Settings effect, MenuBuilder builder)
	{
		int[] defaultResult = new int[0];
		// builder must not be null; an effect with no matching option gets an empty palette.
		Option option = builder.findOption(effect);
		return (option != null ? IntListUtils.toIntArray(option.values) : defaultResult);
	}

	/**
	 * Returns false as soon as any left title equals any right title, ignoring case, and true
	 * otherwise, including when either list is empty. Null entries and null titles are skipped.
	 */
	public static boolean containsAllNames(List<Settings> left, List<Settings> right)
	{
		for(Settings lEffect : left)
		{
			for(Settings rEffect : right)
			{
				if(lEffect != null && rEffect != null && lEffect.title != null && rEffect.title != null)
				{
					if(lEffect.title.equalsIgnoreCase(rEffect.title))
					{
						return false;
					}
				}
			}
		}

		return true;
	}
}
