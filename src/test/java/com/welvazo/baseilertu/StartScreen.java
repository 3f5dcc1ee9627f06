package com.welvazo.baseilertu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Opens the manifest's launcher activity and plays the phone's part while it prints each screen:
 * screens go on a back stack (the one below is paused and stopped; a finished one hands its result
 * to the screen that started it for one, which is then restarted and resumed; CLEAR_TOP and
 * SINGLE_TOP as on a phone), the services that the app starts run, GCM hands the app the pushes
 * that wait at the backend replacement for this phone's registration id, and the notifications
 * that the app posts are printed. -Dactions="type:signin_txtUsername=ann@x.example;tap:Sign In;..."
 * plays a user's steps: type:ID=TEXT, enter:ID (the Enter key), click:ID, tap:TEXT (a button, row,
 * tab or dialog item showing that text), pick:ID=TEXT (a spinner's item), tab:N, back,
 * where:LAT,LNG (the phone's location fix), photo:FILE (the camera or gallery that the app asked
 * for answers with that picture, then the crop), notification (taps the latest notification).
 * The last screen is saved as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
	private static final String CROP = "com.android.camera.action.CROP";

	/** A screen on the back stack, the screen that started it for a result, and results waiting for it. */
	private static final class Screen {
		final ActivityController<? extends Activity> controller;
		final Screen caller;
		final Intent request;
		final List<Object[]> results = new ArrayList<>();
		boolean resumed = true;
		boolean stopped;

		Screen(ActivityController<? extends Activity> controller, Screen caller, Intent request) {
			this.controller = controller;
			this.caller = caller;
			this.request = request;
		}

		Activity activity() {
			return controller.get();
		}
	}

	/**
	 * The phone's media store, as far as the platform uses it: given a camera a file Uri, the
	 * platform has the file scanned, and the scan names the file itself.
	 */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private final List<Screen> stack = new ArrayList<>();
	/** Other apps' screens that the app opened for a result (camera, gallery, crop): [caller, intent]. */
	private final List<Object[]> asked = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final Set<Notification> notified = Collections.newSetFromMap(new IdentityHashMap<>());
	private Notification latest;
	private Application app;
	/** The started-activity list is the phone's; a shadow of any activity reads it. */
	private ShadowActivity phone;
	private int startId;

	@Test
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// GCM holds the permission that PushService's receiver asks of its sender.
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
		Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
		startServices();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
		start(new Intent().setClassName(info.activityInfo.packageName, info.activityInfo.name), -1);
		settle();
		show();
		String actions = System.getProperty("actions", "");
		for (String action : actions.split(";")) {
			if (action.trim().isEmpty()) {
				continue;
			}
			System.out.println("\n> " + action.trim());
			play(action.trim());
			show();
		}
		save();
	}

	private Screen top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/** Starts what the intent names, from the screen in front, as the phone does. */
	private void start(Intent intent, int requestCode) throws Exception {
		Screen caller = top();
		if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
			System.out.println("(asks the phone for: " + intent + ")");
			if (requestCode >= 0 && caller != null) {
				// another app comes to the front until it answers
				asked.add(new Object[] {caller, intent});
				stop(caller);
			}
			return;
		}
		ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
		boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
				|| info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
		Screen existing = null;
		for (Screen screen : stack) {
			if (screen.activity().getClass().getName().equals(info.name) && !screen.activity().isFinishing()) {
				existing = screen;
			}
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && existing != null) {
			for (int i = stack.indexOf(existing) + 1; i < stack.size(); i++) {
				stack.get(i).activity().finish();
			}
			if (!singleTop) {
				existing.activity().finish();
			}
			closeFinished(false);
		} else if (!singleTop || existing != caller) {
			existing = null;
		}
		if (existing != null && !existing.activity().isFinishing()) {
			// the screen on top takes the intent: paused or restarted, onNewIntent, then resumed
			pause(existing);
			if (existing.stopped) {
				existing.controller.restart();
				existing.stopped = false;
			}
			existing.controller.newIntent(intent);
			front();
			return;
		}
		Screen below = top();
		if (below != null) {
			pause(below);
		}
		Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
		Screen screen = new Screen(Robolectric.buildActivity(type, intent), requestCode >= 0 ? caller : null, intent);
		stack.add(screen);
		phone = shadowOf(screen.activity());
		screen.controller.setup().postResume();
		if (below != null) {
			stop(below);
		}
	}

	private void pause(Screen screen) {
		if (screen.resumed) {
			screen.controller.pause();
			screen.resumed = false;
		}
	}

	private void stop(Screen screen) {
		pause(screen);
		if (!screen.stopped) {
			screen.controller.stop();
			screen.stopped = true;
		}
	}

	/** The screen in front is restarted if it was stopped, gets its results and is resumed. */
	private void front() {
		Screen top = top();
		if (top == null) {
			return;
		}
		if (top.stopped) {
			top.controller.restart();
			top.stopped = false;
		}
		for (Object[] result : top.results) {
			shadowOf(top.activity()).receiveResult((Intent) result[0], (Integer) result[1], (Intent) result[2]);
		}
		top.results.clear();
		if (!top.resumed) {
			top.controller.resume().postResume();
			top.resumed = true;
		}
	}

	/** Drops the screens that finished; each hands its result to the screen that started it for one. */
	private boolean closeFinished(boolean resume) {
		List<Screen> finished = new ArrayList<>();
		for (Screen screen : stack) {
			if (screen.activity().isFinishing()) {
				finished.add(screen);
			}
		}
		for (Screen screen : finished) {
			stack.remove(screen);
			pause(screen);
			if (screen.caller != null) {
				ShadowActivity shadow = shadowOf(screen.activity());
				screen.caller.results.add(new Object[] {screen.request, shadow.getResultCode(), shadow.getResultIntent()});
			}
		}
		if (resume && !finished.isEmpty()) {
			front();
		}
		for (Screen screen : finished) {
			stop(screen);
			screen.controller.destroy();
		}
		return !finished.isEmpty();
	}

	/** Creates and starts the services that the app starts. */
	private boolean startServices() throws Exception {
		boolean started = false;
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; started = true) {
			String name = intent.getComponent().getClassName();
			if (!services.containsKey(name)) {
				services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
			}
			services.get(name).startCommand(0, ++startId);
		}
		return started;
	}

	/**
	 * GCM's part: while the app is between tasks (nothing due on the main looper, no background
	 * task running), hands it the pushes that wait at the backend for this phone's registration id.
	 */
	private boolean deliverPushes() throws Exception {
		String id = app.getSharedPreferences("pref_ilu", Context.MODE_PRIVATE).getString("pref_registration_id", "");
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		if (id.isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle() || tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) {
			return false;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL("http://push.example/gcm/pending?registration_id="
				+ URLEncoder.encode(id, "UTF-8")).openConnection();
		JSONArray pushes;
		try (InputStream in = connection.getInputStream()) {
			pushes = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		for (int i = 0; i < pushes.length(); i++) {
			JSONObject push = pushes.getJSONObject(i);
			Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.welvazo.shoplomo")
					.setPackage(app.getPackageName());
			for (Iterator<String> keys = push.keys(); keys.hasNext();) {
				String key = keys.next();
				intent.putExtra(key, push.getString(key));
			}
			System.out.println("  [push] " + push.getString("type"));
			app.sendBroadcast(intent);
		}
		return pushes.length() > 0;
	}

	private void printNotifications() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			if (notified.add(notification)) {
				latest = notification;
				System.out.println("  [notification] " + shadowOf(notification).getContentText());
			}
		}
	}

	/** Runs the app's work for a while, as the phone does: what the app starts, finishes and is sent. */
	private void settle() throws Exception {
		for (int i = 0, rounds = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			Thread.sleep(25);
			boolean changed = startServices() | deliverPushes();
			for (ShadowActivity.IntentForResult next; phone != null && (next = phone.getNextStartedActivityForResult()) != null;) {
				start(next.intent, next.requestCode);
				changed = true;
			}
			changed |= closeFinished(true);
			printNotifications();
			if (changed && rounds++ < 40) {
				i = 0;
			}
		}
	}

	/** The camera, gallery or crop that the app opened answers with the picture (RESULT_OK). */
	private void answer(File picture) throws Exception {
		if (asked.isEmpty()) {
			throw new AssertionError("nothing asks for a picture");
		}
		Intent intent = (Intent) asked.get(asked.size() - 1)[1];
		Intent data = null;
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
			Files.copy(picture.toPath(), output(intent).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} else if (Intent.ACTION_GET_CONTENT.equals(intent.getAction())) {
			data = new Intent().setData(Uri.fromFile(picture.getAbsoluteFile()));
		} else if (CROP.equals(intent.getAction())) {
			Bitmap source = BitmapFactory.decodeFile(intent.getData().getPath());
			int side = Math.min(source.getWidth(), source.getHeight());
			Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
			try (FileOutputStream out = new FileOutputStream(output(intent))) {
				square.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		} else {
			throw new AssertionError(intent + " asks for no picture");
		}
		reply(Activity.RESULT_OK, data);
	}

	/** The other app in front finishes: the screen that asked for it gets the result and comes back. */
	private void reply(int resultCode, Intent data) {
		Object[] request = asked.remove(asked.size() - 1);
		((Screen) request[0]).results.add(new Object[] {request[1], resultCode, data});
		front();
	}

	private static File output(Intent intent) {
		return new File(((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
	}

	private void play(String action) throws Exception {
		if (top() == null) {
			throw new AssertionError("the app has no screen left");
		}
		Activity activity = top().activity();
		String verb = action.substring(0, action.indexOf(':') < 0 ? action.length() : action.indexOf(':'));
		String arg = action.substring(Math.min(action.length(), verb.length() + 1));
		if (!asked.isEmpty() && !verb.equals("photo") && !verb.equals("back")) {
			throw new AssertionError("another app is in front: answer it with photo:FILE or back");
		}
		if (verb.equals("type")) {
			String[] parts = arg.split("=", 2);
			((EditText) view(activity, parts[0])).setText(parts[1]);
		} else if (verb.equals("enter")) {
			View field = view(activity, arg);
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		} else if (verb.equals("pick")) {
			String[] parts = arg.split("=", 2);
			Spinner spinner = (Spinner) view(activity, parts[0]);
			int position = spinner.getCount() - 1;
			while (position >= 0 && !parts[1].equals(String.valueOf(spinner.getItemAtPosition(position)))) {
				position--;
			}
			if (position < 0) {
				throw new AssertionError(parts[0] + " has no item \"" + parts[1] + "\"");
			}
			spinner.setSelection(position);
		} else if (verb.equals("where")) {
			String[] parts = arg.split(",");
			Location here = new Location(LocationManager.GPS_PROVIDER);
			here.setLatitude(Double.parseDouble(parts[0]));
			here.setLongitude(Double.parseDouble(parts[1]));
			here.setTime(System.currentTimeMillis());
			LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
			shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		} else if (verb.equals("photo")) {
			answer(new File(arg));
			settle();
			if (!asked.isEmpty() && CROP.equals(((Intent) asked.get(asked.size() - 1)[1]).getAction())) {
				answer(null);
			}
		} else if (verb.equals("notification")) {
			if (latest == null) {
				throw new AssertionError("no notification");
			}
			start(shadowOf(latest.contentIntent).getSavedIntent(), -1);
		} else if (verb.equals("click")) {
			view(activity, arg).performClick();
		} else if (verb.equals("tab")) {
			((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(Integer.parseInt(arg));
		} else if (verb.equals("back")) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (!asked.isEmpty()) {
				reply(Activity.RESULT_CANCELED, null);
			} else if (dialog != null && dialog.isShowing()) {
				dialog.onBackPressed();
			} else {
				activity.onBackPressed();
			}
		} else if (verb.equals("tap")) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
			if (!Backend.tap(root, arg)) {
				throw new AssertionError("nothing shows \"" + arg + "\"");
			}
		} else {
			throw new AssertionError("unknown action " + action);
		}
		settle();
	}

	private View view(Activity activity, String idName) {
		int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
		View found = id == 0 ? null : activity.getWindow().getDecorView().findViewById(id);
		if (found == null) {
			throw new AssertionError("no view " + idName);
		}
		return found;
	}

	private void show() {
		if (!asked.isEmpty()) {
			System.out.println("== (the phone's " + ((Intent) asked.get(asked.size() - 1)[1]).getAction()
					+ ": photo:FILE answers, back cancels)");
			return;
		} else if (top() == null) {
			System.out.println("== (the app has no screen left)");
			return;
		}
		Activity activity = top().activity();
		System.out.println("== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView(), "  ");
		for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
			if (fragment instanceof MapFragment) {
				for (Marker marker : ((MapFragment) fragment).getMap().getMarkers()) {
					System.out.println("  [map] " + marker.getTitle() + " at " + marker.getPosition());
				}
			}
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  [dialog]");
			if (dialog instanceof AlertDialog && shadowOf((AlertDialog) dialog).getMessage() != null) {
				System.out.println("    " + shadowOf((AlertDialog) dialog).getMessage());
			}
			print(dialog.getWindow().getDecorView(), "    ");
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
	}

	private void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			String kind = view instanceof EditText ? "field" : view.isClickable() ? "button" : "text";
			String id = view.getId() > 0x7f000000 ? view.getResources().getResourceEntryName(view.getId()) + " " : "";
			String hint = tv.getHint() != null && tv.getText().length() == 0 ? " (hint: " + tv.getHint() + ")" : "";
			if (tv.getText().length() > 0 || hint.length() > 0) {
				System.out.println(indent + kind + " " + id + "\"" + tv.getText() + "\"" + hint);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}

	private void save() throws Exception {
		if (top() == null) {
			return;
		}
		View root = top().activity().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("\nscreenshot: target/screen.png");
	}
}
