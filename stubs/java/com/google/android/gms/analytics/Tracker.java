package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics' tracker (play-services-analytics can't be had here: its
 * play-services-analytics-impl AAR is not served). It sends nothing anywhere: each hit, with the
 * screen name set at the time, is logged (tag "Tracker") and kept in {@link #hits}.
 */
public class Tracker {

	static final String TAG = "Tracker";

	/** Every hit sent, oldest first. */
	public final List<Map<String, String>> hits = new ArrayList<>();

	private String screenName;

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<>(params);
		// Merges only the screen name; the real tracker merges every value set on it.
		if (screenName != null) {
			hit.put("&cd", screenName);
		}
		hits.add(hit);
		Log.i(TAG, hit.toString());
	}
}
