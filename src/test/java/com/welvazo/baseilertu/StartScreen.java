package com.welvazo.baseilertu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Opens the manifest's launcher activity, follows the activities that it starts and prints each
 * screen. -Dactions="type:signin_txtUsername=ann@x.example;tap:Sign In;..." plays a user's steps:
 * type:ID=TEXT, enter:ID (the Enter key), click:ID, tap:TEXT (a button, row, tab or dialog item showing that
 * text), tab:N, back, where:LAT,LNG (the phone's location fix). The last screen is saved as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
	private final Deque<Activity> stack = new ArrayDeque<>();

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
		open(new Intent().setClassName(info.activityInfo.packageName, info.activityInfo.name));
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

	private void open(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		stack.push(Robolectric.buildActivity(type, intent).setup().get());
		settle();
	}

	/** Runs the app's work for a while, following what it starts and dropping what it finishes. */
	private void settle() throws Exception {
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			Thread.sleep(25);
			Intent next = shadowOf(stack.peek()).getNextStartedActivity();
			if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(
					RuntimeEnvironment.getApplication().getPackageName())) {
				open(next);
				return;
			} else if (next != null) {
				System.out.println("(asks the phone for: " + next + ")");
			}
			while (stack.size() > 1 && stack.peek().isFinishing()) {
				stack.pop();
			}
		}
	}

	private void play(String action) throws Exception {
		Activity activity = stack.peek();
		String verb = action.substring(0, action.indexOf(':') < 0 ? action.length() : action.indexOf(':'));
		String arg = action.substring(Math.min(action.length(), verb.length() + 1));
		if (verb.equals("type")) {
			String[] parts = arg.split("=", 2);
			((EditText) view(activity, parts[0])).setText(parts[1]);
		} else if (verb.equals("enter")) {
			View field = view(activity, arg);
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		} else if (verb.equals("where")) {
			String[] parts = arg.split(",");
			Location here = new Location(LocationManager.GPS_PROVIDER);
			here.setLatitude(Double.parseDouble(parts[0]));
			here.setLongitude(Double.parseDouble(parts[1]));
			here.setTime(System.currentTimeMillis());
			LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
			shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		} else if (verb.equals("click")) {
			view(activity, arg).performClick();
		} else if (verb.equals("tab")) {
			((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(Integer.parseInt(arg));
		} else if (verb.equals("back")) {
			activity.onBackPressed();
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
		Activity activity = stack.peek();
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
		View root = stack.peek().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("\nscreenshot: target/screen.png");
	}
}
