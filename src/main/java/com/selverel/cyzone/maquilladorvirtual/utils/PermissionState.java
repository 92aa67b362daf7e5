package com.selverel.cyzone.maquilladorvirtual.utils;

import android.util.Log;

import com.selverel.libs.bitmap.ThreadUtils;
import com.selverel.utils.DialogUtils;

public class PermissionState
{
	private static final String TAG = "MaquilladorVirtual";

	public static void log(final String message)
	{
		Log.d(TAG, message);
	}

	/**
	 * Callable from any thread: the toast is shown on the UI thread.
	 */
	public static void showToast(final int messageRes)
	{
		ThreadUtils.runOnUiThreadSafely(new Runnable()
		{
			@Override
			public void run()
			{
				DialogUtils.showToastRes(messageRes);
			}
		});
	}
}
