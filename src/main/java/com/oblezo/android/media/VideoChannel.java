package com.oblezo.android.media;

import com.ixlator.android.media.auxiliary.CaptureDeviceParamsAC;

/**
 * An engine channel as VideoEngineACAdapter keeps it: its number, whether it is started, what it
 * sends (nothing, the static frame or the camera) and the camera allocated to it.
 */
public class VideoChannel {

    public enum ChannelState { CREATED, STARTED }

    public enum RtpSendState { NOT_STARTED, STATIC, CAMERA }

    /** Guards rtpSendState changes together with the engine calls that go with them. */
    static final Object syncRtpSendObject = new Object();

    public int channel;
    public ChannelState channelState;
    /**
     * Change only while holding syncRtpSendObject, together with the engine call that switches
     * sending.
     */
    public RtpSendState rtpSendState = RtpSendState.NOT_STARTED;
    /**
     * -1 means no camera is allocated to this channel.
     */
    public int captureDeviceId = -1;
    public CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING facing;
}
