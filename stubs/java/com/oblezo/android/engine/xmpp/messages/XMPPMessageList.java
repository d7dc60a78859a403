package com.oblezo.android.engine.xmpp.messages;

import android.net.Uri;

import com.oblezo.android.engine.xmpp.ContentSharingMessage.ContentSharingMessageDetails;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.pico.contentsharing.ContentType;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the XMPP client's message store (outside code, not available here): the chat
 * messages of every conversation in memory, and listeners told when a conversation changes.
 */
public class XMPPMessageList {

	public interface MessageListListener {
		void onMessageListChanged(String conversationId, boolean newMessage);
	}

	private final List<XMPPMessage> messages = new ArrayList<XMPPMessage>();
	private final List<MessageListListener> listeners = new ArrayList<MessageListListener>();
	private int nextRecordId = 1;

	public synchronized void addListener(MessageListListener listener) {
		listeners.add(listener);
	}

	public synchronized void removeListener(MessageListListener listener) {
		listeners.remove(listener);
	}

	/** The messages of one conversation, oldest first. */
	public synchronized List<XMPPMessage> getMessages(String conversationId) {
		List<XMPPMessage> list = new ArrayList<XMPPMessage>();
		for (XMPPMessage message : messages) {
			if (message.conversationId.equals(conversationId)) {
				list.add(message);
			}
		}
		return list;
	}

	public synchronized XMPPMessage getMessage(long recordId) {
		for (XMPPMessage message : messages) {
			if (message.recordId == recordId) {
				return message;
			}
		}
		return null;
	}

	public synchronized XMPPMessage addMessage(String conversationId, String contact, String contactName, String body,
			boolean isOutgoing, boolean isGroupChat, ContentSharingMessageDetails content) {
		XMPPMessage message = new XMPPMessage();
		message.recordId = nextRecordId++;
		message.conversationId = conversationId;
		message.contact = contact;
		message.contactName = contactName;
		message.body = body;
		message.isOutgoing = isOutgoing;
		message.isGroupChat = isGroupChat;
		message.createTime = System.currentTimeMillis();
		message.setContent(content);
		if (content != null) {
			content.recordId = message.recordId;
			XMPPAttachedMessageTable.getInstance().addMessage(message.recordId, content.getDescription(), content.getAccessToken(), null);
		}
		messages.add(message);
		return message;
	}

	/** An outgoing attachment not uploaded yet: the row shows while the upload runs. */
	public long addOutgoingCSTmpMessage(String jid, String body, boolean isGroup, Uri uri, ContentType type) {
		ContentSharingMessageDetails details = new ContentSharingMessageDetails();
		details.setDescription(type);
		XMPPMessage message = addMessage(jid, jid, null, body, true, isGroup, details);
		XMPPAttachedMessageTable.getInstance().setContent(message.recordId, uri);
		return message.recordId;
	}

	public synchronized void removeMessage(XMPPMessage message) {
		messages.remove(message);
		XMPPAttachedMessageTable.getInstance().remove(message.recordId);
	}

	public void messageListChanged(String conversationId) {
		messageListChanged(conversationId, false);
	}

	public void messageListChanged(String conversationId, boolean newMessage) {
		List<MessageListListener> copy;
		synchronized (this) {
			copy = new ArrayList<MessageListListener>(listeners);
		}
		for (MessageListListener listener : copy) {
			listener.onMessageListChanged(conversationId, newMessage);
		}
	}

	public synchronized void clear() {
		messages.clear();
		listeners.clear();
	}
}
