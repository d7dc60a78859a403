/*
 * Describes one video codec. The mime, RTP payload type and engine codec number are fixed at
 * construction, while bitrates, size and frame rate are public and can be changed afterwards. The
 * H264 profile level is set separately and may stay null.
 */
package com.oblezo.android.media;

/**
 * A video codec the engine offers, with the settings handed to SetSendCodec/SetReceiveCodec.
 */
public class VideoCodec {

    public enum CODEC_MIME { VP8, H264 }

    private final CODEC_MIME codecMime;
    private final int videoPt;
    private final int codecNumber;
    private String profileLevel;

    /**
     * Bitrates are kept exactly as given; VideoCodecList builds both of its codecs with a target
     * of 256 and a maximum of 512.
     */
    public int targetBitrate;
    public int maxBitrate;
    public int width;
    public int height;
    public int maxFramerate;

    public VideoCodec(CODEC_MIME codecMime, int videoPt, int codecNumber, int targetBitrate, int maxBitrate,
                      int width, int height, int maxFramerate) {
        this.codecMime = codecMime;
        this.videoPt = videoPt;
        this.codecNumber = codecNumber;
        this.targetBitrate = targetBitrate;
        this.maxBitrate = maxBitrate;
        this.width = width;
        this.height = height;
        this.maxFramerate = maxFramerate;
    }

    public CODEC_MIME getCodecMime() {
        return codecMime;
    }

    public int getVideoPt() {
        return videoPt;
    }

    /** Index of the codec in the engine's codec list (GetCodec). */
    public int getCodecNumber() {
        return codecNumber;
    }

    /** H264 profile-level-id from the SDP fmtp. */
    public void setProfileLevel(String profileLevel) {
        this.profileLevel = profileLevel;
    }

    public String getProfileLevel() {
        return profileLevel;
    }

    @Override
    public String toString() {
        // For example, the VP8 entry of VideoCodecList prints "VP8 pt=100 number=0 352x288@15
        // bitrate=256/512". The profile part is appended only when a profile level has been set.
        return codecMime + " pt=" + videoPt + " number=" + codecNumber + " " + width + "x" + height + "@" + maxFramerate
                + " bitrate=" + targetBitrate + "/" + maxBitrate + (profileLevel == null ? "" : " profile=" + profileLevel);
    }
}
