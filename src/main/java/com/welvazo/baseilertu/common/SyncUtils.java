/*
 * Pulls friends, groups and chat messages from the server as XML and stores them through
 * DataManager. Each sync builds a request with Utils.generateRequest from the date saved after the
 * previous sync, runs it on a SyncTask, parses the reply on the main thread and saves the server's
 * lastedUpdateDate so the next request resumes there. Friend and message syncs call themselves
 * again while haveMoreItems is true. Message syncs also use flags on the app object to queue a
 * call made while one is running.
 */
package com.welvazo.baseilertu.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.welvazo.baseilertu.chat.MessageStatus;
import com.welvazo.baseilertu.chat.MessageType;
import com.welvazo.baseilertu.entity.ChatMessage;
import com.welvazo.baseilertu.entity.Conversation;
import com.welvazo.baseilertu.entity.GroupUser;
import com.welvazo.baseilertu.entity.User;

import java.io.File;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SyncUtils {
	private SharedPreferences preferences;
	private Context context;
	private DataManager dataManager;
	/**
	 * Only the latest request is held, so cancel stops that one; a cancelled AsyncTask skips
	 * onPostExecute, so its callback never runs.
	 */
	private SyncTask task;
	private boolean groupsChanged = false;
	private boolean friendsChanged = false;
	/**
	 * Shared by the friend and message syncs, each resetting it before its own request.
	 */
	private boolean hasMore = false;
	/**
	 * Stays 0 until the user id preference is set; used to tell the user's own messages from
	 * others'.
	 */
	private long myId = 0;
	private int timeout = 2; // minutes

	public SyncUtils(Context context, SharedPreferences preferences, 
			DataManager dataManager) {
		this.context = context;
		this.preferences = preferences;
		this.dataManager = dataManager;
		
		this.myId = preferences.getLong("pref_user_id", 0);
	}

	public void cancel() {
		if (task != null) {
			task.cancel(true);
		}
	}
	
	public boolean isGroupsChanged() {
		return groupsChanged;
	}
	
	public boolean isFriendsChanged() {
		return friendsChanged;
	}
	
	/**
	 * Fetches friends changed since the saved date, page by page: after each page the date is
	 * saved and, while more items remain, the method calls itself with the new date. The callback
	 * runs once, without arguments, after the last page or an error.
	 */
	public void syncUser(final SyncCallback callback) {
		String filter = "";
		// Reset on each call, including repeat calls for later pages, so friendsChanged reflects
		// the last page handled.
		hasMore = false;
		friendsChanged = false;
		String datetime = preferences.getString("pref_last_synced_user", "");
		
		String msg = Utils.generateRequest("shoplomo.friend-list", context, preferences, datetime, filter);
		
		task = (SyncTask) new SyncTask(context) {
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Empty means cancelled or offline, null means the request failed; both skip
				// straight to the callback.
				if (result != null && !result.isEmpty()) {
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					try {
						DocumentBuilder builder = factory
								.newDocumentBuilder();
						Document document = builder.parse(new InputSource(
								new StringReader(result)));
						// check error
						if (document.getElementsByTagName("errorDesc").getLength() > 0) {
							// On a server error nothing is saved, so the next sync retries from
							// the same date.
							String errorMsg = document.getElementsByTagName("errorDesc").item(0).getTextContent();
							Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
						}
						else {
							NodeList nodes = document.getElementsByTagName("V3user");
							int totalNodes = nodes.getLength();
							List<User> users = null;
							if (totalNodes > 0) {
								users = new ArrayList<User>();
								friendsChanged = true;
							}
							for (int i = 0; i < totalNodes; i++) {
								Element element = (Element)nodes.item(i);
								// Users for which saveUser returns null are skipped; for stored
								// ones the image file and bitmap u_<id> are dropped so the picture
								// reloads.
								User user = dataManager.saveUser(element);
								if (user != null) {
									users.add(user);
									// remove cache
									File f = new File(user.getImagePath());
									if (f.exists())
										f.delete();
									CacheUtils.removeBitmapFromMemCache("u_" + user.getId());
								}
							}
							// If this tag is missing the exception is caught below: the date is
							// not saved and hasMore stays false.
							String lastedUpdateDate = document.getElementsByTagName("lastedUpdateDate").item(0).getTextContent();
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("pref_last_synced_user", lastedUpdateDate);
							editor.apply();
							// haveMoreItems
							try {
								// A missing tag or any text other than true ends paging.
								hasMore = Boolean.parseBoolean(document.getElementsByTagName("haveMoreItems").item(0).getTextContent()); 
							} 
							catch (Exception ex) {
								hasMore = false;
							}
						}
					} 
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				if (hasMore) {
					syncUser(callback);
				}
				else if (callback != null) {
					callback.onSyncFinished();
				}
			}
		}.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/v3_shoplomo/friend/List", msg); 
	}
	
	/**
	 * Fetches changed groups in one request, without paging. Each V3user under a group, at any
	 * depth, is stored as a GroupUser link by its id attribute; a non-numeric id throws, and then
	 * the rest of the reply and the date are not saved.
	 */
	public void syncGroup(final SyncCallback callback) {
		groupsChanged = false;
		String filter = "<getuseringroup>0</getuseringroup>";
		String datetime = preferences.getString("pref_last_synced_group", "");
		String msg = Utils.generateRequest("shoplomo.group-list-sync", context, preferences, datetime, filter);
		
		task = (SyncTask) new SyncTask(context) {
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (result != null && !result.isEmpty()) {
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					try {
						DocumentBuilder builder = factory
								.newDocumentBuilder();
						Document document = builder.parse(new InputSource(
								new StringReader(result)));
						// check error
						if (document.getElementsByTagName("errorDesc").getLength() > 0) {
							String errorMsg = document.getElementsByTagName("errorDesc").item(0).getTextContent();
							Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
						}
						else {
							// parse xml
							NodeList nodes = document.getElementsByTagName("V3group");
							int totalNodes = nodes.getLength();
							if (totalNodes > 0) {
								groupsChanged = true;
							}
							for (int i = 0; i < totalNodes; i++) {
								// groups
								Element group = (Element)nodes.item(i);
								long groupId = dataManager.saveGroup(group).getId();
								// users
								NodeList users = group.getElementsByTagName("V3user");
								int totalUser = users.getLength();
								long userId;
								for (int j = 0; j < totalUser; j++) {
									Element user = (Element)users.item(j);
									userId = Long.parseLong(user.getAttribute("id"));
									dataManager.saveGroupUser(new GroupUser(groupId, userId));
								}
							}

							String lastedUpdateDate = document.getElementsByTagName("lastedUpdateDate").item(0).getTextContent();
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("pref_last_synced_group", lastedUpdateDate);
							editor.apply();
						}
					} 
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				if (callback != null) {
					callback.onSyncFinished();
				}
			}
		}.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/v3_shoplomo/group/list", msg);
	}
	
	/**
	 * Fetches chat messages since the saved date and passes each page to the callback as a
	 * List<ChatMessage>, or null if the page had none or failed. The app's syncing flag keeps one
	 * request in flight; a call made meanwhile only sets the queueing flag.
	 */
	public void syncMessage(final SyncCallback callback, final BaseILertU app) {
		
		if (app.getLastSync() == null) {
			app.setSyncingMessage(false);
		} 
		else {
			// calculate minutes
			long diff = (new Date().getTime() - app.getLastSync().getTime()) / (60 * 1000);
			if (diff > timeout) // if exceeds timeout
				app.setSyncingMessage(false);
		}
		if (app.isSyncingMessage()) {
			app.setQueueing(true);
		} 
		else {
			hasMore = false;
			String filter = "";
			String datetime = preferences.getString("pref_last_synced_message", "");
			
			// The first sync starts seven days back, in the device's time zone.
			if (datetime.isEmpty()) {
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.DAY_OF_MONTH, -7);
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
				datetime = sdf.format(calendar.getTime());
			}
			String msg =
					Utils.generateRequest("shoplomo.chat-list", context, preferences, datetime, filter);
			
			app.setSyncingMessage(true);
			app.setLastSync(new Date());
			task = (SyncTask) new SyncTask(context) {
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					List<ChatMessage> messages = null;
					if (result != null && !result.isEmpty()) {
						DocumentBuilderFactory factory = DocumentBuilderFactory
								.newInstance();
						try {
							DocumentBuilder builder = factory
									.newDocumentBuilder();
							Document document = builder.parse(new InputSource(
									new StringReader(result)));
							// check error
							if (document.getElementsByTagName("errorDesc").getLength() > 0) {
								String errorMsg = document.getElementsByTagName("errorDesc").item(0).getTextContent();
								Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
							}
							else {
								NodeList nodes = document.getElementsByTagName("message");
								int totalNodes = nodes.getLength();
								if (totalNodes > 0) {
									messages = new ArrayList<ChatMessage>();
								}
								// A sender that is not stored yet stops the sync before its message, so the sync
								// date stays before it and a later sync, once the sender is stored, fetches it.
								boolean senderMissing = false;
								String syncedUntil = preferences.getString("pref_last_synced_message", "");
								// Stops at the first unknown sender; messages before it in this
								// page stay saved.
								for (int i = 0; i < totalNodes && !senderMissing; i++) {
									Element element = (Element)nodes.item(i);
									String messageId = element.getAttribute("id");
									MessageType messageType = MessageType.fromString(
											element.getElementsByTagName("message_type").item(0).getTextContent());
									String msg = element.getElementsByTagName("message_text").item(0).getTextContent();
									long userId = Long.parseLong(element.getElementsByTagName("sender_user_id").item(0).getTextContent());
									User user = dataManager.getUser(userId);
									if (user != null) {
										// Direct chats from others are keyed by sender id; own
										// messages and group messages by target_gang_id. Example:
										// user 5 writes to me directly, so the conversation is 5.
										long conversationId = userId;
										Conversation.ConversationType conversationType = Conversation.ConversationType.fromString(
												element.getElementsByTagName("target_gang_type").item(0).getTextContent());
										
										if (userId == myId 
												|| conversationType.equals(Conversation.ConversationType.Group)) {
											conversationId = Long.parseLong(
													element.getElementsByTagName("target_gang_id").item(0).getTextContent());
										}
										String msgDatetime = element.getElementsByTagName("send_date_time").item(0).getTextContent();
										ChatMessage chatMessage = new ChatMessage(messageId, conversationId, 
												conversationType, messageType, MessageStatus.Sent, msg, "", "", 
												user, msgDatetime);
										
										chatMessage = dataManager.saveMessage(chatMessage);
										if (userId != myId)
											chatMessage.setLeftSide(true);
										
										messages.add(chatMessage);
										syncedUntil = msgDatetime;
									} else {
										senderMissing = true;
									}
								}
								// Send date of the last stored message, or the old date if none
								// was stored; otherwise the server's date.
								String lastedUpdateDate = senderMissing ? syncedUntil
										: document.getElementsByTagName("lastedUpdateDate").item(0).getTextContent();
								SharedPreferences.Editor editor = preferences.edit();
								editor.putString("pref_last_synced_message", lastedUpdateDate);
								editor.apply();
								// haveMoreItems
								try {
									hasMore = !senderMissing && Boolean.parseBoolean(document.getElementsByTagName("haveMoreItems").item(0).getTextContent());
								} 
								catch (Exception ex) {
									hasMore = false;
								}
							}
						} 
						catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					// Cleared before any follow-up call, which would otherwise only queue itself.
					app.setSyncingMessage(false);
					if (hasMore == false) {
						if (callback != null) {
							callback.onSyncFinished(messages);
						}
						if (app.isQueueing()) {
							app.setQueueing(false);
							syncMessage(callback, app);
						}
					} 
					else {
						if (callback != null) {
							callback.onSyncFinished(messages);
						}
						// The next page also serves a queued call, so the flag is cleared.
						app.setQueueing(false);
						syncMessage(callback, app);
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/v3_shoplomo/chat/messagelistsync", msg); 
		}
	}
	
	/**
	 * Posts params[1] to the URL in params[0] off the main thread; the subclasses above parse the
	 * reply in onPostExecute.
	 */
	class SyncTask extends AsyncTask<String, Void, String> {
		private Context context;

		public SyncTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String response = "";
			// Returns an empty string when cancelled or offline; sendRequest returns null on
			// failure.
			if (isCancelled()) {
				response = "";
			} 
			else {
				try {
					if (Utils.checkConnection(context))
						response = Utils.sendRequest(params[0], params[1]);
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Define this interface for get callback data
	 *
	 */
	public interface SyncCallback {
		/**
		 * Friend and group syncs pass no arguments; message syncs pass the page's message list or
		 * null.
		 */
		public void onSyncFinished(Object... params);
	}
}
