package com.oblezo.android.engine.xmpp.contentProvider;

import com.oblezo.android.engine.xmpp.XMPPAdapter;

/**
 * Stand-in for the XMPP client's database (com.oblezo.android.engine.xmpp.contentProvider.DBTables):
 * clearing it drops the stored messages, contacts and attachments.
 */
public class DBTables {

	private static DBTables instance;

	public static synchronized DBTables getInstance() {
		if (instance == null)
			instance = new DBTables();
		return instance;
	}

	public void clear() {
		XMPPAdapter.getInstance().clear();
	}
}
