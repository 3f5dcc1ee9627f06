package com.welvazo.baseilertu.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Shows an image in a view: from the memory cache, else from its file, else downloaded. The
 * default image shows until then.
 */
public class ImageLoader {
	private Context context;
	private int defaultResId;

	public ImageLoader(Context context, int defaultResId) {
		this.context = context;
		this.defaultResId = defaultResId;
	}

	public void displayImage(ImageView view, String url) {
		displayImage(view, url, null, url, 0, 0);
	}

	public void displayImage(final ImageView view, String cacheKey, String path, final String url, int width, int height) {
		view.setTag(url);
		Bitmap bitmap = ImageUtils.getBitmap(cacheKey, path);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
			return;
		}
		view.setImageResource(defaultResId);
		if (url == null || url.isEmpty() || !Utils.checkConnection(context)) {
			return;
		}
		LoadImageTask task = new LoadImageTask() {
			@Override
			public void onPostExecute(Bitmap result) {
				// The row may show another item by now.
				if (result != null && url.equals(view.getTag())) {
					view.setImageBitmap(result);
				}
			}
		};
		if (path != null && !path.isEmpty()) {
			task.setPath(path, width, height);
		}
		task.setCacheKey(cacheKey);
		task.execute(url);
	}
}
