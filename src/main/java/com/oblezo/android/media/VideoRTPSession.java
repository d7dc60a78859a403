/*
 * Runs one video RTP stream through VideoEngine for a negotiated codec. start picks the send and
 * receive VideoCodec entries from VideoCodecList, applying the H.264 profile-level-id from the
 * local and remote fmtp, then opens an engine channel; close and stop shut it again. The inherited
 * channel field holds the engine channel number, with -1 treated as failure. Mute, DTMF and the
 * SurfaceView start do nothing.
 */
package com.oblezo.android.media;

import android.view.SurfaceView;

import com.ixlator.android.media.auxiliary.CaptureDeviceParamsAC;
import com.oblezo.mvutil.Log;
import com.oblezo.sdp.util.UsingCodec;

import java.util.ArrayList;

public class VideoRTPSession extends RTPSession {

    private CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING facing = CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_FRONT;
    public UsingCodec outCodec;
    private static final String TAG = "VideoRTPSession";
    public static boolean videoInCall;

    public VideoRTPSession() {
    }

    @Override
    public void init() {
        Log.d(TAG, "init VideoRTPSession");
        rtpSessionType = RTPSessionType.VIDEO;
    }

    @Override
    public void close() {
        VideoEngine.stopChannel(channel);
    }

    @Override
    public void setMute(boolean mute) {
    }

    public void setVideoDirection(CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING facing) {
        this.facing = facing;
    }

    /**
     * On -1 it stops channels 0 and 1 and tries once more. A second -1 is only logged, so callers
     * must check channel themselves.
     */
    @Override
    public void start(UsingCodec outCodec, UsingCodec outDtmf, DuplexMode duplexMode, boolean isMultiCast) {
        this.outCodec = outCodec;
        Log.d(TAG, "start VideoRTPSession");

        VideoCodec sendVideoCodec = getSendCodec(outCodec);
        VideoCodec receiveVideoCodec = getReceiveCodec(outCodec);


        Log.d(TAG, "--->>> Calling startChannel for Video with " + outCodec.toString());
        channel = VideoEngine.startChannel(outCodec.getRemoteHost(), outCodec.getRemotePort(), outCodec.getLocalPort(), receiveVideoCodec, sendVideoCodec);
        Log.d(TAG, "--->>> Channel " + channel + " started");

        if(channel == -1) {
            Log.e(TAG, "startChannel returned -1, close channel and retry");
            VideoEngine.stopChannel(0);
            VideoEngine.stopChannel(1);
            channel = VideoEngine.startChannel(outCodec.getRemoteHost(), outCodec.getRemotePort(), outCodec.getLocalPort(), receiveVideoCodec, sendVideoCodec);
            Log.d(TAG, "--->>> Channel " + channel + " started");
        }


        if (channel == -1)
            Log.e(TAG, "start channel failed");

    }

    /**
     * Returns null if the MIME type can't be mapped or no available codec has it. The returned
     * object is the list's own entry, and for H.264 it is changed in place with the local fmtp.
     */
    private VideoCodec getSendCodec(UsingCodec outCodec) {
        VideoCodec.CODEC_MIME codecMime;

        try {
            codecMime = VideoEngine.getCodecIndex(outCodec.getMime());
        }catch (Exception e) {
            Log.e(TAG, "Could not get codex index", e);
            return null;
        }

        ArrayList<VideoCodec> supportedCodecList = VideoCodecList.getInstance().getAvailableCodecs();
        for( VideoCodec codec : supportedCodecList) {
            Log.d(TAG, "codec: " + codec.toString());
        }

        for( VideoCodec codec : supportedCodecList) {
            if ( codec.getCodecMime() == codecMime ) {

                if ( codecMime == VideoCodec.CODEC_MIME.H264) {
                    String fmtp = outCodec.getLocalFmtp();
                    Log.d(TAG, "localFmtp: " + fmtp);
                    updateH264Codec(fmtp, codec);
                }

                Log.d(TAG, "codec returned: " + codec.toString());

                return codec;
            }
        }

        return null;
    }

    /**
     * Same lookup as getSendCodec, but H.264 takes the remote fmtp instead of the local one.
     */
    private VideoCodec getReceiveCodec(UsingCodec outCodec) {
        VideoCodec.CODEC_MIME codecMime;

        try {
            codecMime = VideoEngine.getCodecIndex(outCodec.getMime());
        }catch (Exception e) {
            Log.e(TAG, "Could not get codex index", e);
            return null;
        }


        ArrayList<VideoCodec> supportedCodecList = VideoCodecList.getInstance().getAvailableCodecs();
        for( VideoCodec codec : supportedCodecList) {
            Log.d(TAG, "codec: " + codec.toString());
        }

        for( VideoCodec codec : supportedCodecList) {
            if ( codec.getCodecMime() == codecMime ) {
                if ( codecMime == VideoCodec.CODEC_MIME.H264) {
                    String fmtp = outCodec.getRemoteFmtp();
                    Log.d(TAG, "remoteFmtp: " + fmtp);
                    updateH264Codec(fmtp, codec);
                }

                Log.d(TAG, "codec returned: " + codec.toString());

                return codec;
            }
        }

        return null;
    }

    private void updateH264Codec(String fmtp, VideoCodec codec) {
        if(fmtp == null)
            Log.d(TAG, "fmtp is null");
        else {
            // Only the key text is removed, so other parameters stay:
            // 'packetization-mode=1;profile-level-id=abc' becomes 'packetization-mode=1;abc'.
            if (fmtp.contains("profile-level-id=")) {
                fmtp = fmtp.replace("profile-level-id=", "");
                Log.d(TAG, "profileLevelId: " + fmtp);

                codec.setProfileLevel(fmtp);
            } else
                Log.d(TAG, "fmtp is:" + fmtp);
        }
    }

    /**
     * Skips the engine call when no channel was opened (-1).
     */
    public void stop() {
        if ( channel != -1)
            VideoEngine.stopChannel(channel);

    }

    public void start(SurfaceView outView, SurfaceView inView) {

    }

    @Override
    public void sendDtmf(int digit, boolean local) {

    }
}
