/*
 * Linear membership test on an int array, where a null or empty array counts as containing every
 * value.
 */
package com.selverel.cyzone.maquilladorvirtual.utils;

public class IntArrayUtils
{
	public static boolean contains(int targetValue, int[] inArray)
	{
		final boolean caseIfEmpty = true;
		if(inArray != null && inArray.length > 0)
		{
			for(int i : inArray)
			{
				if(targetValue == i)
				{
					return true;
				}
			}

			return false;
		}

		return caseIfEmpty;
	}
}
