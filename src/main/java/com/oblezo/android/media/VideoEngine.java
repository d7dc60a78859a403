package com.oblezo.android.media;

import com.oblezo.mvutil.Log;

import java.util.Locale;

/**
 * What the RTP sessions call: VideoEngineACAdapter with its exceptions turned into results.
 */
public class VideoEngine {

    private static final String TAG = "VideoEngine";

    /**
     * Returns the started channel, or -1 on any failure (no engine, no free channel, no codec).
     */
    public static int startChannel(String remoteHost, int remotePort, int localPort, VideoCodec receiveCodec, VideoCodec sendCodec) {
        try {
            // Catches every Exception, runtime ones included, so callers see only -1 and must
            // check for it.
            return VideoEngineACAdapter.startChannel(remoteHost, remotePort, localPort, receiveCodec, sendCodec);
        } catch (Exception e) {
            Log.e(TAG, "startChannel failed", e);
            return -1;
        }
    }

    public static void stopChannel(int channel) {
        try {
            VideoEngineACAdapter.stopChannel(channel);
        } catch (VideoEngineACException e) {
            // Stop failures are only logged; the caller is not told.
            Log.e(TAG, "stopChannel " + channel + " failed: " + e.getErrorCode());
        }
    }

    /**
     * The codec for an SDP encoding name; throws IllegalArgumentException for one the engine lacks.
     */
    public static VideoCodec.CODEC_MIME getCodecIndex(String mime) {
        // Locale.US keeps the upper-casing the same under any device language.
        return VideoCodec.CODEC_MIME.valueOf(mime.toUpperCase(Locale.US));
    }
}
