/*
 * Covers sending lerts from the Lert tab, the lert feed and the details screen, with Ann and Bob
 * made friends on the backend before each test. setLocation gives Robolectric's location manager a
 * GPS fix, and sendLert posts a lert straight to the backend from a given account, shared only
 * with Bob at a fixed point. Tests sign in as the sender or as Bob, build the activity, then wait
 * on asynchronous replies with waitFor and read alerts through Backend.alertMessage. The details
 * tests read the map markers and the intents started for call, directions and mail.
 */
package com.welvazo.baseilertu;

import static com.welvazo.baseilertu.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.welvazo.baseilertu.activity.LertDetails;
import com.welvazo.baseilertu.activity.Lerts;
import com.welvazo.baseilertu.activity.MainTab;
import com.welvazo.baseilertu.dto.LertMessage;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LertTest {
	private String email, friendEmail;
	private long id, friendId;

	@Before
	public void setUp() {
		Backend.reset();
		email = Backend.newEmail();
		friendEmail = Backend.newEmail();
		id = Backend.signUp(email, "Ann", "Lee");
		friendId = Backend.signUp(friendEmail, "Bob", "Ray");
		Backend.befriend(email, friendEmail, friendId, id);
	}

	/**
	 * Enables the GPS provider and sets its last known fix to the given point, stamped with the
	 * current time.
	 */
	private static void setLocation(double latitude, double longitude) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		here.setTime(System.currentTimeMillis());
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	/**
	 * Posts a lert with an empty image at latitude 13.8, longitude 100.6, shared with Bob alone
	 * and with no group.
	 */
	private void sendLert(String from, String note) {
		Backend.call("ilertu.lerts-add", from, "pw", "<lert><note>" + note + "</note><image/><location><latitude>13.8"
				+ "</latitude><longitude>100.6</longitude></location><share><friends all=\"false\"><friend id=\"" + friendId
				+ "\"/></friends><groups all=\"false\"/></share></lert>");
	}

	@Test
	public void aLertGoesToTheChosenFriendAndTheFormResets() {
		Backend.signInApp(email);
		// Syncs so Bob is in the local store and can be picked as a recipient.
		Backend.sync();
		// The device fix, 13.7 and 100.4, differs from sendLert's point, so the received lert
		// below shows which one the send used.
		setLocation(13.7, 100.4);
		MainTab mainTab = Robolectric.buildActivity(MainTab.class).setup().get();
		((TabHost) mainTab.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		// Tab 1 is the Lert tab; idling lets the switch complete.
		shadowOf(Looper.getMainLooper()).idle();

		Backend.type(mainTab, R.id.lert_txtMessage, "flood on the road");
		// a choice that is cancelled is not kept
		mainTab.findViewById(R.id.lert_friends).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Bob's row is found by his name inside the dialog's window.
		assertTrue(Backend.tap(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Bob Ray"));
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		// ticking the box, then the row once it is shown again, unticks it
		mainTab.findViewById(R.id.lert_friends).performClick();
		ListView choices = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_items);
		View row = choices.getAdapter().getView(0, null, choices);
		// The checkbox click ticks Bob; binding row 0 again into the same view and then clicking
		// the row flips it back, so after OK nobody is chosen.
		row.findViewById(R.id.items_cb).performClick();
		choices.getAdapter().getView(0, row, choices);
		choices.performItemClick(row, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The friends field shows no Bob after that OK.
		assertFalse(Backend.tap(mainTab.findViewById(R.id.lert_friends), "Bob Ray"));

		mainTab.findViewById(R.id.lert_friends).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Picking Bob once and confirming puts his name into the friends field.
		assertTrue(Backend.tap(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Bob Ray"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Backend.tap(mainTab.findViewById(R.id.lert_friends), "Bob Ray"));
		// Drops the dialogs recorded so far, before the send.
		ShadowAlertDialog.reset();

		// Two seconds of main-looper time pass before the send, as in the no-fix test below.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		mainTab.findViewById(R.id.view_topright).performClick();
		waitFor(() -> Backend.alertMessage() != null);
		// A successful send shows the lert_sucessful string and empties the message field.
		assertEquals(mainTab.getString(R.string.lert_sucessful), Backend.alertMessage());
		assertEquals("", ((EditText) mainTab.findViewById(R.id.lert_txtMessage)).getText().toString());
		// Bob's page 0 of lerts holds the note with an empty image link and the device's latitude
		// 13.7.
		String received = Backend.call("ilertu.lerts-list", friendEmail, "pw", "<keywords><lastPageNumber>0</lastPageNumber></keywords>");
		assertTrue(received, received.contains("<note>flood on the road</note><sourceImageUrl></sourceImageUrl>"));
		assertTrue(received, received.contains("<latitude>13.7</latitude>"));

		// With four unread lerts stored, the top-left button opens Lerts and sets the count back
		// to 0.
		Backend.preferences().edit().putInt("pref_noti_lert", 4).apply();
		mainTab.findViewById(R.id.view_topleft).performClick();
		assertEquals(Lerts.class.getName(), shadowOf(mainTab).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, Backend.preferences().getInt("pref_noti_lert", -1));
	}

	@Test
	public void aLertWithNoFixShowsTheBackendsError() {
		Backend.signInApp(email);
		// setLocation is not called in this test, so the send has no device fix.
		MainTab mainTab = Robolectric.buildActivity(MainTab.class).setup().get();
		((TabHost) mainTab.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		shadowOf(Looper.getMainLooper()).idle();
		Backend.type(mainTab, R.id.lert_txtMessage, "help");
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		// This test sends with ln_view_topright rather than view_topright.
		mainTab.findViewById(R.id.ln_view_topright).performClick();
		waitFor(() -> Backend.alertMessage() != null);

		// The alert holds the missing-location error and the message stays in the field so it can
		// be sent again.
		assertEquals("Your location is not known yet", Backend.alertMessage());
		assertEquals("help", ((EditText) mainTab.findViewById(R.id.lert_txtMessage)).getText().toString());

		// with no network the send ends too
		ConnectivityManager connectivity = (ConnectivityManager) mainTab.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		shadowOf(connectivity).clearAllNetworks();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		mainTab.findViewById(R.id.ln_view_topright).performClick();
		// With no network a dialog still opens at once, and the wait shows it closes again instead
		// of staying on screen.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theFeedPagesTheLertsAndOpensTheirDetails() {
		// Twelve lerts from Ann to Bob, numbered 0 to 11 in send order.
		for (int i = 0; i < 12; i++) {
			sendLert(email, "lert " + i);
		}
		Backend.signInApp(friendEmail);
		Lerts lerts = Robolectric.buildActivity(Lerts.class).setup().get();
		ListView list = (ListView) lerts.findViewById(R.id.lv_lerts);
		// Twelve entries: a header, the first ten lerts, and a loading footer.
		waitFor(() -> list.getAdapter().getCount() == 12);
		// header, the first page of 10, then the loading footer
		assertEquals("lert 11", ((LertMessage) list.getItemAtPosition(1)).getNote());
		// The no-lert text stays hidden when the feed has lerts.
		assertEquals(View.GONE, lerts.findViewById(R.id.header_no_lert_text_view).getVisibility());

		// scrolled to the end
		list.setSelection(list.getCount() - 2);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		// Thirteen entries: the header and all twelve lerts, with no footer; position 12 is the
		// oldest, lert 0.
		waitFor(() -> list.getAdapter().getCount() == 13);
		assertEquals("lert 0", ((LertMessage) list.getItemAtPosition(12)).getNote());

		// The like and comment info view of row 1 opens LertDetails with that lert in the "lert"
		// extra.
		list.getAdapter().getView(1, null, list).findViewById(R.id.lert_like_comment_info).performClick();
		Intent details = shadowOf(lerts).getNextStartedActivity();
		assertEquals(LertDetails.class.getName(), details.getComponent().getClassName());
		assertEquals("Ann Lee", ((LertMessage) details.getParcelableExtra("lert")).getUsername());
	}

	@Test
	public void anEmptyFeedShowsNoLert() {
		Backend.signInApp(friendEmail);
		Lerts lerts = Robolectric.buildActivity(Lerts.class).setup().get();
		// With no lerts for Bob, the no-lert text turns visible once the feed's request returns.
		waitFor(() -> lerts.findViewById(R.id.header_no_lert_text_view).getVisibility() == View.VISIBLE);
	}

	/** Ann sends "fire"; the friend signs in and gets it from the backend as the feed would. */
	private LertMessage fireLertAsFriendGetsIt() {
		sendLert(email, "fire");
		Backend.signInApp(friendEmail);
		// Bob's first page from the backend; its first lert element is the one just sent.
		String reply = Backend.call("ilertu.lerts-list", friendEmail, "pw", "<keywords><lastPageNumber>0</lastPageNumber></keywords>");
		return new LertMessage((org.w3c.dom.Element) Backend.parse(reply).getElementsByTagName("lert").item(0));
	}

	private static List<Marker> markersOf(LertDetails details) {
		// Markers on the details map; the tests wait on this same list while the screen adds
		// markers.
		return ((MapFragment) details.getFragmentManager().findFragmentById(R.id.lert_map)).getMap().getMarkers();
	}

	@Test
	public void detailsWithNoLocationFixStillPutTheLertOnTheMap() {
		LertMessage lert = fireLertAsFriendGetsIt();
		LertDetails details = Robolectric.buildActivity(LertDetails.class, new Intent().putExtra("lert", lert)).setup().get();
		List<Marker> markers = markersOf(details);
		// Without a device fix only the lert's marker appears, titled with the sender's name.
		waitFor(() -> markers.size() == 1);
		assertEquals("Ann Lee", markers.get(0).getTitle());
	}

	@Test
	public void detailsPutTheLertOnTheMapAndCallMailAndDirect() {
		LertMessage lert = fireLertAsFriendGetsIt();
		setLocation(13.7, 100.4);
		LertDetails details = Robolectric.buildActivity(LertDetails.class, new Intent().putExtra("lert", lert)).setup().get();
		List<Marker> markers = markersOf(details);
		// With a fix, the user's own marker comes first and the lert's marker second, at its sent
		// latitude 13.8.
		waitFor(() -> markers.size() == 2);
		assertEquals(details.getString(R.string.you_are_here), markers.get(0).getTitle());
		assertEquals("Ann Lee", markers.get(1).getTitle());
		assertEquals(13.8, markers.get(1).getPosition().latitude, 1e-9);

		// Each handler is called directly with no view and starts one intent.
		details.makeCall(null);
		Intent call = shadowOf(details).getNextStartedActivity();
		assertEquals("tel:0812345678", call.getDataString());
		details.getDirection(null);
		// Directions go from the device fix, 13.7,100.4, to the lert's point, 13.8,100.6.
		assertEquals("https://maps.google.com/maps?saddr=13.7,100.4&daddr=13.8,100.6",
				shadowOf(details).getNextStartedActivity().getDataString());
		details.sendEmail(null);
		Intent chooser = shadowOf(details).getNextStartedActivity();
		// sendEmail wraps the mail intent in a chooser; the inner intent is addressed to Ann, who
		// sent the lert.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(email, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}
}
