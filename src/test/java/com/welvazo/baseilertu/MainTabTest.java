/*
 * Checks MainTab's frame around its tabs: the title and top buttons of each tab, unread badges,
 * the back stack, and the rows of the Call and More tabs. Each test signs Ann into the app and
 * stores three unread chats, then builds MainTab and idles the main looper, so the screen starts
 * on the U tab with that count. Helpers read views, the fragment shown in realtabcontent and a
 * tab's badge, and select switches tabs and lets the change run.
 */
package com.welvazo.baseilertu;

import static com.welvazo.baseilertu.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.welvazo.baseilertu.activity.MainTab;
import com.welvazo.baseilertu.activity.Settings;
import com.welvazo.baseilertu.activity.SignIn;
import com.welvazo.baseilertu.common.BaseILertU;
import com.welvazo.baseilertu.tab.TabCall;
import com.welvazo.baseilertu.tab.TabMore;
import com.welvazo.baseilertu.tab.TabU;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTabTest {
	private String email;
	private MainTab mainTab;

	@Before
	public void setUp() {
		Backend.reset();
		email = Backend.newEmail();
		Backend.signUp(email, "Ann", "Lee");
		Backend.signInApp(email);
		// Stored before MainTab is built so the first badge shows 3.
		Backend.preferences().edit().putInt("pref_noti_chat", 3).apply();
		mainTab = Robolectric.buildActivity(MainTab.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private TextView view(int id) {
		return (TextView) mainTab.findViewById(id);
	}

	private Fragment shown() {
		// The fragment now in the tab content area.
		return mainTab.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	private void select(int tab) {
		((TabHost) mainTab.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private TextView badge(int tab) {
		TabHost tabHost = (TabHost) mainTab.findViewById(android.R.id.tabhost);
		// Each tab's indicator view in the tab widget holds its own badge TextView.
		return (TextView) tabHost.getTabWidget().getChildAt(tab).findViewById(R.id.tabNotifications);
	}

	@Test
	public void eachTabSetsItsTitleAndButtons() {
		assertTrue(shown() instanceof TabU);
		assertEquals("U", view(R.id.view_title).getText().toString());
		assertEquals(View.VISIBLE, mainTab.findViewById(R.id.view_topright).getVisibility());
		// The application records that MainTab is active while it is shown.
		assertTrue(((BaseILertU) mainTab.getApplication()).isMainTabActive());

		select(1);
		assertEquals("Lert", view(R.id.view_title).getText().toString());
		assertEquals("Lerts", view(R.id.tv_topleft).getText().toString());
		assertEquals(View.VISIBLE, view(R.id.tv_topleft).getVisibility());
		assertEquals("Lert", view(R.id.tv_topright).getText().toString());

		select(3);
		assertTrue(shown() instanceof TabCall);
		assertEquals("Call", view(R.id.view_title).getText().toString());
		// On the Call tab both top buttons are hidden.
		assertEquals(View.GONE, view(R.id.tv_topleft).getVisibility());
		assertEquals(View.GONE, mainTab.findViewById(R.id.view_topright).getVisibility());
	}

	@Test
	public void unreadBadgesFollowThePreferencesAndTheMainTabBroadcast() {
		assertEquals("3", badge(0).getText().toString());
		// A count of 0 hides the badge rather than showing 0.
		assertEquals(View.GONE, badge(1).getVisibility());

		Backend.preferences().edit().putInt("pref_noti_lert", 120).putInt("pref_noti_chat", 0).apply();
		// The MAINTAB broadcast with the default category makes the tabs reread the counts: 120
		// shows as "99+", and chats at 0 hide their badge.
		mainTab.sendBroadcast(new Intent("com.welvazo.baseilertu.intent.action.MAINTAB").addCategory(Intent.CATEGORY_DEFAULT));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("99+", badge(1).getText().toString());
		assertEquals(View.GONE, badge(0).getVisibility());
	}

	@Test
	public void backPopsTheTabsStackThenLeavesTheApp() {
		Fragment first = shown();
		// Pushes TabCall onto the U tab's stack.
		mainTab.pushFragments(MainTab.TabTag.TabU.getText(), new TabCall(), true, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown() instanceof TabCall);

		// The first back pops the pushed fragment and shows the same first instance again.
		mainTab.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(first, shown());
		assertFalse(mainTab.isFinishing());

		// With one fragment left, back sends the task to the background instead of finishing.
		mainTab.onBackPressed();
		assertTrue(shadowOf(mainTab).isTaskMovedToBack());
	}

	@Test
	public void tappingACallRowAsksToCallThatNumber() {
		select(3);
		// Tapping the 1669 row places the call with ACTION_CALL, not a dial screen.
		assertTrue(Backend.tap(shown().getView(), "1669"));
		Intent call = shadowOf(mainTab).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:1669", call.getDataString());
	}

	@Test
	public void moreTilesOpenSettingsAndTheOtherAppsStorePage() {
		select(4);
		assertTrue(shown() instanceof TabMore);
		assertTrue(Backend.tap(shown().getView(), "Settings"));
		assertEquals(Settings.class.getName(), shadowOf(mainTab).getNextStartedActivity().getComponent().getClassName());

		// The other app's tile opens its store page by package id.
		assertTrue(Backend.tap(shown().getView(), "Highway iLertU"));
		assertEquals("market://details?id=com.welvazo.highwayilu", shadowOf(mainTab).getNextStartedActivity().getDataString());
	}

	@Test
	public void signOutClearsThePreferencesButThePushIdAndOpensSignIn() {
		// A push registration id is stored to show that it outlives sign-out.
		Backend.preferences().edit().putString("pref_registration_id", "reg-1").apply();
		select(4);
		assertTrue(Backend.tap(shown().getView(), "Profile"));
		// Item 2 of the Profile menu is sign-out; the confirm dialog's positive button runs it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> mainTab.isFinishing());

		assertEquals(SignIn.class.getName(), shadowOf(mainTab).getNextStartedActivity().getComponent().getClassName());
		assertEquals("reg-1", Backend.preferences().getString("pref_registration_id", ""));
		assertEquals("", Backend.preferences().getString("pref_user_name", ""));
		// Only the registration id is left; the user name and every other preference are cleared.
		assertEquals(1, Backend.preferences().getAll().size());
	}
}
