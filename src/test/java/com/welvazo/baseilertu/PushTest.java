/*
 * Drives the app's push handling under Robolectric. setUp signs up two befriended users at
 * Backend, signs the app in as the first, starts the PushService the app asked for and grants the
 * GCM sender permission. Each test has the backend record an event, hands the app a GCM RECEIVE
 * broadcast through push, and checks the notification, unread counters, broadcasts, local data or
 * opened screen. Backend.reset and the cleared broadcast list keep each test's checks to its own
 * events.
 */
package com.welvazo.baseilertu;

import static com.welvazo.baseilertu.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.welvazo.baseilertu.activity.LertDetails;
import com.welvazo.baseilertu.activity.MainTab;
import com.welvazo.baseilertu.chat.Chat;
import com.welvazo.baseilertu.common.BaseILertU;
import com.welvazo.baseilertu.common.DataManager;
import com.welvazo.baseilertu.dto.LertMessage;
import com.welvazo.baseilertu.entity.Conversation;
import com.welvazo.baseilertu.entity.User;
import com.welvazo.baseilertu.push.PushService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private Application app;
	private String email, friendEmail;
	/**
	 * id is the signed-in user (Ann Lee) and friendId the friend (Bob Ray); messages and lerts in
	 * the tests go from the friend to id.
	 */
	private long id, friendId;

	@Before
	public void setUp() {
		Backend.reset();
		app = RuntimeEnvironment.getApplication();
		email = Backend.newEmail();
		friendEmail = Backend.newEmail();
		id = Backend.signUp(email, "Ann", "Lee");
		friendId = Backend.signUp(friendEmail, "Bob", "Ray");
		Backend.befriend(email, friendEmail, friendId, id);
		Backend.signInApp(email);
		Backend.sync();
		// the app starts the push service
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PushService.class.getName(), started.getComponent().getClassName());
		// The intent the app started is handed to the service, so it sees the same extras; 1 is
		// the start id of this first start.
		Robolectric.buildService(PushService.class, started).create().startCommand(0, 1);
		// The receiver that takes pushes asks this permission of the broadcast's sender; without
		// it push would not reach the app.
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
		// Broadcasts from sign-in and sync are dropped, so broadcast() only finds those caused by
		// a test's push.
		shadowOf(app).clearBroadcastIntents();
	}

	/**
	 * extras are name/value pairs, so an odd count throws on extras[i + 1]; idling runs the
	 * receiver, but work it starts in the background may still be running afterwards.
	 */
	private void push(String type, String... extras) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.welvazo.shoplomo")
				.putExtra("type", type);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Notification notification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only the notification posted under NOTIFICATION_ID is read; null means nothing was
		// posted.
		return shadowOf(manager).getNotification(PushService.NOTIFICATION_ID);
	}

	/**
	 * The RECEIVE intents sent by push are in this list too, but their action never matches the
	 * app actions the tests look for.
	 */
	private boolean broadcast(String action) {
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	private void friendSays(String text) {
		// Posted as the friend and addressed to id, so the app's next fetch finds one new message
		// from Bob Ray.
		Backend.call("shoplomo.chat-send", friendEmail, "pw", "<message><message_type>T</message_type><message_text>" + text
				+ "</message_text><target_gang_type>F</target_gang_type><target_gang_id>" + id + "</target_gang_id></message>");
	}

	@Test
	public void aChatMessageCountsAsUnreadAndNotifiesWithTheChosenSettings() {
		// Vibration is turned off here so the posted notification must carry no vibrate pattern.
		Backend.preferences().edit().putBoolean("pref_notification_vibrate", false).apply();
		((BaseILertU) app).setMainTabActive(true);
		friendSays("are you ok?");
		push("new_chat_message");
		// The notification follows a background fetch, so the test polls instead of asserting
		// right after push.
		waitFor(() -> notification() != null);

		Notification notification = notification();
		assertEquals("Bob Ray: are you ok?", shadowOf(notification).getContentText());
		assertEquals("android.resource://com.welvazo.aunjaiilu/2131034113", notification.sound.toString());
		assertNull(notification.vibrate);
		assertEquals(1, Backend.preferences().getInt("pref_noti_chat", 0));
		assertEquals(1, new DataManager(app).getConversation(friendId, Conversation.ConversationType.Friend).getTotalNewMessage());
		assertTrue(broadcast("com.welvazo.baseilertu.intent.action.MAINTAB"));

		// tapping the notification opens the chat
		ActivityController<MainTab> mainTab = Robolectric.buildActivity(MainTab.class).setup();
		// The pending intent's saved intent reaches a MainTab that is already set up, as a tap on
		// the notification does.
		mainTab.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
		Intent chat = shadowOf(mainTab.get()).getNextStartedActivity();
		assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
		assertEquals(friendId, chat.getLongExtra("id", 0));
		// The default of -1 proves the counter was stored as 0 when the chat opened, not just left
		// unset.
		assertEquals(0, Backend.preferences().getInt("pref_noti_chat", -1));
	}

	@Test
	public void aChatMessageGoesToTheOpenChatInstead() {
		((BaseILertU) app).setChatting(true);
		friendSays("still there?");
		push("new_chat_message");
		waitFor(() -> broadcast("com.welvazo.baseilertu.intent.action.CHAT"));
		assertNull(notification());
	}

	@Test
	public void aNewLertCountsAndItsNotificationOpensTheLert() {
		Backend.call("ilertu.lerts-add", friendEmail, "pw", "<lert><note>smoke</note><location><latitude>13.8</latitude>"
				+ "<longitude>100.6</longitude></location><share><friends><friend id=\"" + id + "\"/></friends></share></lert>");
		// The greedy leading .* keeps the digits of the last lert id attribute on the line.
		String lertId = Backend.call("ilertu.lerts-list", email, "pw", "").replaceAll(".*<lert id=\"(\\d+)\".*", "$1");
		push("new_lert", "lert", "{\"lert_id\":\"" + lertId + "\"}", "user", "{\"given\":\"Bob\",\"family\":\"Ray\"}");

		// Checked right after push returns, with no waiting.
		assertEquals(1, Backend.preferences().getInt("pref_noti_lert", 0));
		Notification notification = notification();
		assertEquals(app.getString(R.string.new_lert) + ": Bob Ray", shadowOf(notification).getContentText());

		ActivityController<MainTab> mainTab = Robolectric.buildActivity(MainTab.class).setup();
		mainTab.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
		Intent[] details = new Intent[1];
		// The one-element array carries the started intent out of the lambda, which can only use
		// effectively final locals.
		waitFor(() -> (details[0] = shadowOf(mainTab.get()).getNextStartedActivity()) != null);
		assertEquals(LertDetails.class.getName(), details[0].getComponent().getClassName());
		assertEquals("smoke", ((LertMessage) details[0].getParcelableExtra("lert")).getNote());
		// As with chats, the -1 default shows the lert counter was stored as 0.
		assertEquals(0, Backend.preferences().getInt("pref_noti_lert", -1));
	}

	@Test
	public void friendAndGroupPushesResync() {
		String askerEmail = Backend.newEmail();
		long askerId = Backend.signUp(askerEmail, "Cat", "Poe");
		Backend.call("shoplomo.friend-add", askerEmail, "pw", "<user id=\"" + id + "\"/>");
		push("invite_friend");
		DataManager dataManager = new DataManager(app);
		waitFor(() -> dataManager.getUser(askerId) != null);
		// Cat Poe sent id a friend request, so after the resync the app stores Cat Poe as a
		// Request user.
		assertEquals(User.UserType.Request, dataManager.getUser(askerId).getUserType());

		Backend.call("shoplomo.group-add", friendEmail, "pw", "<groupname>grp" + askerId + "</groupname>");
		Backend.call("shoplomo.group-join", email, "pw", "<groupname>grp" + askerId + "</groupname>");
		push("new_user_in_group");
		// The group name includes askerId, which is new in each run, so exactly one matching group
		// means the resync stored it.
		waitFor(() -> dataManager.getGroups("grp" + askerId).size() == 1);
	}

	@Test
	public void deletedMessagesAreIgnored() throws InterruptedException {
		friendSays("gone");
		push("new_chat_message", "message_type", "deleted_messages");
		// No condition marks that nothing happened, so the test waits a second for background
		// work, then runs what it posted before checking.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(notification());
		assertEquals(0, Backend.preferences().getInt("pref_noti_chat", 0));
	}
}
