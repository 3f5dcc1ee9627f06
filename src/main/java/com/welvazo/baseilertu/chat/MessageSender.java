/*
 * Sends chat messages to the server one at a time on a single background thread, in the order
 * sendMessage is called. Each task posts the prepared request, reads the XML reply and sets the
 * message's status, id and send time. It then passes the same ChatMessage to the callback on that
 * background thread.
 */
package com.welvazo.baseilertu.chat;

import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.entity.ChatMessage;

import java.io.StringReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class MessageSender {
	
	private MessageSenderCallback callback;
	ExecutorService executorService;

	public MessageSender(MessageSenderCallback callback) {
		this.callback = callback;
		executorService = Executors.newSingleThreadExecutor();
	}

	public void sendMessage(ChatMessage message, String msg) {
		MessageToSend m = new MessageToSend(message, msg);
		executorService.submit(new MessageSenderTask(m));
	}
	
	class MessageSenderTask implements Runnable {
		
		MessageToSend messageToSend;

		MessageSenderTask(MessageToSend messageToSend) {
			this.messageToSend = messageToSend;
		}

		@Override
		public void run() {
			try {
				// Starting empty means a thrown request falls through to the else branch below, so
				// the message stays Failed.
				String results = "";
				try {
					results = Utils.sendRequest("https://api.example/v3_app/chat/sendmessage",
							messageToSend.msg);
				} catch (Exception e) {
					messageToSend.message.setMessageStatus(MessageStatus.Failed);
				}
				if (results != null && !results.isEmpty()) {
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					try {
						DocumentBuilder builder = factory.newDocumentBuilder();
						// ignore external entities
						builder.setEntityResolver(new EntityResolver() {
							@Override
							public InputSource resolveEntity(String publicId, String systemId) {
								return new InputSource(new StringReader(""));
							}
						});
						Document document = builder.parse(new InputSource(new StringReader(results)));
						// An errorDesc element marks failure. A reply with neither it nor a
						// message element leaves the status as it was.
						if (document.getElementsByTagName("errorDesc").getLength() > 0) {
							messageToSend.message.setMessageStatus(MessageStatus.Failed);
						} else {
							NodeList listOfItems = document.getElementsByTagName("message");
							int totalElements = listOfItems.getLength();
							if (totalElements > 0) {
								Element element = (Element) listOfItems.item(0);
								String messageId = element.getAttribute("id");
								// A message element without send_date_time throws here, and the
								// catch marks the message Failed.
								String timeStr = element.getElementsByTagName("send_date_time").item(0).getTextContent();
								messageToSend.message.setMessageId(messageId);
								messageToSend.message.setMessageStatus(MessageStatus.Sent);
								messageToSend.message.setSendTime(timeStr);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						messageToSend.message.setMessageStatus(MessageStatus.Failed);
					}
				} else {
					// sendRequest answers null when the request could not be made.
					messageToSend.message.setMessageStatus(MessageStatus.Failed);
				}
				// The callback runs for success and failure alike; a Throwable from it is
				// swallowed by the outer catch.
				if(callback != null) {
					callback.onSent(messageToSend.message);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	/**
	 * Pairs the tracked message entity with the request body to post.
	 */
	private class MessageToSend {
		public ChatMessage message;
		public String msg;
		
		public MessageToSend(ChatMessage message, String msg) {
			this.message = message;
			this.msg = msg;
		}
	}
	
	public interface MessageSenderCallback {
		void onSent(ChatMessage message);
	}
}
