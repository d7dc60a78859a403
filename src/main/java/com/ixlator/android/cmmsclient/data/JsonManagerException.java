package com.ixlator.android.cmmsclient.data;

/**
 * A CMMS call that failed: no reply (I/O error), an HTTP error status (400 and above) or a reply
 * that could not be read. For an HTTP error the status and the server's "errorCode" (from the
 * error body, -1 when it has none) are kept.
 */
public class JsonManagerException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays 0 with the cause constructor, used both for no reply and for an unreadable one.
	 * CmmsApi reads 0 as "no reply" and moves to the next URL.
	 */
	private int statusCode = 0;
	private int errorCode = -1;

	public JsonManagerException(String message, Throwable cause) {
		super(message, cause);
	}

	public JsonManagerException(String message, int statusCode, int errorCode) {
		super(message);
		this.statusCode = statusCode;
		this.errorCode = errorCode;
	}

	/** The HTTP status of the reply, 0 when there was none. */
	public int getStatusCode() {
		return statusCode;
	}

	/** The error code the server gave in its error body, -1 when none. */
	public int getErrorCode() {
		return errorCode;
	}
}
