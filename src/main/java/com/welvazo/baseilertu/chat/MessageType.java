/*
 * Message kinds keyed by short text codes. fromString matches them ignoring case, so "t" gives
 * Text and "INFO" gives Info; it throws IllegalArgumentException for null or unknown text.
 */
package com.welvazo.baseilertu.chat;

public enum MessageType {
	Text("T"),
	Image("I"),
	Info("info");
	
	private String text;

    MessageType(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    public static MessageType fromString(String text) {
        if (text != null) {
          for (MessageType b : MessageType.values()) {
            if (text.equalsIgnoreCase(b.text)) {
              return b;
            }
          }
        }
        throw new IllegalArgumentException("No constant with text '" + text + "' found in MessageType");
      }
}
