package com.oblezo.android.engine.xmpp.db;

import com.oblezo.android.engine.xmpp.contact.XMPPContact;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the XMPP client's contact table (outside code, not available here): contacts kept
 * in memory by jid.
 */
public class XMPPContactsTable {

	private static XMPPContactsTable instance;
	private final Map<String, XMPPContact> contacts = new HashMap<String, XMPPContact>();

	public static synchronized XMPPContactsTable getInstance() {
		if (instance == null) {
			instance = new XMPPContactsTable();
		}
		return instance;
	}

	public synchronized void addContact(XMPPContact contact) {
		contacts.put(contact.getJID(), contact);
	}

	/** Null for a jid not in the table. */
	public synchronized XMPPContact getContact(String jid) {
		return contacts.get(jid);
	}

	public synchronized void clear() {
		contacts.clear();
	}
}
