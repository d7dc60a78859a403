package com.oblezo.miniphone;

/** Identifies the type of session in which stun is/was running.
 * 
 */
public enum STUNSessionType {

	/**
	 * Tells the STUN callback whether the session is an incoming or outgoing invite or reinvite.
	 */
	INCOMING_INVITE,
	OUTGOING_INVITE,
	INCOMING_REINVITE,
	OUTGOING_REINVITE
}
