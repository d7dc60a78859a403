package com.oblezo.miniphone;

/** This interface is used to notify the application about the outcome
 * of a stun request.
 *
 */
public interface STUNCallback {
	/**
	 * Outcome codes passed to stunResponse: zero is success and every failure is negative.
	 */
	public static final int RESPONSE_TIMEOUT = -1;
	public static final int SUCCESS = 0;
	public static final int BAD_RESPONSE = -2;
	public static final int CANNOT_SEND_REQUEST = -3;
	
	
	/** Application is notified about the outcome of a stun request.
	 * 
	 * @param s       The session for which the stun response was received.
	 * @param type    identifies the type of session in which stun response was delivered.
	 * @param outcome 0 means success, any other number means various
	 * reasons.
	 */
	public boolean stunResponse(final Session s, final STUNSessionType type, int outcome);
}
