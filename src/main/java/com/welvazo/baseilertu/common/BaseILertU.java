/*
 * Starts the push service when the process starts, and keeps app-wide values in memory: the last
 * sync time, flags for a running message sync, queueing, chatting, a screen deeper than the chat
 * and an active main tab, plus a conversation id and type. The values live only as long as the
 * process and start as null, false or 0.
 */
package com.welvazo.baseilertu.common;

import android.app.Application;
import android.content.Intent;

import com.welvazo.baseilertu.entity.Conversation;
import com.welvazo.baseilertu.push.PushService;

import java.util.Date;

/**
 * The application: the state that the message sync, the chat screens and the push service share.
 */
public class BaseILertU extends Application {
	/**
	 * Null until a setter gives it a value.
	 */
	private Date lastSync;
	private boolean syncingMessage;
	private boolean queueing;
	private boolean chatting;
	private boolean deeperThanChat;
	private boolean mainTabActive;
	private long conversationId;
	private Conversation.ConversationType conversationType;

	@Override
	public void onCreate() {
		super.onCreate();
		// The push service receives the GCM messages while the app runs.
		startService(new Intent(this, PushService.class));
	}

	public Date getLastSync() { return lastSync; }
	public void setLastSync(Date lastSync) { this.lastSync = lastSync; }

	public boolean isSyncingMessage() { return syncingMessage; }
	public void setSyncingMessage(boolean syncingMessage) { this.syncingMessage = syncingMessage; }

	public boolean isQueueing() { return queueing; }
	public void setQueueing(boolean queueing) { this.queueing = queueing; }

	public boolean isChatting() { return chatting; }
	public void setChatting(boolean chatting) { this.chatting = chatting; }

	public boolean isDeeperThanChat() { return deeperThanChat; }
	public void setDeeperThanChat(boolean deeperThanChat) { this.deeperThanChat = deeperThanChat; }

	public boolean isMainTabActive() { return mainTabActive; }
	public void setMainTabActive(boolean mainTabActive) { this.mainTabActive = mainTabActive; }

	public void setConversationId(long conversationId) { this.conversationId = conversationId; }

	public void setConversationType(Conversation.ConversationType conversationType) { this.conversationType = conversationType; }
}
