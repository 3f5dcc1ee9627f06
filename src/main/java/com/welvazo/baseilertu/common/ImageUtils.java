package com.welvazo.baseilertu.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;

import com.welvazo.baseilertu.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtils {
	/**
	 * Request codes that the screens handle in onActivityResult.
	 */
	public static final int PICK_FROM_CAMERA = 77, PICK_FROM_GALLERY = 78, CROP_FROM_CAMERA = 79;

	/**
	 * A new file in external storage for the camera, the gallery copy and the crop to share.
	 */
	public static File getTempFile() {
		File folder = Environment.getExternalStorageDirectory();
		folder.mkdirs();
		return new File(folder, "tmp_" + System.currentTimeMillis() + ".png");
	}

	/**
	 * Asks for a photo from the camera (written to uri) or from the gallery.
	 */
	public static void showImageOptions(final Activity activity, AlertDialog alert, final Uri uri) {
		String[] options = { activity.getString(R.string.camera), activity.getString(R.string.gallery) };
		new AlertDialog.Builder(activity).setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which == 0) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					activity.startActivityForResult(intent, PICK_FROM_CAMERA);
				} else {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					activity.startActivityForResult(intent, PICK_FROM_GALLERY);
				}
			}
		}).show();
	}

	/**
	 * Asks for a square crop of the file, written back to the same file.
	 */
	public static void cropImage(Activity activity, File file) {
		Uri uri = Uri.fromFile(file);
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		activity.startActivityForResult(intent, CROP_FROM_CAMERA);
	}

	public static void copyStream(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[8192];
		int length;
		while ((length = input.read(buffer)) > 0) {
			output.write(buffer, 0, length);
		}
	}

	/**
	 * Scales the bitmap down to fit maxWidth x maxHeight, keeping its shape.
	 */
	public static Bitmap resizeImage(Bitmap bitmap, int maxWidth, int maxHeight) {
		if (bitmap == null) {
			return null;
		}
		float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
		if (scale >= 1f) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}

	public static Drawable getRoundedBitmap(Context context, Bitmap bitmap) {
		RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
		drawable.setCircular(true);
		return drawable;
	}

	/**
	 * Scales the bitmap to width x height and saves it as PNG at path.
	 */
	public static Bitmap saveBitmap(Bitmap bitmap, int width, int height, String path) {
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		try {
			File file = new File(path);
			file.getParentFile().mkdirs();
			FileOutputStream output = new FileOutputStream(file);
			scaled.compress(Bitmap.CompressFormat.PNG, 100, output);
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return scaled;
	}

	/**
	 * The bitmap cached under the key, or else the one saved at path (then cached), or null.
	 */
	public static Bitmap getBitmap(String cacheKey, String path) {
		Bitmap bitmap = CacheUtils.getBitmapFromMemCache(cacheKey);
		if (bitmap == null && path != null && new File(path).isFile()) {
			bitmap = BitmapFactory.decodeFile(path);
			CacheUtils.addBitmapToMemoryCache(cacheKey, bitmap);
		}
		return bitmap;
	}

	/**
	 * The avatar drawn into the round head of a map marker frame.
	 */
	public static Bitmap getMarker(Bitmap frame, Bitmap avatar) {
		Bitmap marker = frame.copy(Bitmap.Config.ARGB_8888, true);
		int inset = frame.getWidth() / 8;
		Canvas canvas = new Canvas(marker);
		canvas.drawBitmap(avatar, null, new Rect(inset, inset, frame.getWidth() - inset, frame.getWidth() - inset), null);
		return marker;
	}
}
