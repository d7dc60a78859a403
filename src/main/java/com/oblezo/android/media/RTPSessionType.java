package com.oblezo.android.media;

/** The kind of media an RTPSession carries. */
public enum RTPSessionType {
    /**
     * Single value; rtpSessionType is either VIDEO or unset (null).
     */
    VIDEO
}
