/*
 * Shows one conversation's message list, sends typed messages, and merges in messages that arrive
 * from sync or from broadcasts. LoadChatMsgTask reads pages of stored messages and prepends them
 * as the user scrolls toward the top, and onDataLoadCompleted then clears the loading flag.
 * Sending saves a local row marked Sending and posts an XML request through MessageSender. Its
 * callback saves the message again and runs a sync, and handleMessages splices the sync result in
 * where the sent row was. The activity and ChatMessagesAdapter share the same messages list, so
 * list changes are followed by notifyDataSetChanged; the conversation ids gathered in ids go back
 * to the caller on back.
 */
package com.welvazo.baseilertu.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.activity.Lerts;
import com.welvazo.baseilertu.common.BaseActivity;
import com.welvazo.baseilertu.common.BaseILertU;
import com.welvazo.baseilertu.common.SyncUtils;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.entity.ChatMessage;
import com.welvazo.baseilertu.entity.Conversation;
import com.welvazo.baseilertu.entity.User;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Chat extends BaseActivity implements ChatListener {
	BaseILertU app;
	ListView mListView;
	EditText txtMessage;
	MessageSender messageSender;
	Animation slideDown, slideUp;
	DateFormat displayDateFormat, fullDateFormat, timeFormat;
	/**
	 * Conversation ids, as strings, returned to the caller in onBackPressed; filled by sendMessage
	 * and by synced messages of this conversation's type.
	 */
	List<String> ids = new ArrayList<String>();

	private User me;
	private long userId;
	private long conversationId;
	private View menu;
	private ChatReceiver receiver;
	private ChatMessagesAdapter adapter;
	/**
	 * Same list instance the adapter reads; it holds message rows and Info rows (date delimiters
	 * and notices).
	 */
	private List<ChatMessage> messages = new ArrayList<ChatMessage>();

	/**
	 * Display date (dd/MM/yyyy) set when sending; used as the fallback send date when a synced
	 * timestamp can't be parsed.
	 */
	private String dateDelimiter = "";
	/**
	 * Paging starts once the first visible row index is at or below this value.
	 */
	private int visibleThreshold = 4;
	/**
	 * Page number handed to the database query; incremented before each older-page load.
	 */
	private int currentPage = 0;
	private boolean isFirstLoad = true;
	/**
	 * Starts true so the scroll listener can't start a page load before the first load completes.
	 */
	private boolean isLoading = true;
	private boolean hasMoreToLoad = true;
	private boolean isMenuShown = false;
	private Conversation.ConversationType conversationType;
	private Conversation conversation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// app is only assigned in getActivityTitle, so that method must have run before this line
		// or app is null here.
		app.setChatting(true);

		txtMessage = (EditText) findViewById(R.id.chat_txtMsg);
		userId = preferences.getLong("pref_user_id", 0);
		mListView = (ListView) findViewById(R.id.chat_lv);
		menu = findViewById(R.id.chat_sub_menu);
		slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down);
		slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);

		me = dataManager.getUser(userId);

		displayDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
		fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
		// Full timestamps are stored and parsed as GMT, while displayDateFormat and timeFormat use
		// the default zone, so parsed times are shown in local time.
		fullDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

		IntentFilter filter = new IntentFilter("com.welvazo.baseilertu.intent.action.CHAT");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new ChatReceiver();
		registerReceiver(receiver, filter);

		adapter = new ChatMessagesAdapter(this, messages);
		mListView.setAdapter(adapter);

		// Loads page 0 from the database; isLoading stays true until onDataLoadCompleted.
		new LoadChatMsgTask(this).execute(0);
		initSender();
	}

	public void initSender() {
		messageSender = new MessageSender(new MessageSender.MessageSenderCallback() {
			@Override
			public void onSent(final ChatMessage message) {
				// The message is saved before its sendTime is shortened below, so the database and
				// the conversation's last-received value keep the full GMT timestamp.
				dataManager.saveMessage(message);
				conversation.setLastMessage(message.getMessage());
				conversation.setLastRecieved(message.getSendTime());
				dataManager.saveConversation(conversation);

				try {
					// Display rows show only HH:mm; a timestamp that fails to parse shows no time.
					message.setSendTime(timeFormat.format(fullDateFormat.parse(message.getSendTime())));
				} catch (ParseException e) {
					message.setSendTime("");
				}

				SyncUtils syncUtils = new SyncUtils(Chat.this, preferences, dataManager);
				// The sync result replaces this message in the list through handleMessages.
				syncUtils.syncMessage(new SyncUtils.SyncCallback() {
					@SuppressWarnings("unchecked")
					@Override
					public void onSyncFinished(Object... params) {
						List<ChatMessage> _messages = (List<ChatMessage>) params[0];
						handleMessages(_messages, message);
					}
				}, app);

				// The sender calls back on its own thread; the list the adapter reads changes on
				// the main thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Replaces the row in place if it is already listed, otherwise appends it.
						int _index = messages.indexOf(message);
						if (_index > 0) {
							messages.remove(_index);
						} else {
							_index = messages.size();
						}
						messages.add(_index, message);
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
	}

	/**
	 * Blank or whitespace-only input does nothing.
	 */
	public void sendMessage(View view) {
		if (!txtMessage.getText().toString().trim().equals("")) {
			int totalMessages = messages.size();
			// A single Info row is the empty-conversation notice; it is dropped before the first
			// real message.
			if (totalMessages == 1 && messages.get(0).getMessageType().equals(MessageType.Info)) {
				messages.remove(0);
				totalMessages = 0;
			}

			// A date row is added when the list is empty or the last row's send date differs from
			// today, so the first message after midnight gets a new day heading.
			dateDelimiter = displayDateFormat.format(new Date());
			if (totalMessages == 0 || !messages.get(totalMessages - 1).getSendDate().equals(dateDelimiter)) {
				messages.add(new ChatMessage(dateDelimiter));
			}
			ChatMessage message = new ChatMessage(null, conversationId, conversationType, MessageType.Text,
					MessageStatus.Sending, txtMessage.getText().toString().trim(), "", "", me, fullDateFormat
							.format(new Date()));
			// The saved copy returned by the data manager is the one that gets listed and sent.
			message = dataManager.saveMessage(message);
			messages.add(message);
			adapter.notifyDataSetChanged();

			// Request body: the message text is HTML-escaped so markup characters can't break the
			// XML, and location fields, when a location is known, follow the message element.
			String filter = "<message>";
			filter += "<message_type>T</message_type>";
			filter += "<message_text>" + TextUtils.htmlEncode(message.getMessage()) + "</message_text>";
			filter += "<target_gang_type>" + conversationType.getText() + "</target_gang_type>";
			filter += "<target_gang_id>" + conversationId + "</target_gang_id>";
			filter += "</message>";
			if (location != null) {
				filter += "<last_latitude>" + location.getLatitude() + "</last_latitude>";
				filter += "<last_longitude>" + location.getLongitude() + "</last_longitude>";
				filter += "<satelliteNumber></satelliteNumber>";
				filter += "<accuracy>" + location.getAccuracy() + "</accuracy>";
				filter += "<accuracyMeters></accuracyMeters>";
				filter += "<accuracyYards></accuracyYards>";
			}

			String msg = Utils.generateRequest("shoplomo.chat-send", this, preferences, "", filter);
			// Records this conversation for the result set in onBackPressed.
			this.ids.add(String.valueOf(this.conversationId));
			messageSender.sendMessage(message, msg);

			txtMessage.setText("");
			// Posted so the selection runs after the list has laid out the new rows.
			mListView.post(new Runnable() {
				@Override
				public void run() {
					mListView.setSelection(adapter.getCount() - 1);
				}
			});
		}
	}

	/**
	 * Merges a batch of messages into this chat. When lastMessage is given (the sync after a
	 * send), it is removed and this conversation's incoming messages take its position in order;
	 * otherwise they are appended. Messages for other conversations only update those
	 * conversations' stored last message and unread count. Null input is ignored.
	 */
	private void handleMessages(List<ChatMessage> _messages, ChatMessage lastMessage) {
		if (_messages != null) {
			int lastMessageIndex;
			if (lastMessage != null) {
				lastMessageIndex = messages.indexOf(lastMessage);
				if (lastMessageIndex == -1) {
					lastMessageIndex = messages.size();
				}
				messages.remove(lastMessage);
			} else {
				lastMessageIndex = messages.size();
			}

			boolean isDataSetChanged = false;
			for (ChatMessage message : _messages) {
				if (message.getConversationType().equals(this.conversationType)) {
					// Removing and then re-adding moves one occurrence of the id to the end of
					// ids.
					this.ids.remove(String.valueOf(message.getConversationId()));
					this.ids.add(String.valueOf(message.getConversationId()));
				}
				if (message.getConversationType().equals(this.conversationType)
						&& message.getConversationId() == conversationId) {
					isDataSetChanged = true;
					conversation.setLastMessage(message.getMessage());
					conversation.setLastRecieved(message.getSendTime());
					dataManager.saveConversation(conversation);

					try {
						// The date is derived first, because the next line replaces sendTime with
						// HH:mm, which fullDateFormat cannot parse.
						message.setSendDate(displayDateFormat.format(fullDateFormat.parse(message.getSendTime())));
						message.setSendTime(timeFormat.format(fullDateFormat.parse(message.getSendTime())));
					} catch (Exception ex) {
						ex.printStackTrace();
						message.setSendDate(dateDelimiter);
						message.setSendTime("");
					}

					// Messages already listed, as judged by ChatMessage equality, are skipped; the
					// insert index advances only on an insert, which keeps the incoming order.
					if (!messages.contains(message)) {
						messages.add(lastMessageIndex, message);
						lastMessageIndex++;
					}
				} else {
					// A conversation not yet stored is created with just its id and type.
					Conversation _conversation = dataManager.getConversation(message.getConversationId(),
							message.getConversationType());
					if (_conversation == null) {
						_conversation = new Conversation();
						_conversation.setId(message.getConversationId());
						_conversation.setConversationType(message.getConversationType());
					}

					// Only messages from other users raise the unread count.
					if (message.getSender().getId() != me.getId()) {
						_conversation.setTotalNewMessage(_conversation.getTotalNewMessage() + 1);
					}
					_conversation.setLastMessage(message.getMessage());
					_conversation.setLastRecieved(message.getSendTime());
					dataManager.saveConversation(_conversation);
				}
			}

			SharedPreferences.Editor editor = preferences.edit();
			// Refreshes the stored total of unread conversation messages after the counts above
			// change.
			editor.putInt("pref_noti_chat", dataManager.getConversationTotalUnread());
			editor.apply();

			if (isDataSetChanged) {
				adapter.notifyDataSetChanged();
			}

			mListView.post(new Runnable() {
				@Override
				public void run() {
					mListView.setSelection(adapter.getCount() - 1);
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1417 carries messages; they are appended at the end in the order
		// returned.
		if (resultCode == 1417) {
			Bundle extras = data.getExtras();
			if (extras != null) {
				ArrayList<ChatMessage> _messages = extras
						.getParcelableArrayList("messages");
				if (_messages != null && _messages.size() > 0) {
					messages.addAll(_messages);
					adapter.notifyDataSetChanged();
					mListView.post(new Runnable() {
						@Override
						public void run() {
							mListView.setSelection(adapter.getCount() - 1);
						}
					});
				}
			}
		}
	}

	/**
	 * Both this and showMaps pass the conversation id, type and name to the screen they start.
	 */
	public void showLerts(View view) {
		Intent intent = new Intent(this, Lerts.class);
		intent.putExtra("id", conversationId);
		intent.putExtra("type", conversationType);
		intent.putExtra("name", conversation.getName());
		startActivityForResult(intent, 0);
	}

	public void showMaps(View view) {
		Intent intent = new Intent(this, GMaps.class);
		intent.putExtra("id", conversationId);
		intent.putExtra("type", conversationType);
		intent.putExtra("name", conversation.getName());
		startActivityForResult(intent, 0);
	}

	/**
	 * Called by LoadChatMsgTask after each page has been merged into the list.
	 */
	@Override
	public void onDataLoadCompleted() {
		if (isFirstLoad) {
			// On the first load the list jumps to the newest row before the scroll listener is
			// installed, so the initial top position (first visible 0) can't trigger a page load.
			mListView.post(new Runnable() {
				@Override
				public void run() {
					mListView.setSelection(adapter.getCount() - 1);
					mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
						@Override
						public void onScrollStateChanged(AbsListView view, int scrollState) {
						}

						@Override
						public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
								int totalItemCount) {
							// firstVisible is 0 based index.
							if (hasMoreToLoad && !isLoading && firstVisibleItem <= visibleThreshold) {
								// isLoading is set right after the task starts so later scroll
								// events don't start another load; with a threshold of 4,
								// scrolling until row 3 is first visible loads the next page.
								currentPage++;
								new LoadChatMsgTask(Chat.this).execute(currentPage);
								isLoading = true;
							}
						}
					});

					isFirstLoad = false;
					isLoading = false;
				}
			});
		} else {
			isLoading = false;
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.act_chat;
	}

	@Override
	protected String getActivityTitle() {
		// Besides the title, reads the conversation id and type from the intent, publishes them to
		// the application and loads the Conversation; other methods rely on these fields being set
		// here.
		app = (BaseILertU) this.getApplication();
		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		String title = null;
		if (extras != null) {
			this.conversationId = extras.getLong("id");
			this.conversationType = (Conversation.ConversationType) intent.getSerializableExtra("type");

			app.setConversationId(conversationId);
			app.setConversationType(this.conversationType);

			this.conversation = dataManager.getConversation(this.conversationId, this.conversationType);

			title = extras.getString("title");
		}
		return title;
	}

	@Override
	public View.OnClickListener getTopLeftListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		};
	}

	@Override
	public boolean registerGMS() {
		return true;
	}

	@Override
	public View.OnClickListener getTopRightListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				showMaps(null);
			}
		};
	}

	@Override
	public int getTopRightIconResourceId() {
		return R.drawable.nav_maps_icon_active;
	}

	/**
	 * Toggles the sub menu, swapping the top-right arrow and sliding the menu in or out.
	 */
	public void showMenu() {
		if (isMenuShown) {
			// cancel it
			topRightNav.setBackgroundResource(R.drawable.arrow_down);
			menu.startAnimation(slideUp);
			menu.setVisibility(View.GONE);
		} else {
			// show it
			topRightNav.setBackgroundResource(R.drawable.arrow_up);
			menu.setVisibility(View.VISIBLE);
			menu.startAnimation(slideDown);
		}
		isMenuShown = !isMenuShown;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Before Eclair the framework doesn't call onBackPressed, so the back key is routed to it
		// here.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Returns the collected conversation ids with result code 1418; the ids extra is left out
		// when the list is empty.
		Intent intent = new Intent();
		if (this.ids.size() > 0) {
			intent.putStringArrayListExtra("ids", (ArrayList<String>) this.ids);
		}
		this.setResult(1418, intent);
		this.finish();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Tracks whether this screen is in the foreground through the application's chatting flag.
		app.setChatting(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		app.setChatting(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(receiver);
	}

	/**
	 * Loads one page of older messages from the database off the main thread and prepends it,
	 * keeping the user's scroll position.
	 */
	class LoadChatMsgTask extends AsyncTask<Integer, Void, Boolean> {
		private Chat listener;
		private int index;
		private int top;
		private List<ChatMessage> olderMessages;

		public LoadChatMsgTask(Chat listener) {
			this.listener = listener;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			return getMessages(params[0]);
		}

		/**
		 * Queries messages older than the oldest listed row's date, or today's date when the list
		 * is empty; 50 or more rows means another page may exist.
		 */
		public Boolean getMessages(int page) {
			boolean hasMore = false;
			String _dateDelimiter;
			if (messages.size() > 0) {
				_dateDelimiter = messages.get(0).getSendDate();
			} else {
				_dateDelimiter = displayDateFormat.format(new Date());
			}
			// Only the database is read here; the list and its views change in onPostExecute, on
			// the main thread.
			olderMessages = dataManager.getChatMessages(conversationId, conversationType,
					currentPage, _dateDelimiter, Chat.this.userId);

			if (olderMessages.size() >= 50) {
				hasMore = true;
			}
			return hasMore;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			hasMoreToLoad = result;
			messages.addAll(0, olderMessages);

			// The first visible row moves down by the number of prepended rows: first visible 2
			// with 50 older rows gives index 52, and the row's top offset is reapplied below.
			index = mListView.getFirstVisiblePosition() + olderMessages.size();
			View v = mListView.getChildAt(0);
			top = (v == null) ? 0 : v.getTop();

			// An empty conversation gets a single notice row, which sendMessage removes before the
			// first message.
			if (messages.size() == 0) {
				messages.add(new ChatMessage(getString(R.string.no_more_message)));
			} else {
				// remove the trailing info message on the first load
				if (isFirstLoad && messages.get(messages.size() - 1).getMessageType().equals(MessageType.Info)) {
					messages.remove(messages.size() - 1);
				}
				if (!hasMoreToLoad) {
					// With nothing older left, a date row for the oldest message's day heads the
					// list.
					messages.add(0, new ChatMessage(messages.get(0).getSendDate()));
				}
			}

			// keep the first visible position
			mListView.setSelectionFromTop(index, top);

			listener.onDataLoadCompleted();
		}
	}

	/**
	 * Receives chat broadcasts and appends their messages; any exception is printed and the
	 * broadcast is dropped.
	 */
	private class ChatReceiver extends BroadcastReceiver {

		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					List<ChatMessage> _messages = extras
							.getParcelableArrayList("messages");
					handleMessages(_messages, null);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
