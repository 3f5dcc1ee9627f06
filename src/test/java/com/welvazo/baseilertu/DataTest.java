/*
 * Exercises the local data layer against a fresh state from Backend.reset(), with each test
 * building a new DataManager on the Robolectric application in setUp. The user and message helpers
 * save through DataManager and hand back what it returns, so tests can read back the ids it
 * assigns. Tests cover update by id for users and messages, name search, conversation order and
 * unread totals, paging of chat messages with date header rows, and group membership. They also
 * cover the database backup copy and how a request task and the sign-in screen behave with no
 * network.
 */
package com.welvazo.baseilertu;

import static com.welvazo.baseilertu.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.EditText;

import com.welvazo.baseilertu.activity.SignIn;
import com.welvazo.baseilertu.chat.MessageStatus;
import com.welvazo.baseilertu.chat.MessageType;
import com.welvazo.baseilertu.common.DataManager;
import com.welvazo.baseilertu.common.DbHandler;
import com.welvazo.baseilertu.common.RequestTask;
import com.welvazo.baseilertu.entity.ChatMessage;
import com.welvazo.baseilertu.entity.Conversation;
import com.welvazo.baseilertu.entity.Group;
import com.welvazo.baseilertu.entity.GroupUser;
import com.welvazo.baseilertu.entity.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
	private DataManager dataManager;

	@Before
	public void setUp() {
		Backend.reset();
		dataManager = new DataManager(RuntimeEnvironment.getApplication());
	}

	/**
	 * Saves a user with only id, names and type set, the other fields empty or true, and returns
	 * the object saveUser gives back.
	 */
	private User user(long id, String first, String last, User.UserType type) {
		return dataManager.saveUser(new User(id, "", first, last, "", type, true, "", ""));
	}

	/**
	 * Every message goes into the Friend conversation with id 7 as sent text "text <id>", so
	 * getChatMessages(7, Friend, ...) pages through all of them.
	 */
	private ChatMessage message(String id, User sender, String time) {
		return dataManager.saveMessage(new ChatMessage(id, 7, Conversation.ConversationType.Friend, MessageType.Text,
				MessageStatus.Sent, "text " + id, "", "", sender, time));
	}

	@Test
	public void savingAUserTwiceKeepsOneRowAndFriendsAreFoundByTheirJoinedName() {
		user(1, "John", "Smith", User.UserType.Friend);
		// Same id 1 again: the count of 3 below shows this updates the first row, and the last
		// name read back is the second one.
		user(1, "John", "Smithers", User.UserType.Friend);
		user(2, "Jane", "Doe", User.UserType.Friend);
		user(3, "John", "Ray", User.UserType.Request);

		assertEquals(3, dataManager.getUsers().size());
		assertEquals("Smithers", dataManager.getUser(1).getLastName());
		// Search matches first and last name joined with no space, so "nSmith" hits "JohnSmithers"
		// while "John Smith" with a space finds nothing; an empty term returns both friends and
		// leaves out user 3, who is a Request.
		List<User> found = dataManager.getUsers(User.UserType.Friend, "nSmith");
		assertEquals(1, found.size());
		assertEquals(1, found.get(0).getId());
		assertEquals(0, dataManager.getUsers(User.UserType.Friend, "John Smith").size());
		assertEquals(2, dataManager.getUsers(User.UserType.Friend, "").size());
	}

	@Test
	public void conversationsComeNewestFirstWithTheirUnreadTotal() {
		user(1, "John", "Smith", User.UserType.Friend);
		// With no conversations stored the unread total is 0.
		assertEquals(0, dataManager.getConversationTotalUnread());
		for (long id = 1; id <= 3; id++) {
			Conversation conversation = new Conversation();
			conversation.setId(id);
			conversation.setConversationType(Conversation.ConversationType.Friend);
			// Each conversation is saved bare and then again with its counts, so the second save
			// must update the same row; conversation 1 gets the latest last-received day and
			// conversation 3 the earliest.
			dataManager.saveConversation(conversation);
			conversation.setTotalNewMessage((int) id);
			conversation.setLastRecieved("2020-01-0" + (4 - id) + " 10:00:00.000");
			dataManager.saveConversation(conversation);
		}
		List<Conversation> conversations = dataManager.getConversations();
		assertEquals(1, conversations.get(0).getId());
		// Conversation 1 carries the name of user 1, whose id it shares.
		assertEquals("John Smith", conversations.get(0).getName());
		assertEquals(3, conversations.get(2).getId());
		// Unread counts 1 + 2 + 3 sum to 6.
		assertEquals(6, dataManager.getConversationTotalUnread());
	}

	@Test
	public void messagesComeInPagesOfFiftyWithDateHeaders() {
		User sender = user(5, "Bob", "Ray", User.UserType.Friend);
		for (int i = 0; i < 60; i++) {
			// Messages m0 to m29 fall on the first day and m30 to m59 on the second, at minutes 0
			// to 29, so send order matches index order.
			message("m" + i, sender, String.format("2020-01-%02d 10:%02d:00.000", i < 30 ? 1 : 2, i % 30));
		}
		// Page 0 holds the newest 50 messages, m10 to m59, oldest first: m10 to m29 at 0 to 19, an
		// Info row carrying the second day's date at 20, then m30 to m59 at 21 to 50.
		List<ChatMessage> first = dataManager.getChatMessages(7, Conversation.ConversationType.Friend, 0, "02/01/2020", 1);
		// the 30 messages of 2 January, a header for them, then 20 of 1 January
		assertEquals(51, first.size());
		assertEquals("text m10", first.get(0).getMessage());
		assertEquals(MessageType.Info, first.get(20).getMessageType());
		assertEquals("02/01/2020", first.get(20).getMessage());
		assertEquals("text m59", first.get(50).getMessage());
		// m59, sent by user 5, is marked for the left side.
		assertTrue(first.get(50).isLeftSide());

		// Page 1, given the send date of page 0's first row, holds the ten oldest messages, m0 to
		// m9, and no Info row; they share that row's day.
		List<ChatMessage> second = dataManager.getChatMessages(7, Conversation.ConversationType.Friend, 1,
				first.get(0).getSendDate(), 1);
		assertEquals(10, second.size());
		assertEquals("text m0", second.get(0).getMessage());

		// the same message id, with no local id, updates its row
		ChatMessage again = dataManager.saveMessage(new ChatMessage("m59", 7, Conversation.ConversationType.Friend,
				MessageType.Text, MessageStatus.Sent, "edited", "", "", sender, "2020-01-02 10:29:00.000"));
		// The returned local id equals the one m59 already had, so no second row was made.
		assertEquals(first.get(50).getId(), again.getId());
		// Counting only non-Info rows over both pages, read with an empty date, gives 60 messages,
		// so the resave left no duplicate.
		int rows = 0;
		for (int page = 0; page < 2; page++) {
			for (ChatMessage row : dataManager.getChatMessages(7, Conversation.ConversationType.Friend, page, "", 1)) {
				rows += row.getMessageType() == MessageType.Info ? 0 : 1;
			}
		}
		assertEquals(60, rows);
		// Index 50 of page 0 is m59 again, now with the edited text.
		assertEquals("edited", dataManager.getChatMessages(7, Conversation.ConversationType.Friend, 0, "02/01/2020", 1).get(50).getMessage());
	}

	@Test
	public void groupMembersComeFromTheGroupUserRows() {
		user(1, "Zoe", "Ray", User.UserType.Friend);
		user(2, "Amy", "Lee", User.UserType.Member);
		user(3, "Tom", "Poe", User.UserType.Friend);
		Group group = new Group();
		group.setId(9);
		group.setGroupName("Team");
		group.setGroupType(Group.GroupType.fromString("T"));
		dataManager.saveGroup(group);
		dataManager.saveGroupUser(new GroupUser(9, 1));
		dataManager.saveGroupUser(new GroupUser(9, 2));
		// The pair for user 2 is saved twice; the member count of 2 below shows it is returned
		// once.
		dataManager.saveGroupUser(new GroupUser(9, 2));

		List<User> members = dataManager.getUsers(9);
		assertEquals(2, members.size());
		// Amy, user 2, comes before Zoe, user 1, so members are not listed by id; user 3 has no
		// group row and is left out.
		assertEquals("Amy", members.get(0).getFirstName());
		// Group search matches part of the name, "ea" inside "Team".
		assertEquals(1, dataManager.getGroups("ea").size());
	}

	@Test
	public void copyDbBacksTheDatabaseUpToTheAppsOwnExternalFolder() {
		user(1, "John", "Smith", User.UserType.Friend);
		// The copy lands under the app's own external files folder, not at the top of external
		// storage, and a toast reports success.
		DbHandler.copyDB(RuntimeEnvironment.getApplication());
		File copy = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "policeiludb.db");
		assertTrue(copy.length() > 0);
		assertFalse(new File(Environment.getExternalStorageDirectory(), "policeiludb.db").exists());
		assertEquals("Backup successful!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withNoNetworkTheListenerGetsNullAndTheScreenStays() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing both the active network info and the network list leaves the device with no
		// connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		shadowOf(connectivity).clearAllNetworks();
		// A one-element array lets the lambda record the result; the sentinel tells a null result
		// apart from no call at all.
		String[] result = { "not called" };
		new RequestTask(RuntimeEnvironment.getApplication(), results -> result[0] = results)
				.execute("http://api.example/hybrid/user/sign-in", "<lertParams/>");
		waitFor(() -> !"not called".equals(result[0]));
		// Offline, the listener is called with null instead of a reply.
		assertEquals(null, result[0]);

		SignIn signIn = Robolectric.buildActivity(SignIn.class).setup().get();
		Backend.type(signIn, R.id.signin_txtUsername, "ann@test.example");
		signIn.signIn(null);
		// Runs queued main-thread work so any reaction to the failed sign-in has happened before
		// the checks: the screen stays open with the typed username still in place.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(signIn.isFinishing());
		assertEquals("ann@test.example", ((EditText) signIn.findViewById(R.id.signin_txtUsername)).getText().toString());
	}
}
