/*
 * Callback the chat screen receives when a page of messages has loaded.
 */
package com.welvazo.baseilertu.chat;

public interface ChatListener {
	public void onDataLoadCompleted();
}
