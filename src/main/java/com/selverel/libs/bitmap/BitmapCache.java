/*
 * Process-wide LRU cache from a path string to a decoded Bitmap, created lazily by getInstance.
 * sizeOf charges each bitmap its byte count, so eviction goes by memory; for example, a 256 x 256
 * ARGB_8888 bitmap counts 262144 bytes against the budget.
 */
package com.selverel.libs.bitmap;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The shared in-memory cache of decoded bitmaps by path, bounded to an eighth of the heap; the
 * least recently used bitmaps leave first.
 */
public class BitmapCache {

	static BitmapCache instance;

	final LruCache<String, Bitmap> cache;

	BitmapCache(int maxBytes) {
		cache = new LruCache<String, Bitmap>(maxBytes) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	public static synchronized BitmapCache getInstance() {
		if (instance == null)
			instance = new BitmapCache((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8));

		return instance;
	}

	public Bitmap get(String path) {
		return cache.get(path);
	}

	public void put(String path, Bitmap bitmap) {
		cache.put(path, bitmap);
	}
}
