/*
 * Robolectric tests that drive the app's custom widgets and its image loader inside a freshly
 * set-up Activity. The scroll and list tests size the view to 480 by 800 pixels, attach top and
 * bottom listeners that append to one shared list, then scroll and check which reports arrive and
 * in what order. The bounded layout test inflates a chat row and checks its width cap, converted
 * from dp to pixels. The image test walks the loader's three sources in turn: the memory cache, a
 * saved file and a download through the Backend helper.
 */
package com.welvazo.baseilertu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvazo.baseilertu.common.CacheUtils;
import com.welvazo.baseilertu.common.ImageLoader;
import com.welvazo.baseilertu.common.ImageUtils;
import com.welvazo.baseilertu.widget.AutoLoadingListView;
import com.welvazo.baseilertu.widget.AutoLoadingScrollView;
import com.welvazo.baseilertu.widget.BoundedLinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	@Test
	public void theScrollViewReportsItsTopAndBottom() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AutoLoadingScrollView scroll = new AutoLoadingScrollView(activity);
		View content = new View(activity);
		content.setMinimumHeight(3000);
		scroll.addView(content);
		activity.setContentView(scroll, new ViewGroup.LayoutParams(480, 800));
		// Measuring and laying out by hand gives the scroll view its 800-pixel height, so its
		// 3000-pixel content has a scroll range to move through.
		scroll.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		scroll.layout(0, 0, 480, 800);
		List<String> reached = new ArrayList<>();
		scroll.setOnTopReachedListener((view, l, t, oldl, oldt) -> reached.add("top"));
		scroll.setOnBottomReachedListener((view, l, t, oldl, oldt) -> reached.add("bottom"));

		// The furthest scroll is 3000 minus 800, which is 2200. So 1000 reports nothing, 2200
		// reports the bottom and 0 reports the top, giving exactly "bottom" then "top".
		scroll.scrollTo(0, 1000);
		scroll.scrollTo(0, 2200);
		scroll.scrollTo(0, 0);
		assertEquals(List.of("bottom", "top"), reached);
	}

	@Test
	public void theListViewReportsItsTopAndBottom() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AutoLoadingListView list = new AutoLoadingListView(activity);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < 40; i++) {
			rows.add("row " + i);
		}
		// Forty rows give the list more content than its 800-pixel height, so there is a middle
		// where neither edge is reached.
		list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		List<String> reached = new ArrayList<>();
		list.setOnTopReachedListener((view, l, t, oldl, oldt) -> reached.add("top"));
		list.setOnBottomReachedListener((view, l, t, oldl, oldt) -> reached.add("bottom"));

		// a list scrolls its rows: the middle reports nothing, then the end, then the top
		list.scrollListBy(300);
		assertEquals(List.of(), reached);
		for (int i = 0; i < 40; i++) {
			// Forty steps of 200 pixels are meant to push past the last row. Several reports may
			// arrive on the way, so only the last one is checked.
			list.scrollListBy(200);
		}
		assertEquals("bottom", reached.get(reached.size() - 1));
		reached.clear();
		for (int i = 0; i < 40; i++) {
			list.scrollListBy(-200);
		}
		assertEquals("top", reached.get(reached.size() - 1));
		// Coming back up must not report the bottom again.
		assertFalse(reached.contains("bottom"));
		// With the top listener gone, a small move at the top reports nothing. The bottom listener
		// is still attached but is not reached.
		list.removeOnTopReachedListener();
		reached.clear();
		list.scrollListBy(5);
		list.scrollListBy(-5);
		assertEquals(List.of(), reached);
	}

	@Test
	public void theBoundedLayoutCapsItsSizeFromItsAttributes() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout row = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.chat_on_the_right, null);
		BoundedLinearLayout bubble = (BoundedLinearLayout) row.findViewById(R.id.chat_message);
		TextView text = new TextView(activity);
		// A new char array holds 400 NUL characters, and each is replaced by 'x', so the text
		// wants to be far wider than the cap.
		text.setText(new String(new char[400]).replace('\0', 'x'));
		bubble.addView(text);
		// AT_MOST 2000 leaves plenty of room, so the width must come from the layout's own bound.
		// That bound is 240 dp times the density, rounded, so 360 pixels at density 1.5.
		bubble.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
		float density = activity.getResources().getDisplayMetrics().density;
		assertEquals(Math.round(240 * density), bubble.getMeasuredWidth());

		// with no bound attributes there is no bound
		BoundedLinearLayout plain = new BoundedLinearLayout(activity, null);
		TextView word = new TextView(activity);
		word.setText("hello");
		plain.addView(word);
		plain.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
		assertTrue(plain.getMeasuredWidth() > 0 && plain.getMeasuredHeight() > 0);
	}

	@Test
	public void imagesComeFromTheCacheThenTheFileThenTheDownload() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ImageLoader loader = new ImageLoader(activity, R.drawable.default_user);
		ImageView view = new ImageView(activity);
		Bitmap cached = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		// The loader should take this entry from the cache, so the check is for the very same
		// bitmap object, not a copy.
		CacheUtils.addBitmapToMemoryCache("u_1", cached);
		loader.displayImage(view, "u_1", null, "http://api.example/images/none.png", 128, 128);
		assertSame(cached, ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap());

		File path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "2.png");
		// The 300 by 300 bitmap is saved at 128 by 128. With an empty URL, the file is the only
		// source, and the cached result is 128 wide.
		ImageUtils.saveBitmap(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888), 128, 128, path.getPath());
		loader.displayImage(view, "u_2", path.getPath(), "", 128, 128);
		assertEquals(128, CacheUtils.getBitmapFromMemCache("u_2").getWidth());

		String email = Backend.newEmail();
		// Signs up a new user with a PNG and takes the sourceImageUrl value out of the XML reply
		// with the regex.
		String image = Backend.call("ilertu.user-sign-up", "", "", "<user><authen><username>" + email
				+ "</username><password>pw</password></authen><image><imageSource>" + android.util.Base64.encodeToString(
				pngBytes(), android.util.Base64.DEFAULT) + "</imageSource></image></user>")
				.replaceAll(".*<sourceImageUrl>([^<]*)<.*", "$1");
		File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "3.png");
		// No file exists at this path yet, so the loader must download, scale to 64 and then both
		// cache and save the image.
		loader.displayImage(view, "u_3", saved.getPath(), image, 64, 64);
		// The download finishes later, so the test waits until the cache holds "u_3".
		Backend.waitFor(() -> CacheUtils.getBitmapFromMemCache("u_3") != null);
		assertEquals(64, CacheUtils.getBitmapFromMemCache("u_3").getWidth());
		assertEquals(true, saved.isFile());
	}

	/**
	 * Encodes a blank 200 by 100 bitmap as PNG at quality 100, to use as the sign-up image.
	 */
	private static byte[] pngBytes() {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
