package com.oblezo.android.engine.xmpp.messages;

import com.oblezo.android.engine.xmpp.ContentSharingMessage.ContentSharingMessageDetails;

/**
 * Stand-in for the XMPP client's chat message (outside code, not available here). isRecived is the
 * delivery state of an outgoing message: 0 failed, 1 sent, 2 seen, 3 received, -1 not sent yet.
 */
public class XMPPMessage {

	public int recordId;
	public String conversationId;
	public String contact;
	public String contactName;
	public String body;
	public long createTime;
	public boolean isOutgoing;
	public boolean isAttached;
	public boolean isGroupChat;
	public int isRecived = -1;
	private ContentSharingMessageDetails content;

	public ContentSharingMessageDetails getContent() {
		return content;
	}

	public void setContent(ContentSharingMessageDetails content) {
		this.content = content;
		isAttached = content != null;
	}
}
