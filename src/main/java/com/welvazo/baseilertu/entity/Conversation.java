/*
 * Holds a chat conversation's list data: id, type, unread count, last message and time, name and
 * image. A conversation is identified by its id together with its type, so equals and hashCode use
 * those two fields alone. ConversationType maps each type to a one-letter code.
 */
package com.welvazo.baseilertu.entity;

public class Conversation {

	public enum ConversationType {
		/**
		 * F and G are the codes that getText returns and fromString accepts.
		 */
		Friend("F"), Group("G");

		private String text;

		ConversationType(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}

		public static ConversationType fromString(String text) {
			if (text != null) {
				for (ConversationType t : values()) {
					// Case is ignored, so "f" gives Friend.
					if (text.equalsIgnoreCase(t.text)) {
						return t;
					}
				}
			}
			// A null or unknown code throws instead of returning null.
			throw new IllegalArgumentException("No constant with text '" + text + "' found in ConversationType");
		}
	}

	private long id;
	private ConversationType conversationType;
	private int totalNewMessage;
	/**
	 * Empty, not null, until a last message is set.
	 */
	private String lastMessage = "";
	private String lastRecieved;
	private String name;
	private String imageUrl;
	private String imagePath;

	/**
	 * A conversation is the same when its id and its type are the same.
	 */
	@Override
	public boolean equals(Object object) {
		if (!(object instanceof Conversation)) {
			return false;
		}
		Conversation other = (Conversation) object;
		// For example, Friend 7 and Group 7 are different conversations.
		return id == other.id && conversationType == other.conversationType;
	}

	@Override
	public int hashCode() {
		// Folds the long id's two halves together, as Long.hashCode does, then mixes in the type,
		// so equal conversations hash alike.
		return (int) (id ^ (id >>> 32)) * 31 + (conversationType == null ? 0 : conversationType.hashCode());
	}

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }

	public ConversationType getConversationType() { return conversationType; }
	public void setConversationType(ConversationType conversationType) { this.conversationType = conversationType; }

	public int getTotalNewMessage() { return totalNewMessage; }
	public void setTotalNewMessage(int totalNewMessage) { this.totalNewMessage = totalNewMessage; }

	public String getLastMessage() { return lastMessage; }
	public void setLastMessage(String lastMessage) { this.lastMessage = lastMessage; }

	public String getLastRecieved() { return lastRecieved; }
	public void setLastRecieved(String lastRecieved) { this.lastRecieved = lastRecieved; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getImageUrl() { return imageUrl; }
	public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }

	public String getImagePath() { return imagePath; }
	public void setImagePath(String imagePath) { this.imagePath = imagePath; }
}
