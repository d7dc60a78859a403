package com.oblezo.ws.hostlynx.services.distribution.client.base;

/**
 * Why a distribution or integration operation failed ("fr" in the replies); NONE on success.
 */
public enum OperationFailureReasons {
    NONE(0),
    GENERAL_ERROR(1),
    COMMUNICATION_ERROR(2),
    ACCESS_DENIED(3),
    AUTHORIZATION_REQUIRED(4),
    PASSWORD_CHANGED_NEED_ACTIVATE(5),
    USER_NOT_ACTIVATED(6),
    INVALID_PARAMETERS(7);

    private final int code;

    OperationFailureReasons(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The reason of that name; NONE for null, GENERAL_ERROR for a name this client doesn't know.
     */
    public static OperationFailureReasons findValue(String name) {
        if (name == null) {
            return NONE;
        }
        // Matching is by exact constant name, not by code, so renaming a constant changes which
        // replies parse; "none" gives GENERAL_ERROR.
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return GENERAL_ERROR;
        }
    }
}
