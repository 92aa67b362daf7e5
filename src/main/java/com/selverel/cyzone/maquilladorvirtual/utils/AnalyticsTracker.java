/*
 * Sends Google Analytics screen views and events through a Tracker held by a weak reference. init
 * stores the tracker and loads a nested map of screen label, then tab number as a string, then
 * field name. Event methods look up the category, action and label for a screen and tab, then
 * append the caller's strings to them. Before init, or after the tracker has been collected, every
 * send is silently dropped, and every lookup returns an empty string.
 */
package com.selverel.cyzone.maquilladorvirtual.utils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.selverel.cyzone.maquilladorvirtual.Application;
import com.selverel.cyzone.maquilladorvirtual.R;
import com.selverel.libs.data.PlistParser;

import java.lang.ref.WeakReference;
import java.util.HashMap;

// this class hides the third party analytics library by providing a wrapper that uses a local map of event information
// the map is loaded from the raw cyzone_analytics_map resource
public class AnalyticsTracker
{
	/**
	 * Starts empty, so sends do nothing until init sets it.
	 */
	static WeakReference<Tracker> tracker = new WeakReference<>(null);
	static HashMap eventMap = new HashMap();

	public static void init(Application app)
	{
		tracker = new WeakReference<>(app.getDefaultTracker());
		// Casts the parsed plist root to a map; the resource must hold a dictionary at its top
		// level.
		eventMap = (HashMap)PlistParser.toObject(PlistParser.parseXml(app.getResources().openRawResource(R.raw.cyzone_analytics_map)));
	}

	/**
	 * Returns the stored value only if it is an instance of the default's class; a missing key, a
	 * null root or a wrong type all yield the default. The default must not be null, because its
	 * class is read.
	 */
	public static Object lookup(HashMap root, String key, Object defaultValue)
	{
		if(root != null)
		{
			Object obj = root.get(key);
			if(defaultValue.getClass().isInstance(obj))
			{
				defaultValue = obj;
			}
		}

		return defaultValue;
	}

	public static String getField(AnalyticsTracker.AnalyticsScreen scope, int tab, String name)
	{
		if(scope == null)
		{
			return "";
		}

		// Walks the map one level at a time; for example, MAIN_SCREEN with tab 2 reads
		// eventMap["MAIN SCREEN"]["2"][name]. A missing level becomes an empty map, so the result
		// is "".
		HashMap temp = (HashMap)lookup(eventMap, scope.label, new HashMap());
		temp = (HashMap)lookup(temp, Integer.toString(tab), new HashMap());
		return (String)lookup(temp, name, "");
	}

	// using Strings because that is what the underlying framework uses
	public static String getCategory(AnalyticsTracker.AnalyticsScreen scope, int tab)
	{
		return getField(scope, tab, "category");
	}

	public static String getAction(AnalyticsTracker.AnalyticsScreen scope, int tab)
	{
		return getField(scope, tab, "action");
	}

	public static String getLabel(AnalyticsTracker.AnalyticsScreen scope, int tab)
	{
		return getField(scope, tab, "label");
	}

	public static void trackLocalizedScreen(LocalizedScreen localizedScreen)
	{
		if(localizedScreen != null)
		{
			sendScreenName(localizedScreen.label);
		}
	}

	public static void sendScreenName(String inLabel)
	{
		Tracker app = tracker.get();
		if(app != null)
		{
			app.setScreenName(inLabel);
			app.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

	public static void trackScreenEvent(AnalyticsTracker.AnalyticsScreen scope, int tab)
	{
		trackLabel(scope, tab, "");
	}

	public static void trackLabel(AnalyticsTracker.AnalyticsScreen scope, int tab, String label)
	{
		// Passes empty category and action, so those two come only from the map.
		trackEvent(scope, tab, "", "", label);
	}

	public static void trackAction(AnalyticsTracker.AnalyticsScreen scope, int tab, String action, String label)
	{
		trackEvent(scope, tab, "", action, label);
	}

	private static String orEmpty(String in)
	{
		return (in != null ? in : "");
	}

	public static void trackEvent(AnalyticsTracker.AnalyticsScreen scope, int tab, String category, String action, String label)
	{
		// Appends the caller's strings to the mapped ones; for example, a mapped action "tap "
		// plus "share" sends "tap share". orEmpty keeps a null from becoming the text "null".
		sendEvent(getCategory(scope, tab) + orEmpty(category), getAction(scope, tab) + orEmpty(action), getLabel(scope, tab) + orEmpty(label));
	}

	public static void sendEvent(String category, String action, String label)
	{
		Tracker app = tracker.get();
		if(app != null)
		{
			app.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
		}
	}

	public static void sendNonInteractionEvent(String category, String action, String label)
	{
		Tracker app = tracker.get();
		if(app != null)
		{
			// Same as sendEvent, but marked non-interaction.
			app.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setNonInteraction(true).build());
		}
	}

	public enum AnalyticsScreen
	{
		// these labels are the keys of each screen in the event map
		MAIN_SCREEN("MAIN SCREEN"),
		MAIN_SCREEN_TOP_MENU("MAIN SCREEN - TOP MENU"),
		MAIN_SCREEN_BOTTOM_MENU("MAIN SCREEN - BOTTOM MENU"),
		FINAL_MAKEUP_SCREEN_BOTTOM_MENU("FINAL MAKEUP SCREEN - BOTTOM MENU"),
		WHAT_IM_WEARING_SCREEN_OPTIONS("WHAT I'M WEARING SCREEN - OPTIONS"),
		HOME_SCREEN_BOTTOM_MENU("HOME SCREEN - BOTTOM MENU");

		public final String label;

		AnalyticsScreen(String name)
		{
			label = name;
		}
	}

	public enum LocalizedScreen
	{
		// these labels are the translated screen names sent to the tracker
		HOME_SCREEN("PANTALLA INICIAL"),
		MAIN_SCREEN("PANTALLA PRINCIPAL"),
		WHAT_IM_WARING_SCREEN("PANTALLA QUE ESTOY USANDO"),
		FINAL_MAKEUP_SCREEN("PANTALLA CAPTURA");

		public final String label;

		LocalizedScreen(String name)
		{
			label = name;
		}
	}
}
