package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Flurry's analytics agent, which no registry serves: it sends nothing anywhere and
 * logs each call it is given (tag "FlurryAgent").
 */
public final class FlurryAgent {

	static final String TAG = "FlurryAgent";

	public static void init(Context context, String apiKey) {
		Log.i(TAG, "init");
	}

	public static void onStartSession(Context context) {
		Log.i(TAG, "session started");
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "session ended");
	}

	public static void logEvent(String eventId) {
		Log.i(TAG, eventId);
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, eventId + " " + parameters);
	}

	public static void setUserId(String userId) {
		Log.i(TAG, "user " + userId);
	}
}
