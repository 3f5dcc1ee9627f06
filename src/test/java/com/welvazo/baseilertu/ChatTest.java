/*
 * Robolectric tests for chat: syncing at start-up, the conversation list, the chat screen, row
 * recycling in the message adapter, the order in which friends and messages sync, and the map of
 * last locations. setUp creates two backend accounts, makes them friends, has the friend send a
 * text message with a position, and signs the app in as the first user. Most tests then call
 * startApp, which runs Splash until it opens MainTab, and read the local database through
 * DataManager. Background work is awaited with Backend.waitFor, and some tests write conversations
 * or broadcast messages directly to see how the screens react.
 */
package com.welvazo.baseilertu;

import static com.welvazo.baseilertu.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.welvazo.baseilertu.activity.MainTab;
import com.welvazo.baseilertu.activity.Splash;
import com.welvazo.baseilertu.chat.Chat;
import com.welvazo.baseilertu.chat.ChatMessagesAdapter;
import com.welvazo.baseilertu.chat.GMaps;
import com.welvazo.baseilertu.chat.MessageStatus;
import com.welvazo.baseilertu.chat.MessageType;
import com.welvazo.baseilertu.common.BaseILertU;
import com.welvazo.baseilertu.common.DataManager;
import com.welvazo.baseilertu.common.SyncUtils;
import com.welvazo.baseilertu.entity.ChatMessage;
import com.welvazo.baseilertu.entity.Conversation;
import com.welvazo.baseilertu.entity.User;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	private String email, friendEmail;
	/**
	 * Set fresh in setUp for every test: id is the signed-in user, friendId the user who sends the
	 * first message.
	 */
	private long id, friendId;

	@Before
	public void setUp() {
		Backend.reset();
		email = Backend.newEmail();
		friendEmail = Backend.newEmail();
		id = Backend.signUp(email, "Ann", "Lee");
		friendId = Backend.signUp(friendEmail, "Bob", "Ray");
		// The add request goes out as the user naming the friend's id, and the acceptance as the
		// friend naming the user's id.
		Backend.befriend(email, friendEmail, friendId, id);
		// The friend's message to the user carries a position, which the map test later expects as
		// the friend's last location, 13.75 and 100.5.
		Backend.call("shoplomo.chat-send", friendEmail, "pw", "<message><message_type>T</message_type><message_text>hi Ann"
				+ "</message_text><target_gang_type>F</target_gang_type><target_gang_id>" + id + "</target_gang_id></message>"
				+ "<last_latitude>13.75</last_latitude><last_longitude>100.5</last_longitude>");
		// Only the signed-in user's own record is stored here; friends and messages reach the app
		// later through sync.
		Backend.signInApp(email);
	}

	/** Starts the app as a signed-in user: Splash syncs friends, groups and messages, then opens MainTab. */
	private void startApp() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		assertEquals(MainTab.class.getName(), next[0].getComponent().getClassName());
	}

	/** Opens the chat with the friend from the U tab, as a user does. */
	private Chat openChat() {
		MainTab mainTab = Robolectric.buildActivity(MainTab.class).setup().get();
		// Idling lets the friend list fill before it is tapped by name.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Backend.tap(mainTab.findViewById(R.id.lv_friends), "Bob Ray"));
		Intent intent = shadowOf(mainTab).getNextStartedActivity();
		assertEquals("Bob Ray", intent.getStringExtra("title"));
		// The chat starts from the intent MainTab produced, so it gets the same extras a user's
		// tap would give.
		return Robolectric.buildActivity(Chat.class, intent).setup().get();
	}

	@Test
	public void startSyncsFriendsAndMessagesBeforeMainTab() {
		startApp();
		DataManager dataManager = new DataManager(RuntimeEnvironment.getApplication());
		assertEquals("Bob", dataManager.getUser(friendId).getFirstName());
		List<ChatMessage> messages = dataManager.getChatMessages(friendId, Conversation.ConversationType.Friend, 0, "", id);
		assertEquals("hi Ann", messages.get(0).getMessage());
		assertEquals(friendId, messages.get(0).getSender().getId());
	}

	@Test
	public void conversationsShowNewestFirstWithUnreadCountsAndOpenTheChat() {
		startApp();
		DataManager dataManager = new DataManager(RuntimeEnvironment.getApplication());
		Conversation older = new Conversation();
		older.setId(friendId);
		older.setConversationType(Conversation.ConversationType.Friend);
		dataManager.saveConversation(older);
		older.setLastMessage("hi Ann");
		older.setTotalNewMessage(2);
		older.setLastRecieved("2020-01-01 10:00:00.000");
		// Saved a second time with a last message, an unread count of 2 and a received time.
		dataManager.saveConversation(older);
		Conversation newer = new Conversation();
		// Adding 1000 gives an id distinct from the friend's, saved under the Group type with no
		// last message.
		newer.setId(friendId + 1000);
		newer.setConversationType(Conversation.ConversationType.Group);
		dataManager.saveConversation(newer);

		MainTab mainTab = Robolectric.buildActivity(MainTab.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Switches to the Chat tab by tapping its label.
		Backend.tap(mainTab.findViewById(android.R.id.tabs), "Chat");
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) mainTab.findViewById(R.id.lv_conversations);
		// The expected order puts newer, saved last and without a received time, ahead of older.
		assertEquals(newer, list.getItemAtPosition(0));
		assertEquals(older, list.getItemAtPosition(1));
		// Taps older's unread count of 2; opening its chat must bring the total unread back to 0.
		assertTrue(Backend.tap(list, "2"));

		Intent chat = shadowOf(mainTab).getNextStartedActivity();
		assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
		assertEquals(friendId, chat.getLongExtra("id", 0));
		assertEquals("Bob Ray", chat.getStringExtra("title"));
		assertEquals(0, dataManager.getConversationTotalUnread());
	}

	@Test
	public void chatShowsTheHistorySendsATextAndTakesBroadcastMessages() {
		startApp();
		Chat chat = openChat();
		ListView list = (ListView) chat.findViewById(R.id.chat_lv);
		// Two rows are expected: an Info row first, then the friend's synced message.
		waitFor(() -> list.getCount() == 2);
		assertEquals(MessageType.Info, ((ChatMessage) list.getItemAtPosition(0)).getMessageType());
		assertEquals("hi Ann", ((ChatMessage) list.getItemAtPosition(1)).getMessage());

		Backend.type(chat, R.id.chat_txtMsg, "hello Bob");
		chat.findViewById(R.id.chat_btnSend).performClick();
		// Waits first until the friend's side of the backend lists the message, then until the
		// local row shows Sent with a message id.
		waitFor(() -> Backend.call("shoplomo.chat-list", friendEmail, "pw", "").contains("hello Bob"));
		waitFor(() -> {
			ChatMessage last = (ChatMessage) list.getItemAtPosition(list.getCount() - 1);
			return "hello Bob".equals(last.getMessage()) && last.getMessageStatus() == MessageStatus.Sent
					&& last.getMessageId() != null;
		});
		// The input field is emptied once the message has been sent.
		assertEquals("", ((android.widget.EditText) chat.findViewById(R.id.chat_txtMsg)).getText().toString());

		// An incoming message built by hand, dated later than every other message in the test.
		ChatMessage incoming = new ChatMessage("m-new", friendId, Conversation.ConversationType.Friend, MessageType.Text,
				MessageStatus.Sent, "are you there?", "", "", new DataManager(chat).getUser(friendId), "2030-01-01 10:00:00.000");
		ArrayList<ChatMessage> messages = new ArrayList<>();
		messages.add(incoming);
		// Uses the app's chat action with the default category, which the open Chat screen
		// receives and appends to its list.
		chat.sendBroadcast(new Intent("com.welvazo.baseilertu.intent.action.CHAT").addCategory(Intent.CATEGORY_DEFAULT)
				.putParcelableArrayListExtra("messages", messages));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("are you there?", ((ChatMessage) list.getItemAtPosition(list.getCount() - 1)).getMessage());
	}

	@Test
	public void aRecycledRowShowsOnlyItsOwnMessage() {
		// The adapter test needs no backend: the sender is built locally as the Me user.
		User me = new User(id, "", "Ann", "Lee", "", User.UserType.Me, true, "", "");
		List<ChatMessage> items = new ArrayList<>();
		// Rows 0 and 1 differ only in status, Failed then Sent, and row 2 is an image message.
		for (MessageStatus status : new MessageStatus[] { MessageStatus.Failed, MessageStatus.Sent }) {
			items.add(new ChatMessage("m" + status, friendId, Conversation.ConversationType.Friend, MessageType.Text,
					status, "text", "", "", me, "10:00"));
		}
		items.add(new ChatMessage("image", friendId, Conversation.ConversationType.Friend, MessageType.Image,
				MessageStatus.Sent, "", "http://api.example/images/none.png", "", me, "10:00"));
		ChatMessagesAdapter adapter = new ChatMessagesAdapter(RuntimeEnvironment.getApplication(), items);
		ListView list = new ListView(RuntimeEnvironment.getApplication());
		View row = adapter.getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.chat_resend).getVisibility());
		// Handing the first row back as convertView must return that same view, with the resend
		// control the Failed status showed now hidden.
		assertEquals(row, adapter.getView(1, row, list));
		assertEquals(View.GONE, row.findViewById(R.id.chat_resend).getVisibility());
		adapter.getView(2, row, list);
		// The return value is ignored, so the recycled row object itself must now lack the text
		// view and hold an image view.
		assertNull(row.findViewById(R.id.chat_msg_text));
		assertNotNull(row.findViewById(R.id.chat_msg_image));
	}

	@Test
	public void aMessageFromASenderNotStoredYetComesWithTheNextSync() {
		Context app = RuntimeEnvironment.getApplication();
		DataManager dataManager = new DataManager(app);
		SyncUtils sync = new SyncUtils(app, Backend.preferences(), dataManager);
		boolean[] done = new boolean[1];
		// Message sync runs before any friend sync, so the sender is not stored yet and the
		// message is left out.
		sync.syncMessage(params -> done[0] = true, (BaseILertU) app);
		waitFor(() -> done[0]);
		assertTrue(dataManager.getChatMessages(friendId, Conversation.ConversationType.Friend, 0, "", id).isEmpty());

		// Pulls friends and groups the way Splash does; the same message then syncs in.
		Backend.sync();
		// Reset so waitFor waits for the second sync rather than passing at once.
		done[0] = false;
		sync.syncMessage(params -> done[0] = true, (BaseILertU) app);
		waitFor(() -> done[0]);
		assertEquals("hi Ann", dataManager.getChatMessages(friendId, Conversation.ConversationType.Friend, 0, "", id).get(0).getMessage());
	}

	@Test
	public void theMapShowsTheFriendsLastLocationAndMine() {
		startApp();
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(13.7);
		here.setLongitude(100.4);
		here.setTime(System.currentTimeMillis());
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Puts the user's own position into the shadow location manager as the GPS last known
		// location.
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		// The map gets the friend's id, name and conversation type as extras.
		Intent intent = new Intent().putExtra("id", friendId).putExtra("name", "Bob Ray")
				.putExtra("type", Conversation.ConversationType.Friend);
		GMaps maps = Robolectric.buildActivity(GMaps.class, intent).setup().get();
		List<Marker> markers = ((MapFragment) maps.getFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers();
		// Markers appear asynchronously; two are expected, the user's own first and then the
		// friend's.
		waitFor(() -> markers.size() == 2);
		Marker mine = markers.get(0), friend = markers.get(1);
		assertEquals(maps.getString(R.string.you_are_here), mine.getTitle());
		assertEquals(13.7, mine.getPosition().latitude, 1e-9);
		assertEquals("Bob Ray", friend.getTitle());
		// The friend's marker sits at the position sent with the message in setUp.
		assertEquals(13.75, friend.getPosition().latitude, 1e-9);
		assertEquals(100.5, friend.getPosition().longitude, 1e-9);
		assertNotNull(friend.getIcon());
	}
}
