/*
 * Exercises the Settings list and the NotificationSettings screen: setUp opens Settings on a reset
 * backend. Each test taps rows by their text and checks the preferences written, the dialog
 * answers and the activities started.
 */
package com.welvazo.baseilertu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.welvazo.baseilertu.activity.NotificationSettings;
import com.welvazo.baseilertu.activity.Settings;
import com.welvazo.baseilertu.activity.Splash;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Settings settings;
	private ListView list;

	@Before
	public void setUp() {
		Backend.reset();
		settings = Robolectric.buildActivity(Settings.class).setup().get();
		// Work posted during setup runs first, so the list holds its rows before a test taps them.
		shadowOf(Looper.getMainLooper()).idle();
		list = (ListView) settings.findViewById(R.id.lv_settings);
	}

	@Test
	public void choosingTheSecondLanguageStoresThaiAndRestartsSplash() {
		assertTrue(Backend.tap(list, "Language"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 is the second language; the choice only takes effect when the positive button is
		// pressed.
		shadowOf(dialog).clickOnItem(1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("th-TH", Backend.preferences().getString("pref_language", ""));
		assertEquals(new Locale("th", "TH"), Locale.getDefault());
		Intent splash = shadowOf(settings).getNextStartedActivity();
		assertEquals(Splash.class.getName(), splash.getComponent().getClassName());
		// Settings finishes after starting Splash, so the app comes back up in the new language.
		assertTrue(settings.isFinishing());
	}

	@Test
	public void tellAFriendBySmsAndOpenNotificationSettings() {
		assertTrue(Backend.tap(list, "Tell a Friend"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent sms = shadowOf(settings).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals(settings.getString(R.string.tell_a_friend_message), sms.getStringExtra("sms_body"));

		assertTrue(Backend.tap(list, "Notification"));
		assertEquals(NotificationSettings.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void notificationTogglesAreKeptInThePreferences() {
		Backend.preferences().edit().putBoolean("pref_notification_led", false).apply();
		NotificationSettings screen = Robolectric.buildActivity(NotificationSettings.class).setup().get();
		// LED was saved as off before the screen opened, so only its check mark is hidden while
		// sound, left at its default, shows.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.noti_led_selected).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.noti_sound_selected).getVisibility());

		screen.findViewById(R.id.noti_sound).performClick();
		// The default of true means a false result can only come from the value the click stored.
		assertFalse(Backend.preferences().getBoolean("pref_notification_sound", true));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.noti_sound_selected).getVisibility());
		screen.findViewById(R.id.noti_led).performClick();
		screen.findViewById(R.id.noti_vibrate).performClick();
		// LED goes from off to on and vibrate from its default on to off, each with one click.
		assertTrue(Backend.preferences().getBoolean("pref_notification_led", false));
		assertFalse(Backend.preferences().getBoolean("pref_notification_vibrate", true));
	}
}
