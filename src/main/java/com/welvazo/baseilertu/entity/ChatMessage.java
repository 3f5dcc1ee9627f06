/*
 * Represents one chat row: either a message with its server and local ids, conversation, type,
 * status, text, image and sender, or an Info row made from a single string. The full constructor
 * derives sendDate from sendTime so that rows can be grouped under date headers. Equality follows
 * the server id when both sides have one, and the local row id otherwise. The whole message,
 * including the sender's fields, travels as a Parcelable whose write and read orders match field
 * by field.
 */
package com.welvazo.baseilertu.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvazo.baseilertu.chat.MessageStatus;
import com.welvazo.baseilertu.chat.MessageType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class ChatMessage implements Parcelable {
	private long id;
	private String messageId;
	private long conversationId;
	private Conversation.ConversationType conversationType;
	private MessageType messageType;
	private MessageStatus messageStatus;
	private String message;
	private String imageUrl;
	private String imagePath;
	private User sender;
	private String sendTime;
	/**
	 * Empty rather than null until a date is known, as for a row made by the no-argument
	 * constructor.
	 */
	private String sendDate = "";
	private boolean leftSide;

	/**
	 * Leaves every field at its default, with sendDate empty.
	 */
	public ChatMessage() {
	}

	/**
	 * An Info row: a date header or a notice. A date header's text is its date.
	 */
	public ChatMessage(String info) {
		// Info rows have no ids, conversation or sender; sendDate equals the text, so a date
		// header carries its own date.
		this.messageType = MessageType.Info;
		this.messageStatus = MessageStatus.Other;
		this.message = info;
		this.sendDate = info;
	}

	public ChatMessage(String messageId, long conversationId, Conversation.ConversationType conversationType,
			MessageType messageType, MessageStatus messageStatus, String message, String imageUrl, String imagePath,
			User sender, String sendTime) {
		this.messageId = messageId;
		this.conversationId = conversationId;
		this.conversationType = conversationType;
		this.messageType = messageType;
		this.messageStatus = messageStatus;
		this.message = message;
		this.imageUrl = imageUrl;
		this.imagePath = imagePath;
		this.sender = sender;
		this.sendTime = sendTime;
		// The day it was sent, as the chat's date headers show it.
		try {
			DateFormat fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
			fullDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			this.sendDate = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(fullDateFormat.parse(sendTime));
		} catch (Exception e) {
			// A null or differently shaped sendTime leaves sendDate empty.
			this.sendDate = "";
		}
	}

	/**
	 * The same message: the same server id once it has one, else the same local row.
	 */
	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (!(object instanceof ChatMessage)) {
			return false;
		}
		ChatMessage other = (ChatMessage) object;
		// A server id on both sides decides alone, so two rows with different server ids differ
		// even when they have the same local id.
		if (messageId != null && other.messageId != null) {
			return messageId.equals(other.messageId);
		}
		// Local id 0 never matches, so two messages without a local id are equal only when they
		// are the same object.
		return id != 0 && id == other.id;
	}

	/**
	 * One value for all: two equal messages may be matched by server id or by local row.
	 */
	@Override
	public int hashCode() {
		return 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Writes ids, then enums, texts and leftSide, then a 0/1 flag followed by the sender's
		// fields only when the flag is 1; the Parcel constructor reads in this same order.
		parcel.writeLong(id);
		parcel.writeString(messageId);
		parcel.writeLong(conversationId);
		// Enums are written as names, and null stays null.
		parcel.writeString(conversationType == null ? null : conversationType.name());
		parcel.writeString(messageType == null ? null : messageType.name());
		parcel.writeString(messageStatus == null ? null : messageStatus.name());
		parcel.writeString(message);
		parcel.writeString(imageUrl);
		parcel.writeString(imagePath);
		parcel.writeString(sendTime);
		parcel.writeString(sendDate);
		parcel.writeInt(leftSide ? 1 : 0);
		parcel.writeInt(sender == null ? 0 : 1);
		if (sender != null) {
			parcel.writeLong(sender.getId());
			parcel.writeString(sender.getEmail());
			parcel.writeString(sender.getFirstName());
			parcel.writeString(sender.getLastName());
			parcel.writeString(sender.getTelNo());
			parcel.writeString(sender.getImageUrl());
			parcel.writeString(sender.getImagePath());
		}
	}

	private ChatMessage(Parcel in) {
		id = in.readLong();
		messageId = in.readString();
		conversationId = in.readLong();
		String type = in.readString();
		// valueOf throws on a name that matches no constant.
		conversationType = type == null ? null : Conversation.ConversationType.valueOf(type);
		type = in.readString();
		messageType = type == null ? null : MessageType.valueOf(type);
		type = in.readString();
		messageStatus = type == null ? null : MessageStatus.valueOf(type);
		message = in.readString();
		imageUrl = in.readString();
		imagePath = in.readString();
		sendTime = in.readString();
		sendDate = in.readString();
		leftSide = in.readInt() == 1;
		if (in.readInt() == 1) {
			// The sender is rebuilt from only the seven fields written above.
			sender = new User();
			sender.setId(in.readLong());
			sender.setEmail(in.readString());
			sender.setFirstName(in.readString());
			sender.setLastName(in.readString());
			sender.setTelNo(in.readString());
			sender.setImageUrl(in.readString());
			sender.setImagePath(in.readString());
		}
	}

	public static final Creator<ChatMessage> CREATOR = new Creator<ChatMessage>() {
		@Override
		public ChatMessage createFromParcel(Parcel parcel) {
			return new ChatMessage(parcel);
		}

		@Override
		public ChatMessage[] newArray(int size) {
			return new ChatMessage[size];
		}
	};

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }

	public String getMessageId() { return messageId; }
	public void setMessageId(String messageId) { this.messageId = messageId; }

	public long getConversationId() { return conversationId; }
	public void setConversationId(long conversationId) { this.conversationId = conversationId; }

	public Conversation.ConversationType getConversationType() { return conversationType; }
	public void setConversationType(Conversation.ConversationType conversationType) { this.conversationType = conversationType; }

	public MessageType getMessageType() { return messageType; }
	public void setMessageType(MessageType messageType) { this.messageType = messageType; }

	public MessageStatus getMessageStatus() { return messageStatus; }
	public void setMessageStatus(MessageStatus messageStatus) { this.messageStatus = messageStatus; }

	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }

	public String getImageUrl() { return imageUrl; }
	public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }

	public String getImagePath() { return imagePath; }
	public void setImagePath(String imagePath) { this.imagePath = imagePath; }

	public User getSender() { return sender; }
	public void setSender(User sender) { this.sender = sender; }

	public String getSendTime() { return sendTime; }
	public void setSendTime(String sendTime) { this.sendTime = sendTime; }

	public String getSendDate() { return sendDate; }
	public void setSendDate(String sendDate) { this.sendDate = sendDate; }

	public boolean isLeftSide() { return leftSide; }
	public void setLeftSide(boolean leftSide) { this.leftSide = leftSide; }
}
