package com.oblezo.android.media;

/**
 * Failure of a VideoEngineACAdapter call; the error code tells which check failed.
 */
public class VideoEngineACException extends Exception {

    public enum ErrorCode {
        UNKNOWN_ERROR,
        NO_CHANNELS_PROVIDED,
        NOT_INITIALIZED,
        NO_CHANNEL_AVAILABLE,
        NO_CAMERA_FOUND,
        CHANNEL_NOT_FOUND
    }

    private final ErrorCode errorCode;

    public VideoEngineACException(ErrorCode errorCode) {
        // The message is the code's name, so logs show which check failed without getErrorCode.
        super(errorCode.toString());
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
