package com.oblezo.android.engine.xmpp.contact;

/**
 * Stand-in for the XMPP client's contact (outside code, not available here): a buddy or a group
 * chat room.
 */
public class XMPPContact {

	public boolean isGroup;
	public String name;
	private final String jid;

	public XMPPContact(String jid, String name, boolean isGroup) {
		this.jid = jid;
		this.name = name;
		this.isGroup = isGroup;
	}

	public String getJID() {
		return jid;
	}

	public String getName() {
		return name;
	}
}
