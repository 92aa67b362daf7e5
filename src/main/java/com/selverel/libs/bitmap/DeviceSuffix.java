/*
 * Reports the device's preferred ABI, the first entry of Build.SUPPORTED_ABIS, and falls back to
 * the os.arch property when that list is empty; getSuffix returns the same string.
 */
package com.selverel.libs.bitmap;

import android.os.Build;

/**
 * The device's CPU type, and the suffix that names a native library built for it.
 */
public class DeviceSuffix {

	public static String getCpuType() {
		return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : System.getProperty("os.arch");
	}

	/**
	 * The library "name-" plus this suffix, e.g. "name-arm64-v8a", is tried before "name".
	 */
	public static String getSuffix() {
		return getCpuType();
	}
}
