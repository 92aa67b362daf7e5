/*
 * An Activity base that forwards its create and stop events to registered listeners, in the order
 * they were added.
 */
package com.selverel.utils;

import android.app.Activity;
import android.os.Bundle;

import java.util.LinkedList;

/**
 * an activity that allows LifecycleListeners to be notified when our
 * activity moves through the lifecycle
 *
 */
public class ActivityRunChain extends Activity {
	public interface LifecycleListener {
		void onChainCreate(Activity activity);
		void onChainStop(Activity activity);
	}

	LinkedList<LifecycleListener> lifecycleListeners = new LinkedList<LifecycleListener>();

	public void addLifecycleListener(LifecycleListener listener) {
		lifecycleListeners.add(listener);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Only listeners added before onCreate runs receive onChainCreate, and they see the
		// activity after super.onCreate.
		for (LifecycleListener listener : lifecycleListeners)
			listener.onChainCreate(this);
	}
	
	@Override
	public void onStop() {
		// Listeners run before super.onStop, while the activity is not yet marked stopped.
		for (LifecycleListener listener : lifecycleListeners)
			listener.onChainStop(this);
		
		super.onStop();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
}
