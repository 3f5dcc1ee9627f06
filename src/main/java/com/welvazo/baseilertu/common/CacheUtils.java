package com.welvazo.baseilertu.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

/**
 * Bitmaps kept in memory by key, e.g. "u_42" for user 42's picture.
 */
public class CacheUtils {

	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return Math.max(1, bitmap.getByteCount() / 1024);
		}
	};

	public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			memoryCache.put(key, bitmap);
		}
	}

	public static Bitmap getBitmapFromMemCache(String key) {
		return key == null ? null : memoryCache.get(key);
	}

	/**
	 * The cached bitmap, or else the resource, which is then cached under the key.
	 */
	public static Bitmap getBitmapFromMemCache(String key, Context context, int resId) {
		Bitmap bitmap = getBitmapFromMemCache(key);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
			addBitmapToMemoryCache(key, bitmap);
		}
		return bitmap;
	}

	public static void removeBitmapFromMemCache(String key) {
		memoryCache.remove(key);
	}
}
