package com.oblezo.android.media;

/** The direction of media an RTPSession is started with (the SDP's sendrecv). */
public enum DuplexMode {
    /**
     * The only mode; start() callers have no send-only or receive-only choice.
     */
    SEND_RECEIVE
}
