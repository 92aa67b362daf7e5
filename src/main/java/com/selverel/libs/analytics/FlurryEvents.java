package com.selverel.libs.analytics;

import java.util.HashMap;
import java.util.Map;

public class FlurryEvents {

	/**
	 * Logs the event
	 *
	 * @param eventName event name
	 * @param params String key, String value, String key, etc.
	 */
	public static void logEvent(String eventName, String... params) {
		// Params are read as key/value pairs. An odd count throws ArrayIndexOutOfBoundsException,
		// a null key or value throws NullPointerException, and a repeated key keeps its last
		// value.
		Map<String,String> eventParams = new HashMap<String,String>();
		for (int i=0; i<params.length; i+=2) {
			if (params[i] == null) {
				throw new NullPointerException();
			}
			if (params[i+1] == null) {
				throw new NullPointerException();
			}
			eventParams.put(params[i], params[i+1]);
		}
		
		// With no params, the call without a map is used.
		if (eventParams.size() > 0) {
			com.flurry.android.FlurryAgent.logEvent(eventName, eventParams);			
		} else {
			com.flurry.android.FlurryAgent.logEvent(eventName);
		}
	}

}
