/*
 * Converts an Integer list to a primitive array and drops null entries; for example, [1, null, 3]
 * becomes [1, 3], and a null list gives an empty array.
 */
package com.selverel.cyzone.maquilladorvirtual.utils;

import java.util.ArrayList;

public class IntListUtils
{
	public static int[] toIntArray(ArrayList<Integer> list)
	{
		int[] result = new int[0];
		if(list == null)
		{
			return result;
		}

		// Counts the non-null entries first, so the result array is sized exactly before the copy.
		Integer[] objectArray = list.toArray(new Integer[0]);

		// count the non-null entries
		int counter = 0;
		for(Integer i : objectArray)
		{
			if(i != null)
			{
				counter++;
			}
		}

		// copy contents to primitive array, skipping nulls
		result = new int[counter];
		counter = 0;
		for(Integer i : objectArray)
		{
			if(i != null)
			{
				result[counter] = i.intValue();
				counter++;
			}
		}

		return result;
	}
}
