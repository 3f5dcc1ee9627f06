/*
 * Message send states with the integers they are stored as. fromInt maps null or unmatched
 * integers to Other, e.g. fromInt(-1) is Failed and fromInt(7) is Other.
 */
package com.welvazo.baseilertu.chat;

public enum MessageStatus {
	Sending(0),
	Sent(1),
	Failed(-1),
	Other(2);
	
	private int status;
	
	MessageStatus(int status) {
		this.status = status;
	}
	
	public int getValue() {
		return status;
	}
	
	public static MessageStatus fromInt(Integer status) {
		if(status != null) {
			for(MessageStatus s : values()) {
				if(status == s.status) {
					return s;
				}
			}
		}
		return MessageStatus.Other;
	}
}
