/*
 * Reports activity lifecycle to Flurry analytics. An instance registers with a SignalManager, but
 * only in non-debug builds. Its onSignal reacts to "onStart" and "onStop" signals from an Activity
 * by starting or ending a Flurry session. On the first "onStart" recorded in the "flurry"
 * SharedPreferences, it also logs a single device-info event. The static initialize must run
 * before startSession, which throws otherwise. The static apiKey and initialized fields are shared
 * by every instance.
 */
package com.selverel.libs.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.selverel.libs.bitmap.DeviceSuffix;
import com.selverel.libs.signal.SignalActivity;
import com.selverel.libs.signal.SignalManager;
import com.selverel.utils.AppKeys;
import com.selverel.utils.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

public class FlurryTracker implements SignalManager.SignalListener {

	public static final String TAG = FlurryTracker.class.getSimpleName();

	/**
	 * The preferences file and key hold whether the device-info event was already sent, so it is
	 * logged once per preferences store and not on every start.
	 */
	private final String prefsName = "flurry";
	private final String didTrackingKey = "did_tracking";
	
	/**
	 * Cached from AppKeys by initialize; while it is null, startSession and endSession make no
	 * Flurry calls.
	 */
	private static String apiKey = null; 
	
	/**
	 * Package-private; initialize sets it on its first call even when no key is found or the build
	 * is a debug build.
	 */
	static boolean initialized = false;
	
	/**
	 * In debug builds the listener is never added, so onSignal receives nothing.
	 */
	public FlurryTracker(SignalManager signaler) {
		if (AppKeys.isDebugBuild() == false) {
			signaler.addListenerToAll(this);
		}
	}

	/**
	 * Initializes the Flurry API. <br>
	 * Needs to be called before any Flurry call is made.
	 */
	@Deprecated
	public static void initialize() {
		// Only the first call does any work, and later calls return at once.
		if (!initialized) {
			initialized = true;
			if (AppKeys.isDebugBuild() == false) {

				// The key is read from AppKeys only when none is cached yet.
				if (apiKey == null) {
					apiKey = AppKeys.getInstance().flurryKey;
				}
				if (apiKey != null) {
					// Flurry init needs the application object, so a missing one fails here with a
					// clear message.
					if (AppKeys.getApplication() == null) {
						throw new NullPointerException(
								"You must setup AppKeys with a valid application before initializing flurry");
					}
					com.flurry.android.FlurryAgent.init(AppKeys.getApplication(),
							apiKey);
					initialized = true;
				}
			}
		}
	}

	/**
	 * Stores the key in AppKeys and then initializes; the key is only read if initialize has not
	 * run before.
	 */
	public static void setApiKey(String key) {
		AppKeys.getInstance().flurryKey = key;
		initialize();
	}
	

	/**
	 * Starts a Flurry session. <br>
	 * <span style="color:FF6600">Only runs below API level 14.</span>
	 *
	 * @param context
	 */
	public static void startSession(Context context) {
		// Enforces call order: initialize must come before any session starts.
		if (initialized == false) {
			throw new RuntimeException("You must call Flurry.init() in Application.onCreate after appkeys has been setup");
		}
		
		if (AppKeys.isDebugBuild() == false) {
			// Sessions are started by hand only below API level 14; on newer devices this does
			// nothing.
			if (DeviceInfo.getSdkVersion() < 14 && apiKey != null) {
				com.flurry.android.FlurryAgent.onStartSession(context);
			}
		}
		
	}

	/**
	 * Ends a Flurry session. <br>
	 * <span style="color:FF6600">Only runs below API level 14.</span>
	 *
	 * @param context
	 */
	public static void endSession(Context context) {
		// Unlike startSession there is no initialized check; a null apiKey alone skips the call.
		if (DeviceInfo.getSdkVersion() < 14 && apiKey != null) {
			com.flurry.android.FlurryAgent.onEndSession(context);
		}
	}
	
	
	public FlurryTracker(SignalActivity activity) {
		this(activity.getSignalManager());
	}

	@Override
	public void onSignal(Object signaler, Comparable<?> signal, Object[] parameters) {
		if (AppKeys.isDebugBuild() == false) {
			// A signaler that is not an Activity throws, because sessions and preferences need an
			// Activity context.
			if (!(signaler instanceof Activity)) {
				throw new RuntimeException("Signaler must be activity for flurry");
			}
			Activity signalActivity = (Activity)signaler;
			// Signals are compared as strings; any other signal is ignored.
			if (signal.equals("onStart")) {
				
				startSession(signalActivity);
				
				SharedPreferences prefs = signalActivity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
				boolean didTracking = prefs.getBoolean(didTrackingKey, false);
				// The flag is written with commit, a synchronous write, only after the event is
				// logged.
				if (didTracking == false) {
					logBasicInfo();
					//then set that we did this
					prefs.edit().putBoolean(didTrackingKey, true).commit();
				}
			} else if (signal.equals("onStop")) {
				endSession(signalActivity);				
			}
		}
	}

	/**
	 * Sends one event whose values are all strings; for example, a 12.7 cm diagonal gives
	 * screenSizeRound_cm "13", screenSize_inches "5.0" and screenSizeRound_inches "5".
	 */
	private void logBasicInfo() {
		Map<String,String> eventParams = new HashMap<String,String>();
		eventParams.put("memoryClass",""+DeviceInfo.getMemoryClassMb());
		eventParams.put("cpu", DeviceSuffix.getCpuType());
		eventParams.put("installer", AppKeys.getInstallerPackageName2());
		eventParams.put("screenSizeRound_cm", ""+Math.round(DeviceInfo.getScreenDiagonalCm()));
		eventParams.put("screenSize_cm", ""+DeviceInfo.getScreenDiagonalCm());		
		eventParams.put("screenSizeRound_inches", ""+Math.round(DeviceInfo.getScreenDiagonalCm()/2.54));
		eventParams.put("screenSize_inches", ""+DeviceInfo.getScreenDiagonalCm()/2.54);
		eventParams.put("internetConnected", ""+DeviceInfo.isNetworkConnectedNow());

		com.flurry.android.FlurryAgent.logEvent("onStart_once_basic_info", eventParams);
	}
	
	/**
	 * Sets the current app user id
	 *
	 * @param id
	 */
	public static void setUserId(String id) {
		// Forwards the id only after initialize; otherwise it logs an error and drops the id.
		if (initialized) {
			com.flurry.android.FlurryAgent.setUserId(id);
		} else {
			Log.e(TAG,"Setting user id before init flurry");
		}
	}
}
