/*
 * Base for screens opened from inside a chat. It raises the application's deeper-than-chat flag on
 * creation and, while the screen is in the foreground, listens for the DEEPER_THAN_CHAT broadcast
 * carrying new chat messages. Each received message updates its stored conversation. Messages for
 * this screen's conversationId are kept in messages for the subclass to hand back; those from
 * other conversations count as unread.
 */
package com.welvazo.baseilertu.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.welvazo.baseilertu.common.BaseActivity;
import com.welvazo.baseilertu.common.BaseILertU;
import com.welvazo.baseilertu.entity.ChatMessage;
import com.welvazo.baseilertu.entity.Conversation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public abstract class InnerChatActivity extends BaseActivity {

	protected long conversationId;
	protected Conversation.ConversationType conversationType;
	/**
	 * Messages for this conversation received while the screen was open, in arrival order, with
	 * send times already cut to HH:mm.
	 */
	protected ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
	private DeeperThanChatReceiver receiver;
	protected long myId;
	private IntentFilter filter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((BaseILertU)getApplication()).setDeeperThanChat(true);
		filter = new IntentFilter("com.welvazo.baseilertu.intent.action.DEEPER_THAN_CHAT");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new DeeperThanChatReceiver();
		myId = preferences.getLong("pref_user_id", 0);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered in onResume and removed in onPause, so broadcasts sent while another screen
		// is in front are not seen here.
		registerReceiver(receiver, filter);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}
	
	public class DeeperThanChatReceiver extends BroadcastReceiver {

		DateFormat fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
		DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
		@Override
		public void onReceive(Context context, Intent intent) {
			fullDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			try {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					List<ChatMessage> _messages = extras.getParcelableArrayList("messages");
					if (_messages != null) {
						for (ChatMessage message : _messages) {
							// save conversation
							Conversation _conversation = dataManager.getConversation(message.getConversationId(),
									message.getConversationType());
							if (_conversation == null) {
								_conversation = new Conversation();
								_conversation.setId(message.getConversationId());
								_conversation.setConversationType(message.getConversationType());
							}
							_conversation.setLastMessage(message.getMessage());
							// The conversation keeps the full send time; only the copy added to
							// messages below is reformatted.
							_conversation.setLastRecieved(message.getSendTime());
							if (message.getConversationId() == conversationId) {
								// The GMT timestamp becomes local HH:mm, e.g. 10:05:00.000 GMT
								// shows as 11:05 one hour ahead. A parse failure ends the loop
								// through the catch, leaving later messages unsaved.
								message.setSendTime(timeFormat.format(fullDateFormat.parse(message.getSendTime())));
								messages.add(message);
							} else if(message.getSender().getId() != myId){
								// Only messages from other users raise a conversation's unread
								// count.
								_conversation.setTotalNewMessage(_conversation.getTotalNewMessage() + 1);
							}
							dataManager.saveConversation(_conversation);
						}
						SharedPreferences.Editor editor = preferences.edit();
						// The stored total unread count is refreshed once per batch, from all
						// saved conversations.
						editor.putInt("pref_noti_chat", dataManager.getConversationTotalUnread());
						editor.apply();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}
}
