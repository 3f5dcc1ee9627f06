package com.welvazo.baseilertu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.welvazo.baseilertu.common.DataManager;
import com.welvazo.baseilertu.common.DbHandler;
import com.welvazo.baseilertu.common.SyncUtils;
import com.welvazo.baseilertu.common.Utils;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** Test helpers: the backend stub's accounts, and waiting for the app's background work. */
public final class Backend {
	private Backend() {
	}

	/** Runs the main looper until the condition holds (at most 20 s). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out");
	}

	public static String newEmail() {
		return UUID.randomUUID().toString().substring(0, 8) + "@test.example";
	}

	/** Posts a request as the user and returns the stub's reply. */
	public static String call(String method, String email, String password, String body) {
		String msg = "<lertParams type=\"" + method + "\"><common><authen><username>" + email + "</username><password>"
				+ password + "</password></authen><lastedUpdateDate/></common>" + body + "</lertParams>";
		return Utils.sendRequest("http://api.example/stub", msg);
	}

	/** Signs up a user and returns its id. */
	public static long signUp(String email, String given, String family) {
		String reply = call("ilertu.user-sign-up", "", "", "<user><name><given>" + given + "</given><family>" + family
				+ "</family></name><phone>0812345678</phone><authen><username>" + email
				+ "</username><password>pw</password></authen></user>");
		return Long.parseLong(reply.replaceAll(".*<user id=\"(\\d+)\".*", "$1"));
	}

	/** Robolectric gives each test a new app; the database helper is a singleton of the old one. */
	public static void reset() {
		try {
			Field instance = DbHandler.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static Document parse(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new AssertionError(xml, e);
		}
	}

	public static SharedPreferences preferences() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("pref_ilu", Context.MODE_PRIVATE);
	}

	/** Signs the app in as the user, the way SignIn saves a signed-in user. */
	public static void signInApp(String email) {
		Context app = RuntimeEnvironment.getApplication();
		Element user = (Element) parse(call("ilertu.user-sign-in", email, "pw", "")).getElementsByTagName("user").item(0);
		Utils.saveInformation(user, preferences(), app, new DataManager(app), true, null);
	}

	/** Makes the two users friends on the backend. */
	public static void befriend(String email, String otherEmail, long otherId, long id) {
		call("shoplomo.friend-add", email, "pw", "<user id=\"" + otherId + "\"/>");
		call("shoplomo.friend-accept", otherEmail, "pw", "<user id=\"" + id + "\"><invite_flag>1</invite_flag></user>");
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The message of the alert on screen, if one shows. */
	public static String alertMessage() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert == null || !alert.isShowing() || alert instanceof ProgressDialog ? null : String.valueOf(shadowOf(alert).getMessage());
	}

	/** Taps what shows the text: a button, a list row or its clickable parent. */
	public static boolean tap(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
				if (v.hasOnClickListeners()) {
					return v.performClick();
				}
				if (v.getParent() instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) v.getParent();
					int position = list.getPositionForView(v);
					return list.performItemClick(v, position, list.getItemIdAtPosition(position));
				}
				if (v.isClickable() && v != view.getRootView()) {
					return v.performClick();
				}
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (tap(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Syncs friends and groups from the backend as Splash does. */
	public static void sync() {
		Context app = RuntimeEnvironment.getApplication();
		SyncUtils sync = new SyncUtils(app, preferences(), new DataManager(app));
		boolean[] done = new boolean[1];
		sync.syncUser(params -> sync.syncGroup(more -> done[0] = true));
		waitFor(() -> done[0]);
	}
}
