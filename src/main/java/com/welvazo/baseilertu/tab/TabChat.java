/*
 * Shows the stored conversations in a list and keeps that list in step with the chat screen it
 * opens. getConversations loads the list from dataManager and binds a new adapter. It also
 * installs a click handler that clears a conversation's unread count, saves the new unread total
 * to preferences and starts Chat for a result. onActivityResult then merges returned messages into
 * the in-memory list, ignores the result, or reloads it, depending on the result code. onResume
 * reloads into the existing adapter, so it depends on onCreateView having run getConversations
 * first.
 */
package com.welvazo.baseilertu.tab;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.adapter.ConversationsAdapter;
import com.welvazo.baseilertu.chat.Chat;
import com.welvazo.baseilertu.common.BaseTab;
import com.welvazo.baseilertu.entity.ChatMessage;
import com.welvazo.baseilertu.entity.Conversation;
import com.welvazo.baseilertu.entity.Group;
import com.welvazo.baseilertu.entity.User;

import java.util.List;

public class TabChat extends BaseTab {
	
	ListView mListView;
	ConversationsAdapter adapter;
	List<Conversation> conversations;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		assert view != null;
		
		mListView = (ListView) view.findViewById(R.id.lv_conversations);
		getConversations();
						
		return view;
	}
	
	public void getConversations() {
		// Each call replaces both the list and the adapter and registers the click listener again,
		// so it also serves as a full reload.
		conversations = dataManager.getConversations();
		adapter = new ConversationsAdapter(getActivity(), conversations);
		mListView.setAdapter(adapter);
		
	    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The click position indexes the conversations field directly. This matches the
				// rows because the adapter was built from, or switched to, that same list.
				Conversation conversation = conversations.get(position);
				int totalNewMessage = conversation.getTotalNewMessage();
				// Only conversations with unread messages are written back. The save comes before
				// getConversationTotalUnread, so the stored total already excludes this
				// conversation: with 3 unread here and 2 elsewhere, pref_noti_chat becomes 2.
				if (totalNewMessage > 0) {
					conversation.setTotalNewMessage(0);
					dataManager.saveConversation(conversation);
					adapter.notifyDataSetChanged();
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt("pref_noti_chat", 
							dataManager.getConversationTotalUnread());
					editor.apply();
				}
				
				Intent intent = new Intent(getActivity(), Chat.class);
				intent.putExtra("id", conversation.getId());
				intent.putExtra("title", conversation.getName());
				intent.putExtra("type", conversation.getConversationType());
				// The launch goes through the activity with request code 1412; the handler below
				// switches only on resultCode.
				getActivity().startActivityForResult(intent, 1412);
			}
	    });
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled result returns before data is read.
		switch (resultCode) {
		case Activity.RESULT_CANCELED:
			return;
		}
		
		Bundle extras = data.getExtras();
		
		switch (resultCode) {
		case 1415:
			// New chat messages received
			if (extras != null) {
				List<ChatMessage> messages = extras.getParcelableArrayList("messages");
				if (messages != null) {
					for (ChatMessage message : messages) {
						// A conversation that is not yet stored is built with only its id and
						// type, which is enough for the contains/indexOf lookup below.
						Conversation c = dataManager.getConversation(message.getConversationId(), 
								message.getConversationType());
						
						if (c == null) {
							c = new Conversation();
							c.setId(message.getConversationId());
							c.setConversationType(message.getConversationType());
						}
							
						// The lookup relies on Conversation equality. A conversation at index 2
						// with 1 unread that receives two messages ends at index 0 with 3 unread,
						// showing the last message's text and time.
						if (conversations.contains(c)) {
							c = conversations.get(conversations.indexOf(c));
							c.setTotalNewMessage(c.getTotalNewMessage() + 1);
							c.setLastMessage(message.getMessage());
							c.setLastRecieved(message.getSendTime());
							conversations.remove(c);
							conversations.add(0, c);
						} else {
							// Find additional info
							if (c.getConversationType().equals(Conversation.ConversationType.Friend)) {
								User friend = dataManager.getUser(c.getId());
								c.setName(friend.getFirstName() + " " + friend.getLastName());
								c.setImagePath(friend.getImagePath());
								c.setImageUrl(friend.getImageUrl());
							} else {
								Group group = dataManager.getGroup(c.getId());
								c.setName(group.getGroupName());
								c.setImagePath(group.getImagePath());
								c.setImageUrl(group.getImageUrl());
							}
							conversations.add(0, c);
						}
					}
					// The adapter is notified once, after all messages are merged.
					adapter.notifyDataSetChanged();
				}
			}
            break;
		case 1416:
		case 1419:
			break;
		default:
			// Any other non-cancelled result code triggers a full reload, which replaces the
			// adapter.
			getConversations();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Check new messages & update conversation list
		conversations = dataManager.getConversations();
		// Swaps the items into the adapter made in onCreateView instead of creating a new one.
		adapter.switchItems(conversations);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.tab_chat;
	}

	@Override
	protected String getTabTitle() {
		return getString(R.string.tab_chat);
	}
}
