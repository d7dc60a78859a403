/*
 * Stand-in for the SIP library's Subscription-State header (the library can't be had here): renders
 * "active;expires=N" or "terminated;reason=R".
 */
package com.oblezo.sip.stack.message;

public class SubscriptionState extends SipHeader {

	private String value;
	private String reason;
	private int expires = -1;

	public SubscriptionState() {
		super("Subscription-State", null);
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public void setExpires(int expires) {
		this.expires = expires;
	}

	@Override
	public String getBody() {
		return value + (reason != null ? ";reason=" + reason : "") + (expires >= 0 ? ";expires=" + expires : "");
	}
}
