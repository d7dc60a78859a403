package com.oblezo.ws.hostlynx.services.integration.client.v2;

/**
 * Outcome of a resource file download, by the HTTP status of the reply.
 */
public enum LanguageResourceFailureReason {
    NONE(200),
    NOT_MODIFIED(304),
    NOT_FOUND(404),
    /**
     * -1 is no HTTP status, so GENERAL_ERROR is reached only through the fallback in findValue.
     */
    GENERAL_ERROR(-1);

    private final int code;

    LanguageResourceFailureReason(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The reason of that HTTP status; GENERAL_ERROR for any other status.
     */
    public static LanguageResourceFailureReason findValue(int httpStatus) {
        for (LanguageResourceFailureReason reason : values()) {
            if (reason.code == httpStatus) {
                return reason;
            }
        }
        return GENERAL_ERROR;
    }
}
