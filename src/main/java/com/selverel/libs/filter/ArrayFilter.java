/*
 * Keeps the elements of an array for which accept returns true; the base accept keeps every
 * element, and subclasses override it to choose. filter calls accept twice for each element, once
 * to count and once to copy, so accept must give the same answer both times or the copy loop can
 * overrun or underfill the array.
 */
package com.selverel.libs.filter;

import java.lang.reflect.Array;
import java.util.Locale;

public class ArrayFilter<T> {
	public boolean accept(T o) {
		return true;
	}
	public T[] filter(T[] array) {
        T[] resized;
        int count = 0;
        for (int i = 0; i < array.length; i++) {
            if (accept(array[i])) {
                count++;
            }
        }
        // When nothing passes, including for an empty input, the result is null rather than an
        // empty array.
        if (count == 0) {
            resized = null;
        } else {
            // The result has the input's runtime component type, so a String[] yields a String[].
            resized = (T[])Array.newInstance(array.getClass().getComponentType(), count);
            int at = 0;
            for (int i = 0; i < array.length; i++) {
                if (accept(array[i])) {
                    resized[at] = array[i];
                    at++;
                }
            }
        }
        return resized;
	}
	
	public static ArrayFilter<String> pngFilter() {
		return new ArrayFilter<String>() {
			@Override
			public boolean accept(String o) {
				// Locale.US keeps the lower-casing independent of the device locale, so "A.PNG"
				// matches. Elements must be non-null.
				return o.toLowerCase(Locale.US).endsWith(".png");
			}
		};
	}
	
	public static <K> K[] filterNonNull(K[] array) {
		return new ArrayFilter<K>() {
			@Override public boolean accept(K o) {
				return (o != null);
			}
		}.filter(array);
	}
}
