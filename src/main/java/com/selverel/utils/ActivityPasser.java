/*
 * Keeps a process-wide static map for handing values between activities. The map is created lazily
 * on first get or put, and clear replaces it with an empty one; the typed getters cast whatever
 * object is stored.
 */
package com.selverel.utils;

import android.util.Log;

import java.util.HashMap;

public class ActivityPasser
{

	private static final String TAG = "ActivityPasser";

	public static HashMap<String, Object> variables = null;

	public static Object get(String key) 
	{
		// Reading before any put creates the map, so get on a fresh passer returns null.
		if (variables == null)
			clear();
		return variables.get(key);
	}

	public static void put(String key, Object value) 
	{
		if (variables == null)
			clear();
		variables.put(key, value);
		Log.d(TAG, "activitypasser var-set");
	}

	public static void putObject(String key, Object obj) 
	{
		put(key, obj);
	}

	public static void clear()
	{
		variables = new HashMap<String, Object>();
		Log.d(TAG, "activitypasser cleared");
	}

	public static void putString(String key, String value) 
	{
		putObject(key, value);
	}

	public static String getString(String key) 
	{
		return (String) get(key);
	}

	public static void putInt(String key, int val) {
		putObject(key, new Integer(val));
	}

	public static int getInt(String key, int defVal) {
		// A non-Integer value makes this cast throw ClassCastException; only an absent or null
		// value yields defVal.
		Integer val = (Integer)get(key);
		if (val != null)
			return val.intValue();
		return defVal;
	}

	public static void putBoolean(String key, boolean val) {
		putObject(key, new Boolean(val));
	}

	public static boolean getBoolean(String key, boolean defVal) {
		Boolean val = (Boolean)get(key);
		if (val != null)
			return val.booleanValue();
		return defVal;
	}

}
