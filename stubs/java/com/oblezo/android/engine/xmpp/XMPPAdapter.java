package com.oblezo.android.engine.xmpp;

import com.oblezo.android.engine.xmpp.ContentSharingMessage.ContentSharingMessageDetails;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.engine.xmpp.messages.XMPPMessageList;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the XMPP client (outside code, not available here). No XMPP traffic: it keeps the
 * message and contact store the app reads, and records every message it is asked to send.
 */
public class XMPPAdapter {

	private static XMPPAdapter instance;
	private final XMPPMessageList messageList = new XMPPMessageList();
	private final List<XMPPMessage> sentMessages = new ArrayList<XMPPMessage>();
	private boolean connected = false;
	private String localJid;

	public static synchronized XMPPAdapter getInstance() {
		if (instance == null) {
			instance = new XMPPAdapter();
		}
		return instance;
	}

	public XMPPMessageList getMessageList() {
		return messageList;
	}

	public XMPPContactsTable getContactRoster() {
		return XMPPContactsTable.getInstance();
	}

	/**
	 * Sends a chat message, with the content it shares or null. A message whose content names an
	 * existing record (an uploaded attachment) is that record, now sent; else a new outgoing row.
	 */
	public void sendMessage(String jid, String msg, boolean isGroup, ContentSharingMessageDetails details) {
		XMPPMessage message = details == null ? null : messageList.getMessage(details.recordId);
		if (message == null) {
			message = messageList.addMessage(jid, jid, null, msg, true, isGroup, details);
		} else {
			message.setContent(details);
		}
		message.isRecived = 1;
		synchronized (sentMessages) {
			sentMessages.add(message);
		}
		messageList.messageListChanged(jid, true);
	}

	public List<XMPPMessage> getSentMessages() {
		synchronized (sentMessages) {
			return new ArrayList<XMPPMessage>(sentMessages);
		}
	}

	/** The member's jid in a room address "room@server/member". */
	public String getJidFromResource(String resource) {
		int slash = resource.indexOf('/');
		return slash == -1 ? resource : resource.substring(slash + 1);
	}

	/** A room member's name: the contact's name if known, else the jid's user part. */
	public String getMucName(String jid) {
		return getNameFromJid(jid);
	}

	public String getNameFromJid(String jid) {
		XMPPContact contact = XMPPContactsTable.getInstance().getContact(jid);
		if (contact != null && contact.name != null) {
			return contact.name;
		}
		int at = jid.indexOf('@');
		return at == -1 ? jid : jid.substring(0, at);
	}

	/** Drops every message, contact, attachment and sent record. */
	public void clear() {
		messageList.clear();
		XMPPContactsTable.getInstance().clear();
		XMPPAttachedMessageTable.getInstance().clear();
		synchronized (sentMessages) {
			sentMessages.clear();
		}
	}

	public synchronized boolean isConnected() {
		return connected;
	}

	/** The client connected as the user (jid), or disconnected (null); the screens are told. */
	public void setConnected(String user) {
		synchronized (this) {
			connected = user != null;
		}
		XMPPCallbackHandler.xmppStateChanged(user != null);
	}

	/** Forgets the logged-in user: disconnects. */
	public void clearPrefs() {
		setConnected(null);
	}

	/** The user's own jid, user@domain. */
	public synchronized void setLocalJid(String user, String domain) {
		localJid = user + "@" + domain;
	}

	public synchronized String getLocalJid() {
		return localJid;
	}
}
