package com.ixlator.android.cmmsclient.api;

/**
 * Outcome of a language-file request, by the HTTP status of the reply.
 */
public enum LanguageResourceFailureReason {
	/**
	 * UNKNOWN holds -1, which no HTTP status has. findValue(-1) still yields UNKNOWN, by match or
	 * by fallback.
	 */
	NONE(200), NOT_MODIFIED(304), BAD_REQUEST(400), NOT_FOUND(404), INTERNAL_ERROR(500), UNKNOWN(-1);

	private final int httpStatus;

	LanguageResourceFailureReason(int httpStatus) {
		this.httpStatus = httpStatus;
	}

	public int getCode() {
		return httpStatus;
	}

	/** The reason for an HTTP status; UNKNOWN for any status not listed. */
	public static LanguageResourceFailureReason findValue(int httpStatus) {
		// The codes are distinct, so at most one value matches.
		for (LanguageResourceFailureReason reason : values()) {
			if (reason.httpStatus == httpStatus) {
				return reason;
			}
		}
		return UNKNOWN;
	}
}
