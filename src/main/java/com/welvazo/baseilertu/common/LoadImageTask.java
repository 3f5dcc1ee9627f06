package com.welvazo.baseilertu.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image URL to a Bitmap; onPostExecute gets null when that fails. With setPath the
 * image is also saved, scaled, at that path, and with setCacheKey it is kept in the memory cache.
 */
public class LoadImageTask extends AsyncTask<String, Void, Bitmap> {
	private String path;
	private int width, height;
	private String cacheKey;

	public void setPath(String path, int width, int height) {
		this.path = path;
		this.width = width;
		this.height = height;
	}

	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		String url = params[0];
		if (url == null || url.isEmpty()) {
			return null;
		}
		Bitmap bitmap = null;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream input = connection.getInputStream();
			bitmap = BitmapFactory.decodeStream(input);
			input.close();
		} catch (Exception e) {
			Log.w("LoadImageTask", "Cannot load " + url + ": " + e.getMessage());
		}
		if (bitmap != null && path != null && !path.isEmpty()) {
			bitmap = ImageUtils.saveBitmap(bitmap, width, height, path);
		}
		if (bitmap != null && cacheKey != null) {
			CacheUtils.addBitmapToMemoryCache(cacheKey, bitmap);
		}
		return bitmap;
	}

	@Override
	public void onPostExecute(Bitmap result) {
	}
}
