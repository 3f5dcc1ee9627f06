/*
 * Drives the friends and groups screens end to end against Backend, with three accounts set up
 * fresh before each test: Ann signed into the app, Bob already her friend, and Cat with a pending
 * request to Ann, plus a type T group that Bob creates. Tests open MainTab on its U tab, read the
 * section headers of the expandable list, tap rows and dialog items, and follow started activities
 * such as AddFriend, AddGroup and JoinGroup. finishWith hands their results back to MainTab.
 * Backend.sync and waitFor bring the local store and the asynchronous requests in line before the
 * checks.
 */
package com.welvazo.baseilertu;

import static com.welvazo.baseilertu.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.welvazo.baseilertu.activity.AddFriend;
import com.welvazo.baseilertu.activity.AddGroup;
import com.welvazo.baseilertu.activity.JoinGroup;
import com.welvazo.baseilertu.activity.MainTab;
import com.welvazo.baseilertu.chat.Chat;
import com.welvazo.baseilertu.common.CacheUtils;
import com.welvazo.baseilertu.common.DataManager;
import com.welvazo.baseilertu.entity.Conversation;
import com.welvazo.baseilertu.entity.Group;
import com.welvazo.baseilertu.entity.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
	/**
	 * Emails and backend ids of the three accounts, and the name of Bob's group; all are new for
	 * each test.
	 */
	private String email, friendEmail, askerEmail, group;
	private long id, friendId, askerId;

	@Before
	public void setUp() {
		Backend.reset();
		email = Backend.newEmail();
		friendEmail = Backend.newEmail();
		askerEmail = Backend.newEmail();
		id = Backend.signUp(email, "Ann", "Lee");
		friendId = Backend.signUp(friendEmail, "Bob", "Ray");
		askerId = Backend.signUp(askerEmail, "Cat", "Poe");
		// Makes Ann and Bob friends on the backend.
		Backend.befriend(email, friendEmail, friendId, id);
		// Cat asks Ann to be friends, so Ann has one pending request.
		Backend.call("shoplomo.friend-add", askerEmail, "pw", "<user id=\"" + id + "\"/>");
		// The group name takes the first eight characters of Bob's new email so it differs from
		// test to test; Bob creates it, so Ann is not in it yet.
		group = "g" + friendEmail.substring(0, 8);
		Backend.call("shoplomo.group-add", friendEmail, "pw", "<groupname>" + group + "</groupname><grouptype>T</grouptype>");
		// Signs the app in as Ann, the account every screen below shows.
		Backend.signInApp(email);
	}

	private MainTab openTabU() {
		MainTab mainTab = Robolectric.buildActivity(MainTab.class).setup().get();
		// Runs the main-thread work queued while the activity started, before the caller reads the
		// tab.
		shadowOf(Looper.getMainLooper()).idle();
		return mainTab;
	}

	/**
	 * Builds the header view of a section from the adapter and reads its text, such as "Friends
	 * (1)".
	 */
	private static String header(ExpandableListView list, int position) {
		return ((android.widget.TextView) list.getExpandableListAdapter().getGroupView(position, true, null, list)
				.findViewById(R.id.lv_header_text)).getText().toString();
	}

	private static void enter(View field) {
		// Sends a full Enter key press, down then up, the way a keyboard submits a search field.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	/** Hands the started activity's result back to MainTab, as the phone does. */
	private static void finishWith(MainTab mainTab, Intent started, int resultCode) {
		shadowOf(mainTab).receiveResult(started, resultCode, new Intent());
		// Idling lets MainTab's reaction to the result run before the caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theUTabListsRequestsGroupsAndFriendsAndSearchesThem() {
		// Syncs the backend data into the local store first, so the tab has Cat's request and Bob
		// to list.
		Backend.sync();
		MainTab mainTab = openTabU();
		ExpandableListView list = (ExpandableListView) mainTab.findViewById(R.id.lv_friends);
		// Sections run Requests, Group, Friends, each header with its row count: one request from
		// Cat, no groups for Ann, one friend.
		assertEquals("Requests (1)", header(list, 0));
		assertEquals("Group (0)", header(list, 1));
		assertEquals("Friends (1)", header(list, 2));

		Backend.type(mainTab, R.id.u_txtSearch, "Bo");
		enter(mainTab.findViewById(R.id.u_txtSearch));
		// Searching "Bo" leaves two sections, with the Friends section holding Bob second.
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		assertEquals("Friends (1)", header(list, 1));
	}

	@Test
	public void acceptingARequestTellsTheBackendAndResyncs() {
		Backend.sync();
		MainTab mainTab = openTabU();
		assertTrue(Backend.tap(mainTab.findViewById(R.id.lv_friends), "Cat Poe"));
		// Item 0 of the dialog that the request row opens is the choice that accepts it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		DataManager dataManager = new DataManager(mainTab);
		// Acceptance is asynchronous; the wait ends once Cat's local row has become a Friend.
		waitFor(() -> dataManager.getUser(askerId).getUserType() == User.UserType.Friend);
		ExpandableListView list = (ExpandableListView) mainTab.findViewById(R.id.lv_friends);
		// Friends is the last section and now counts Bob and Cat; the backend also lists a Friend
		// entry for Cat.
		assertEquals("Friends (2)", header(list, list.getExpandableListAdapter().getGroupCount() - 1));
		assertTrue(Backend.call("shoplomo.friend-list", askerEmail, "pw", "").contains("<user_type>Friend</user_type>"));
	}

	@Test
	public void tappingAGroupOpensItsChat() {
		// Ann joins Bob's group on the backend, so after the sync the group has two members and
		// shows in Ann's Group section.
		Backend.call("shoplomo.group-join", email, "pw", "<groupname>" + group + "</groupname>");
		Backend.sync();
		// a user's picture cached under the group's id is not the group's
		Bitmap userImage = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// The key is the "u_" prefix plus the group's local id, the form a user picture is cached
		// under.
		CacheUtils.addBitmapToMemoryCache("u_" + new DataManager(RuntimeEnvironment.getApplication()).getGroups(group).get(0).getId(), userImage);
		MainTab mainTab = openTabU();
		ExpandableListView list = (ExpandableListView) mainTab.findViewById(R.id.lv_friends);
		// Row 0 of section 1 is the group's row; its image must not be the bitmap cached for a
		// user with the same id.
		ImageView image = (ImageView) list.getExpandableListAdapter().getChildView(1, 0, false, null, list).findViewById(R.id.friends_image);
		assertFalse(image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() == userImage);
		// Group rows read as the name with the member count in brackets.
		assertTrue(Backend.tap(mainTab.findViewById(R.id.lv_friends), group + " (2)"));
		// Tapping the group opens Chat for a Group conversation titled with the group name.
		Intent chat = shadowOf(mainTab).getNextStartedActivity();
		assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
		assertEquals(Conversation.ConversationType.Group, chat.getSerializableExtra("type"));
		assertEquals(group, chat.getStringExtra("title"));
	}

	@Test
	public void addFriendSearchesPageByPageAndSendsARequest() {
		// All twelve new users share a first name built from Cat's email, so a search on it finds
		// them; the map ties each backend id to its email for the check at the end.
		String name = "Zed" + askerEmail.substring(0, 6);
		java.util.Map<Long, String> emails = new java.util.HashMap<>();
		for (int i = 0; i < 12; i++) {
			String other = Backend.newEmail();
			emails.put(Backend.signUp(other, name, "N" + i), other);
		}
		MainTab mainTab = openTabU();
		mainTab.findViewById(R.id.view_topright).performClick();
		// Item 2 of the top-right menu starts AddFriend for a result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ShadowActivity.IntentForResult started = shadowOf(mainTab).getNextStartedActivityForResult();
		assertEquals(AddFriend.class.getName(), started.intent.getComponent().getClassName());

		AddFriend addFriend = Robolectric.buildActivity(AddFriend.class, started.intent).setup().get();
		ListView list = (ListView) addFriend.findViewById(R.id.lv_users);
		Backend.type(addFriend, R.id.addfriend_search, name);
		enter(addFriend.findViewById(R.id.addfriend_search));
		// The first search reply brings the adapter to 11 entries.
		waitFor(() -> list.getAdapter().getCount() == 11);
		// Selecting row 9 and forcing a measure and layout brings the list's end into view, which
		// lets the next page load; the wait ends at 12 entries.
		list.setSelection(9);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		waitFor(() -> list.getAdapter().getCount() == 12);

		User first = (User) list.getItemAtPosition(0);
		// Tapping Add on the first user sends Ann's request and takes that user out of the list,
		// one entry fewer.
		list.getAdapter().getView(0, null, list).findViewById(R.id.users_btnAdd).performClick();
		waitFor(() -> list.getAdapter().getCount() == 11);
		assertFalse(first.equals(list.getItemAtPosition(0)));
		// The backend now lists Ann, with her given name, as a Request for that user.
		String theirs = Backend.call("shoplomo.friend-list", emails.get(first.getId()), "pw", "");
		assertTrue(theirs, theirs.contains("<V3user id=\"" + id + "\"><given>Ann</given>"));
		assertTrue(theirs, theirs.contains("<user_type>Request</user_type>"));
	}

	@Test
	public void addGroupSavesTheGroupAndTheUTabReloads() {
		MainTab mainTab = openTabU();
		mainTab.findViewById(R.id.view_topright).performClick();
		// Item 0 of the top-right menu starts AddGroup for a result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult started = shadowOf(mainTab).getNextStartedActivityForResult();
		ActivityController<AddGroup> controller = Robolectric.buildActivity(AddGroup.class, started.intent).setup();
		// a picture from the gallery, with the screen recreated while the gallery is open
		controller.get().changeImage(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		AddGroup addGroup = controller.recreate().get();
		shadowOf(addGroup).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(AccountTest.picture())));
		assertEquals("com.android.camera.action.CROP", shadowOf(addGroup).getNextStartedActivityForResult().intent.getAction());
		// A name tied to Ann's email keeps it apart from other tests' groups.
		String name = "new" + email.substring(0, 6);
		Backend.type(addGroup, R.id.addgroup_txtGroupId, name);
		addGroup.findViewById(R.id.addgroup_btnAdd).performClick();
		// Adding is asynchronous; the activity finishes once the backend answers.
		waitFor(() -> addGroup.isFinishing());

		assertEquals(Activity.RESULT_OK, shadowOf(addGroup).getResultCode());
		Group saved = new DataManager(addGroup).getGroups(name).get(0);
		// The new group is stored locally with one member, its creator.
		assertEquals(1, saved.getTotalMember());
		// Passing RESULT_OK back makes MainTab reload the U tab, which then lists the group with
		// "(1)".
		finishWith(mainTab, started.intent, Activity.RESULT_OK);
		ExpandableListView list = (ExpandableListView) mainTab.findViewById(R.id.lv_friends);
		assertTrue(Backend.tap(list, name + " (1)"));
	}

	@Test
	public void joinGroupResyncsFriendsAndGroups() {
		MainTab mainTab = openTabU();
		mainTab.findViewById(R.id.view_topright).performClick();
		// Item 1 of the top-right menu starts JoinGroup.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult started = shadowOf(mainTab).getNextStartedActivityForResult();
		JoinGroup joinGroup = Robolectric.buildActivity(JoinGroup.class, started.intent).setup().get();
		Backend.type(joinGroup, R.id.joingroup_txtGroupId, group);
		joinGroup.findViewById(R.id.joingroup_btnJoin).performClick();
		waitFor(() -> joinGroup.isFinishing());
		// JoinGroup finishes with result code 1419 rather than RESULT_OK.
		assertEquals(1419, shadowOf(joinGroup).getResultCode());

		// Given 1419, MainTab resyncs: the group, its two members (Bob and Ann) and Bob himself
		// reach the local store, and the reloaded list in time shows the group with "(2)".
		finishWith(mainTab, started.intent, 1419);
		DataManager dataManager = new DataManager(mainTab);
		waitFor(() -> dataManager.getGroups(group).size() == 1);
		Group joined = dataManager.getGroups(group).get(0);
		assertEquals(2, dataManager.getUsers(joined.getId()).size());
		assertNotNull(dataManager.getUser(friendId));
		// The tap is retried until the reloaded list holds the group row.
		waitFor(() -> Backend.tap(mainTab.findViewById(R.id.lv_friends), group + " (2)"));
	}

	@Test
	public void joiningAnUnknownGroupShowsTheError() {
		JoinGroup joinGroup = Robolectric.buildActivity(JoinGroup.class).setup().get();
		Backend.type(joinGroup, R.id.joingroup_txtGroupId, "no such group");
		// Calls the join handler directly, with no view.
		joinGroup.joinGroup(null);
		waitFor(() -> Backend.alertMessage() != null);
		// The error shows in an alert and the screen stays open so the name can be changed.
		assertEquals("No group has this name", Backend.alertMessage());
		assertFalse(joinGroup.isFinishing());
	}
}
