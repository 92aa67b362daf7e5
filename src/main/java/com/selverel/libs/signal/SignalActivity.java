/*
 * Each lifecycle override first lets Activity do its work, then sends the step's name through
 * signalManager. A component holding the activity can register with getSignalManager to follow its
 * lifecycle.
 */
package com.selverel.libs.signal;

import android.app.Activity;
import android.content.Intent;

/**
 * An activity that sends its lifecycle through its SignalManager, with itself as the sender:
 * "onStart", "onResume", "onPause", "onStop", "onDestroy", and "onActivityResult" with the
 * arguments {Integer requestCode, Integer resultCode, Intent data}.
 */
public class SignalActivity extends Activity {

	/**
	 * Each activity has one manager; it is created with the activity and lives as long as it does.
	 */
	final SignalManager signalManager = new SignalManager();

	public SignalManager getSignalManager() {
		return signalManager;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Sent after super, so listeners see the activity already through that step.
		signalManager.send(this, "onStart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		signalManager.send(this, "onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		signalManager.send(this, "onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		signalManager.send(this, "onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		signalManager.send(this, "onDestroy");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The two ints are boxed to Integer; SignalManager.toInt turns them back.
		signalManager.send(this, "onActivityResult", requestCode, resultCode, data);
	}
}
