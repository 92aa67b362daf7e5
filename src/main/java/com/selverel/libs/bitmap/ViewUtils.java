/*
 * Static helpers that remove a view from its parent ViewGroup, set its layout size to wrap
 * content, and attach named values to a view. The values live in a WeakHashMap keyed by view, so
 * an entry disappears once the view itself is no longer reachable; access is synchronized on the
 * class because the map is shared.
 */
package com.selverel.libs.bitmap;

import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Small view helpers: taking a view out of its parent, wrap-content sizing, and named values
 * kept for a view as long as the view lives.
 */
public class ViewUtils {

	static final Map<View, Map<String, Object>> viewValues = new WeakHashMap<View, Map<String, Object>>();

	public static void detachFromParent(View view) {
		// A parent that is not a ViewGroup, or no parent at all, makes this a no-op.
		if (view != null && view.getParent() instanceof ViewGroup)
			((ViewGroup) view.getParent()).removeView(view);
	}

	public static void wrapContentSize(View view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// Without params, new plain ones are made; otherwise the existing ones are edited, which
		// keeps subclass fields such as margins, and set again so the change takes effect.
		if (params == null) {
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		} else {
			params.width = params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			view.setLayoutParams(params);
		}
	}

	public static synchronized Object getViewValue(View view, String key) {
		Map<String, Object> values = viewValues.get(view);
		return values == null ? null : values.get(key);
	}

	public static synchronized void setViewValue(View view, String key, Object value) {
		Map<String, Object> values = viewValues.get(view);
		// The inner map is created on the first value set for a view.
		if (values == null)
			viewValues.put(view, values = new HashMap<String, Object>());
		values.put(key, value);
	}
}
