package com.oblezo.android.media;

import com.oblezo.sdp.util.UsingCodec;

/**
 * A media session of a call, started with the codec negotiated in the SDP; channel is the
 * engine channel it runs on, -1 while it has none.
 */
public abstract class RTPSession {

    /**
     * -1 is also VideoEngine.startChannel's failure result, so a failed start reads as no channel.
     */
    protected int channel = -1;
    protected RTPSessionType rtpSessionType;

    public abstract void init();

    public abstract void close();

    public abstract void setMute(boolean mute);

    public abstract void start(UsingCodec outCodec, UsingCodec outDtmf, DuplexMode duplexMode, boolean isMultiCast);

    public abstract void sendDtmf(int digit, boolean local);
}
