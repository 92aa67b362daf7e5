/*
 * Encodes and decodes raw bytes as Base64 with Android's NO_WRAP flag, so the encoded output has
 * no line breaks.
 */
package com.selverel.libs.bitmap;

import android.util.Base64;

/**
 * Base64 of raw bytes, as the ALPHA_8 mask files store their pixels.
 */
public class Base64Codec {

	public static byte[] encode(byte[] bytes) {
		return Base64.encode(bytes, Base64.NO_WRAP);
	}

	public static byte[] decode(byte[] bytes) {
		return Base64.decode(bytes, Base64.NO_WRAP);
	}
}
