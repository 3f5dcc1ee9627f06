package com.welvazo.baseilertu;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welvazo.baseilertu.common.Utils;

import java.util.UUID;
import java.util.function.BooleanSupplier;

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
}
