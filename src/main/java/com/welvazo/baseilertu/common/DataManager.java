/*
 * Stores users, groups, group memberships, conversations and chat messages in the shared SQLite
 * database and maps rows back to entity objects. Each save method first selects by key, then
 * inserts when nothing matches or updates the matching row, so saving the same object twice does
 * not add a row. The Element overloads read a DOM element into an entity, derive a local image
 * path from the image URL, and pass the entity to the matching save. Reads run a query, convert
 * each row through a private cursor2 mapper, and close the cursor before returning. Times are
 * stored as GMT text in fullDateFormat and reformatted for display when chat messages are loaded.
 */
package com.welvazo.baseilertu.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.MimeTypeMap;

import com.welvazo.baseilertu.chat.MessageStatus;
import com.welvazo.baseilertu.chat.MessageType;
import com.welvazo.baseilertu.entity.ChatMessage;
import com.welvazo.baseilertu.entity.Conversation;
import com.welvazo.baseilertu.entity.Group;
import com.welvazo.baseilertu.entity.GroupUser;
import com.welvazo.baseilertu.entity.User;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Element;

public class DataManager {

	/**
	 * Folder for downloaded user and group images; the Element saves build paths here as
	 * folder/id.extension.
	 */
	String imagesFolder = "";
	private SQLiteDatabase db;
	/**
	 * Storage format for send and receive times, fixed to GMT and US locale so the text parses the
	 * same on every device; timeFormat has no zone set, so it shows times in the device's default
	 * zone.
	 */
	DateFormat fullDateFormat;
	DateFormat timeFormat;

	public DataManager(Context context) {
		// Every DataManager uses the one DbHandler singleton, so all instances share a single open
		// database; the tables are created on the first getWritableDatabase call.
		DbHandler dbHandler = DbHandler.getInstance(context);
		db = dbHandler.getWritableDatabase();

		imagesFolder = Utils.getInternalPath(context, "user_images");
		fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
		fullDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
	}

	/**
	 * Does nothing: the connection belongs to the shared DbHandler and stays open for other
	 * DataManager instances.
	 */
	public void close() {
	}

	/*
	 * USER
	 */

	public User getUser(long userId) {
		// Returns null when no row has this id; user.id is not unique in the schema, so only the
		// first matching row is read.
		String query = "SELECT * FROM " + DbHandler.TB_USER + " WHERE id = " + userId;
		Cursor cursor = db.rawQuery(query, null);

		User user = null;

		if (cursor.moveToFirst())
			user = cursor2User(cursor);

		if (!cursor.isClosed())
			cursor.close();

		return user;

	}

	public List<User> getUsers() {
		List<User> users = new ArrayList<>();

		// Lists only active users, in no defined order.
		String query = "SELECT * FROM " + DbHandler.TB_USER + " WHERE is_active = 1";
		Cursor cursor = db.rawQuery(query, null);

		if (cursor.moveToFirst()) {
			do {
				users.add(cursor2User(cursor));
			} while (cursor.moveToNext());
		}

		if (!cursor.isClosed())
			cursor.close();

		return users;
	}

	public List<User> getUsers(long groupId) {
		List<User> users = new ArrayList<>();

		String tbUser = DbHandler.TB_USER;
		String tbGroupUser = DbHandler.TB_GROUP_USER;

		// Members come from the group_user join and include inactive users; the name ordering here
		// has no NOCASE collation, unlike the search overload.
		String query = "SELECT * FROM " + tbUser + " u INNER JOIN " + tbGroupUser + " gu ON u.id = gu.user_id " + "WHERE gu.group_id = " + groupId + " " + "ORDER BY u.first_name, u.last_name";
		Cursor cursor = db.rawQuery(query, null);

		if (cursor.moveToFirst()) {
			do {
				users.add(cursor2User(cursor));
			} while (cursor.moveToNext());
		}

		if (!cursor.isClosed())
			cursor.close();

		return users;
	}

	public List<User> getUsers(User.UserType userType, String userName) {
		List<User> users = new ArrayList<>();
		String tbUser = DbHandler.TB_USER;

		// The name is matched against first and last name joined with no space, so "annsmith"
		// finds Ann Smith but "ann smith" does not; an empty userName becomes "%%" and matches
		// every active user of the type.
		String query = "SELECT * FROM " + tbUser + " u " + "WHERE u.is_active = 1 " + " AND u.user_type = " + userType.getValue() + " " + " AND (first_name || last_name) LIKE ? " + "ORDER BY first_name COLLATE NOCASE, last_name COLLATE NOCASE";
		Cursor cursor = db.rawQuery(query, new String[]{"%" + userName + "%"});

		if (cursor.moveToFirst()) {
			do {
				users.add(cursor2User(cursor));
			} while (cursor.moveToNext());
		}

		if (!cursor.isClosed())
			cursor.close();

		return users;
	}

	/**
	 * Upsert keyed on id: select first, then insert or update; the object passed in is returned
	 * unchanged.
	 */
	public User saveUser(User user) {
		ContentValues values = new ContentValues();
		values.put("email", user.getEmail());
		values.put("first_name", user.getFirstName());
		values.put("last_name", user.getLastName());
		values.put("tel_no", user.getTelNo());
		values.put("user_type", user.getUserType().getValue());
		values.put("is_active", user.isActive() ? 1 : 0);
		values.put("image_url", user.getImageUrl());
		values.put("image_path", user.getImagePath());

		String query = "SELECT * FROM " + DbHandler.TB_USER + " WHERE id = " + user.getId();
		Cursor cursor = db.rawQuery(query, null);

		if (!cursor.moveToFirst()) {
			// The id goes into the values only on insert so the row keeps the caller's id; an
			// update leaves id out and rewrites only the other columns.
			values.put("id", user.getId());
			db.insert(DbHandler.TB_USER, null, values);
		} else {
			String filter = "id = ?";
			String[] params = new String[]{String.valueOf(user.getId())};
			db.update(DbHandler.TB_USER, values, filter, params);
		}

		if (!cursor.isClosed())
			cursor.close();

		return user;
	}

	public User saveUser(Element element) {

		// The id attribute must parse as a long, otherwise NumberFormatException propagates before
		// anything is saved.
		long id = Long.parseLong(element.getAttribute("id"));
		String firstName = XMLUtils.getString(element, "given");
		String lastName = XMLUtils.getString(element, "family");
		String telNo = XMLUtils.getString(element, "phone");

		String imageUrl = XMLUtils.getString(element, "imageUrl");
		String imgExtension = MimeTypeMap.getFileExtensionFromUrl(imageUrl);
		// Example: id 7 with an image URL ending in 42.jpg gives imagesFolder/7.jpg; when the URL
		// has no extension the path ends in a bare dot.
		String imagePath = imagesFolder + "/" + id + "." + imgExtension;

		// Member is the default; any exception while reading or parsing user_type is printed and
		// the default kept.
		User.UserType userType = User.UserType.Member;

		try {
			String _userType = XMLUtils.getString(element, "user_type");
			userType = User.UserType.fromString(_userType);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Active only when the text is exactly "1".
		boolean isActive = XMLUtils.getString(element, "is_active").equals("1");
		// The element carries no email, so an empty string is saved and replaces any earlier email
		// on update.
		User u = new User(id, "", firstName, lastName, telNo, userType, isActive, imageUrl, imagePath);
		return saveUser(u);
	}

	/**
	 * Reads columns by name, so it works on plain user rows and on the group join, provided these
	 * column names are present in the row.
	 */
	private User cursor2User(Cursor cursor) {
		User user = new User();
		user.setId(cursor.getLong(cursor.getColumnIndex("id")));
		user.setEmail(cursor.getString(cursor.getColumnIndex("email")));
		user.setFirstName(cursor.getString(cursor.getColumnIndex("first_name")));
		user.setLastName(cursor.getString(cursor.getColumnIndex("last_name")));
		user.setTelNo(cursor.getString(cursor.getColumnIndex("tel_no")));
		user.setUserType(User.UserType.fromInt(cursor.getInt(cursor.getColumnIndex("user_type"))));
		user.setActive(cursor.getInt(cursor.getColumnIndex("is_active")) == 1);
		user.setImageUrl(cursor.getString(cursor.getColumnIndex("image_url")));
		user.setImagePath(cursor.getString(cursor.getColumnIndex("image_path")));

		return user;

	}

	/*
	 * GROUP
	 */

	public Group getGroup(long groupId) {
		// Returns null when no group has this id; only the first matching row is read.
		String query = "SELECT * FROM " + DbHandler.TB_GROUP + " WHERE id = " + groupId;
		Cursor cursor = db.rawQuery(query, null);

		Group group = null;

		if (cursor.moveToFirst())
			group = cursor2Group(cursor);

		if (!cursor.isClosed())
			cursor.close();

		return group;
	}

	public List<Group> getGroups(String groupName) {
		List<Group> groups = new ArrayList<>();

		String tbGroup = DbHandler.TB_GROUP;

		// Substring match on the group name with case-insensitive ordering; an empty name lists
		// every group.
		String query = "SELECT * FROM " + tbGroup + " WHERE group_name LIKE ? ORDER BY group_name COLLATE NOCASE";
		Cursor cursor = db.rawQuery(query, new String[]{"%" + groupName + "%"});

		if (cursor.moveToFirst()) {
			do {
				groups.add(cursor2Group(cursor));
			} while (cursor.moveToNext());
		}

		if (!cursor.isClosed())
			cursor.close();

		return groups;
	}

	/**
	 * Same select-then-insert-or-update pattern as saveUser; group type is stored as its text
	 * while user type is stored as an int.
	 */
	public Group saveGroup(Group group) {
		ContentValues values = new ContentValues();
		values.put("group_name", group.getGroupName());
		values.put("group_type", group.getGroupType().getText());
		values.put("total_member", group.getTotalMember());
		values.put("image_url", group.getImageUrl());
		values.put("image_path", group.getImagePath());

		String query = "SELECT * FROM " + DbHandler.TB_GROUP + " WHERE id = " + group.getId();
		Cursor cursor = db.rawQuery(query, null);

		if (!cursor.moveToFirst()) {
			values.put("id", group.getId());
			db.insert(DbHandler.TB_GROUP, null, values);
		} else {
			String filter = "id = ?";
			String[] params = new String[]{String.valueOf(group.getId())};
			db.update(DbHandler.TB_GROUP, values, filter, params);
		}

		if (!cursor.isClosed())
			cursor.close();

		return group;
	}

	public Group saveGroup(Element group) {

		long id = Long.parseLong(group.getAttribute("id"));

		// Starting from the stored group keeps its id and lets a fresh Group be built when none
		// exists; the name, type, member count and image fields are then overwritten from the XML.
		Group g = getGroup(id);

		if (g == null) {
			g = new Group();
			g.setId(id);
		}

		// Each tag is read through item(0); a missing tag makes item(0) null and getTextContent
		// throws.
		g.setGroupName(group.getElementsByTagName("groupname").item(0).getTextContent());
		g.setGroupType(Group.GroupType.fromString(group.getElementsByTagName("grouptype").item(0).getTextContent()));
		// The member text must be an integer, else NumberFormatException.
		g.setTotalMember(Integer.parseInt(group.getElementsByTagName("member").item(0).getTextContent()));

		String imageUrl = group.getElementsByTagName("groupimageUrl").item(0).getTextContent();
		g.setImageUrl(imageUrl);

		String imgExtension = MimeTypeMap.getFileExtensionFromUrl(imageUrl);
		String imagePath = imagesFolder + "/" + id + "." + imgExtension;
		g.setImagePath(imagePath);

		return saveGroup(g);
	}

	private Group cursor2Group(Cursor cursor) {
		Group group = new Group();
		group.setId(cursor.getLong(cursor.getColumnIndex("id")));
		group.setGroupName(cursor.getString(cursor.getColumnIndex("group_name")));
		group.setGroupType(Group.GroupType.fromString(cursor.getString(cursor.getColumnIndex("group_type"))));
		group.setTotalMember(cursor.getInt(cursor.getColumnIndex("total_member")));
		group.setImageUrl(cursor.getString(cursor.getColumnIndex("image_url")));
		group.setImagePath(cursor.getString(cursor.getColumnIndex("image_path")));

		return group;

	}

	/*
	 * CONVERSATION
	 */

	public Conversation getConversation(long conversationId, Conversation.ConversationType conversationType) {

		String query = "";

		// A Friend conversation takes its name and image from the user with the same id, any other
		// type from the group with the same id; LEFT JOIN still returns a conversation with no
		// match, leaving those fields null.
		if (conversationType.equals(Conversation.ConversationType.Friend))
			query = "SELECT c.*, (u.first_name || ' ' || u.last_name) AS u_name, u.image_url AS u_image_url, u.image_path AS u_image_path " + "FROM " + DbHandler.TB_CONVERSATION + " c " + "LEFT JOIN " + DbHandler.TB_USER + " u ON c.id = u.id " + " ";
		else
			query = "SELECT c.*, g.group_name AS g_name, g.image_url AS g_image_url, g.image_path AS g_image_path " + "FROM " + DbHandler.TB_CONVERSATION + " c " + "LEFT JOIN " + DbHandler.TB_GROUP + " g ON c.id = g.id " + " ";

		// The key is id plus type, so user 5 and group 5 are two separate conversations.
		query += " WHERE c.id = " + conversationId + " AND c.conversation_type = '" + conversationType.getText() + "'";

		Cursor cursor = db.rawQuery(query, null);

		Conversation conversation = null;

		if (cursor.moveToFirst())
			conversation = cursor2Conversation(cursor);

		if (!cursor.isClosed())
			cursor.close();

		return conversation;

	}

	public int getConversationTotalUnread() {
		// An aggregate query yields one row even when the table is empty, so moveToFirst succeeds.
		String query = "SELECT SUM(total_new_message) AS total FROM " + DbHandler.TB_CONVERSATION;
		Cursor cursor = db.rawQuery(query, null);

		int total = 0;

		if (cursor.moveToFirst())
			total = cursor.getInt(cursor.getColumnIndex("total"));

		if (!cursor.isClosed())
			cursor.close();

		return total;

	}

	public List<Conversation> getConversations() {
		List<Conversation> conversations = new ArrayList<>();

		// Each join is limited to its conversation type, so a row fills only the u_ or g_ columns
		// that cursor2Conversation will read; rows are sorted newest first by last_recieved
		// converted to whole seconds, so two conversations in the same second have no defined
		// order.
		String query = "SELECT c.*, (u.first_name || ' ' || u.last_name) AS u_name, u.image_url AS u_image_url, u.image_path AS u_image_path, " + "g.group_name AS g_name, g.image_url AS g_image_url, g.image_path AS g_image_path " + "FROM " + DbHandler.TB_CONVERSATION + " c "
				+ "LEFT JOIN " + DbHandler.TB_USER + " u ON c.conversation_type = '" + Conversation.ConversationType.Friend.getText() + "' AND c.id = u.id "
				+ "LEFT JOIN " + DbHandler.TB_GROUP + " g ON c.conversation_type = '" + Conversation.ConversationType.Group.getText() + "' AND c.id = g.id "
				+ " " + "ORDER BY strftime('%s', last_recieved) DESC";
		Cursor cursor = db.rawQuery(query, null);

		if (cursor.moveToFirst()) {
			do {
				conversations.add(cursor2Conversation(cursor));
			} while (cursor.moveToNext());
		}

		if (!cursor.isClosed())
			cursor.close();

		return conversations;
	}

	/**
	 * Upsert keyed by id plus conversation type; only unread count, last message and receive time
	 * are written on update.
	 */
	public Conversation saveConversation(Conversation conversation) {
		ContentValues values = new ContentValues();
		values.put("total_new_message", conversation.getTotalNewMessage());
		values.put("last_message", conversation.getLastMessage());

		String query = "SELECT * FROM " + DbHandler.TB_CONVERSATION + " WHERE id = " + conversation.getId() + " AND conversation_type = '" + conversation.getConversationType().getText() + "'";
		Cursor cursor = db.rawQuery(query, null);

		if (!cursor.moveToFirst()) {
			values.put("id", conversation.getId());
			values.put("conversation_type", conversation.getConversationType().getText());
			// A new conversation is stamped with the current GMT time and the object's own value
			// is ignored.
			values.put("last_recieved", fullDateFormat.format(new Date()));

			db.insert(DbHandler.TB_CONVERSATION, null, values);
		} else {
			// On update the caller's text is stored as is, so it needs the fullDateFormat layout
			// for the ordering in getConversations to parse it.
			values.put("last_recieved", conversation.getLastRecieved());

			String filter = "id = ? AND conversation_type = ?";
			String[] params = new String[]{String.valueOf(conversation.getId()), conversation.getConversationType().getText()};

			db.update(DbHandler.TB_CONVERSATION, values, filter, params);
		}

		if (!cursor.isClosed())
			cursor.close();

		return conversation;
	}

	/**
	 * The conversation type picks which alias set is read; getConversation selects only the set
	 * for its own type, so both branches find their columns.
	 */
	private Conversation cursor2Conversation(Cursor cursor) {
		Conversation conversation = new Conversation();
		conversation.setId(cursor.getLong(cursor.getColumnIndex("id")));
		conversation.setConversationType(Conversation.ConversationType.fromString(cursor.getString(cursor.getColumnIndex("conversation_type"))));
		conversation.setTotalNewMessage(cursor.getInt(cursor.getColumnIndex("total_new_message")));
		conversation.setLastMessage(cursor.getString(cursor.getColumnIndex("last_message")));
		conversation.setLastRecieved(cursor.getString(cursor.getColumnIndex("last_recieved")));

		if (conversation.getConversationType().equals(Conversation.ConversationType.Friend)) {
			conversation.setName(cursor.getString(cursor.getColumnIndex("u_name")));
			conversation.setImageUrl(cursor.getString(cursor.getColumnIndex("u_image_url")));
			conversation.setImagePath(cursor.getString(cursor.getColumnIndex("u_image_path")));
		} else {
			conversation.setName(cursor.getString(cursor.getColumnIndex("g_name")));
			conversation.setImageUrl(cursor.getString(cursor.getColumnIndex("g_image_url")));
			conversation.setImagePath(cursor.getString(cursor.getColumnIndex("g_image_path")));
		}

		return conversation;

	}

	/*
	 * CHAT
	 */

	public List<ChatMessage> getChatMessages(long conversationId, Conversation.ConversationType conversationType, int page, String dateDelimiter, long userId) {
		// Pages are zero-based with 50 rows each, newest first: page 2 gives OFFSET 100, the 101st
		// to 150th newest messages; the inner join drops messages whose sender has no user row.
		String query = "SELECT m.*, u.id AS u_id, u.email, u.first_name, u.last_name, u.tel_no, u.image_url AS u_image_url, u.image_path AS u_image_path " + "FROM " + DbHandler.TB_CHAT_MESSAGE + " m "
				+ "INNER JOIN " + DbHandler.TB_USER + " u ON m.sender_id = u.id " + " WHERE m.conversation_id = '" + conversationId + "' AND m.conversation_type = '" + conversationType.getText() + "' "
				+ "ORDER BY strftime('%Y-%m-%d %H:%M:%f', m.send_time) DESC " + "LIMIT 50 " + "OFFSET " + (page * 50);
		Cursor cursor = db.rawQuery(query, null);
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

		List<ChatMessage> messages = new ArrayList<>();

		// Rows arrive newest first and each is inserted at index 0, so the returned list runs
		// oldest first.
		if (cursor.moveToFirst())
			do {
				ChatMessage message = cursor2ChatMessage(cursor, true, userId);

				String sendDate = "";
				try {
					// A send time that fails to parse leaves the date empty, and that empty date
					// is still compared below.
					sendDate = df.format(fullDateFormat.parse(message.getSendTime()));
				} catch (ParseException e) {
				}

				message.setSendDate(sendDate);

				// dateDelimiter holds the date of the previous, newer row; on a change a separator
				// with that newer date goes in front of the newer messages. Example with
				// dateDelimiter "" and rows dated 02/03 then 01/03: the result is 01/03 messages,
				// a 02/03 separator, 02/03 messages, then a separator with "".
				if (!sendDate.equals(dateDelimiter)) {
					messages.add(0, new ChatMessage(dateDelimiter));
					dateDelimiter = sendDate;
				}

				try {
					// Replaces the stored GMT text with local hour:minute, e.g. stored 08:30 shows
					// as 10:30 in a GMT+2 zone; any failure leaves an empty time.
					message.setSendTime(timeFormat.format(fullDateFormat.parse(message.getSendTime())));
				} catch (Exception e) {
					message.setSendTime("");
				}

				messages.add(0, message);

			} while (cursor.moveToNext());

		if (!cursor.isClosed())
			cursor.close();

		return messages;
	}

	public ChatMessage saveMessage(ChatMessage message) {
		ContentValues values = new ContentValues();
		values.put("message_id", message.getMessageId());
		values.put("conversation_id", message.getConversationId());
		values.put("conversation_type", message.getConversationType().getText());
		values.put("message_type", message.getMessageType().getText());
		values.put("message_status", message.getMessageStatus().getValue());
		values.put("message", message.getMessage());
		values.put("image_url", message.getImageUrl());
		values.put("image_path", message.getImagePath());
		// The sender must be set, since its id is read without a null check.
		values.put("sender_id", message.getSender().getId());
		values.put("send_time", message.getSendTime());

		boolean doInsert = false;

		// Id 0 with no message_id marks a new local message, inserted without a lookup; otherwise
		// the row is found by local id or by message_id.
		if (message.getId() == 0 && (message.getMessageId() == null || message.getMessageId().isEmpty())) {
			doInsert = true;
		} else {
			String messageId = message.getMessageId();
			// a null message id never matches, so it is left out of the filter
			String query = "SELECT * FROM " + DbHandler.TB_CHAT_MESSAGE + " WHERE id = " + message.getId() + (messageId != null ? " OR message_id = ?" : "");

			Cursor cursor = db.rawQuery(query, messageId != null ? new String[]{messageId} : null);

			if (!cursor.moveToFirst())
				doInsert = true;
			else // a row found by message_id is updated under its own id
				message.setId(cursor.getLong(cursor.getColumnIndex("id")));

			if (!cursor.isClosed())
				cursor.close();
		}

		if (doInsert) {
			// insert returns the new row id, which becomes the message id for later updates.
			long id = db.insert(DbHandler.TB_CHAT_MESSAGE, null, values);
			message.setId(id);
		} else {
			String filter = "id = ?";
			String[] params = new String[]{String.valueOf(message.getId())};
			// An update rewrites every column in values, including sender and send time.
			db.update(DbHandler.TB_CHAT_MESSAGE, values, filter, params);
		}

		return message;
	}

	private ChatMessage cursor2ChatMessage(Cursor cursor, boolean fetchUser, long userId) {
		ChatMessage message = new ChatMessage();
		message.setId(cursor.getLong(cursor.getColumnIndex("id")));
		message.setMessageId(cursor.getString(cursor.getColumnIndex("message_id")));
		message.setConversationId(cursor.getLong(cursor.getColumnIndex("conversation_id")));
		message.setConversationType(Conversation.ConversationType.fromString(cursor.getString(cursor.getColumnIndex("conversation_type"))));
		message.setMessageType(MessageType.fromString(cursor.getString(cursor.getColumnIndex("message_type"))));
		message.setMessageStatus(MessageStatus.fromInt(cursor.getInt(cursor.getColumnIndex("message_status"))));
		message.setMessage(cursor.getString(cursor.getColumnIndex("message")));
		message.setImageUrl(cursor.getString(cursor.getColumnIndex("image_url")));
		message.setImagePath(cursor.getString(cursor.getColumnIndex("image_path")));
		message.setSendTime(cursor.getString(cursor.getColumnIndex("send_time")));

		// The sender is compared with userId to set the side: messages from userId get false,
		// every other sender gets true; u_id exists only in the join from getChatMessages.
		if (cursor.getLong(cursor.getColumnIndex("u_id")) == userId)
			message.setLeftSide(false);
		else
			message.setLeftSide(true);

		// With fetchUser false the sender is null; getChatMessages passes true.
		if (fetchUser) {
			User user = new User();
			user.setId(cursor.getLong(cursor.getColumnIndex("u_id")));
			user.setEmail(cursor.getString(cursor.getColumnIndex("email")));
			user.setFirstName(cursor.getString(cursor.getColumnIndex("first_name")));
			user.setLastName(cursor.getString(cursor.getColumnIndex("last_name")));
			user.setTelNo(cursor.getString(cursor.getColumnIndex("tel_no")));
			user.setImageUrl(cursor.getString(cursor.getColumnIndex("u_image_url")));
			user.setImagePath(cursor.getString(cursor.getColumnIndex("u_image_path")));
			message.setSender(user);
		} else {
			message.setSender(null);
		}
		return message;
	}

	/*
	 * GROUP-USER
	 */

	public void saveGroupUser(GroupUser groupUser) {

		// Membership is added only when the group and user pair is missing; an existing pair is
		// left as is and nothing is ever removed here.
		String query = "SELECT * FROM " + DbHandler.TB_GROUP_USER + " gu WHERE gu.group_id = " + groupUser.getGroupId() + " AND gu.user_id = " + groupUser.getUserId();

		Cursor cursor = db.rawQuery(query, null);

		if (!cursor.moveToFirst()) {
			ContentValues values = new ContentValues();
			values.put("group_id", groupUser.getGroupId());
			values.put("user_id", groupUser.getUserId());

			db.insert(DbHandler.TB_GROUP_USER, null, values);
		}

		if (!cursor.isClosed())
			cursor.close();
	}

}
