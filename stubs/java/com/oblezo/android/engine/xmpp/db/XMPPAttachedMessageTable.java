package com.oblezo.android.engine.xmpp.db;

import android.net.Uri;

import com.oblezo.android.pico.contentsharing.CSObject;
import com.oblezo.android.pico.contentsharing.ContentType;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the XMPP client's table of message attachments (outside code, not available here):
 * one CSObject per message record, kept in memory.
 */
public class XMPPAttachedMessageTable {

	private static XMPPAttachedMessageTable instance;
	private final Map<Integer, CSObject> attachments = new HashMap<Integer, CSObject>();

	public static synchronized XMPPAttachedMessageTable getInstance() {
		if (instance == null) {
			instance = new XMPPAttachedMessageTable();
		}
		return instance;
	}

	public synchronized CSObject addMessage(long recordId, ContentType type, String accessToken, Uri content) {
		CSObject cs = new CSObject(type);
		cs.accessToken = accessToken;
		cs.setContentURI(content);
		attachments.put((int) recordId, cs);
		return cs;
	}

	public synchronized CSObject getMessages(long recordId) {
		return attachments.get((int) recordId);
	}

	public synchronized void setAccessToken(long recordId, String accessToken) {
		attachments.get((int) recordId).accessToken = accessToken;
	}

	public synchronized void setThumbnail(long recordId, byte[] thumbnail) {
		attachments.get((int) recordId).setThumbnail(thumbnail);
	}

	public synchronized byte[] getThumbnail(long recordId) {
		CSObject cs = attachments.get((int) recordId);
		return cs == null ? null : cs.getThumbnail();
	}

	public synchronized void setContent(long recordId, Uri content) {
		attachments.get((int) recordId).setContentURI(content);
	}

	public synchronized void setExtrainfo(long recordId, String info) {
		attachments.get((int) recordId).info = info;
	}

	public synchronized void remove(long recordId) {
		attachments.remove((int) recordId);
	}

	public synchronized void clear() {
		attachments.clear();
	}
}
