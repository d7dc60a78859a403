package com.oblezo.android.media;

import java.util.ArrayList;

/**
 * The video codecs the program offers: VP8 and H264, numbered as in the engine's codec list.
 */
public class VideoCodecList {

    private static VideoCodecList instance;

    private final ArrayList<VideoCodec> availableCodecs = new ArrayList<>();

    private VideoCodecList() {
        // codecNumber 0 and 2 are engine indexes, not positions in this list.
        availableCodecs.add(new VideoCodec(VideoCodec.CODEC_MIME.VP8, 100, 0, 256, 512, 352, 288, 15));
        availableCodecs.add(new VideoCodec(VideoCodec.CODEC_MIME.H264, 96, 2, 256, 512, 352, 288, 15));
    }

    public static synchronized VideoCodecList getInstance() {
        if (instance == null)
            instance = new VideoCodecList();
        return instance;
    }

    public ArrayList<VideoCodec> getAvailableCodecs() {
        // The shared list itself, not a copy; edits to it or its codecs reach every caller.
        return availableCodecs;
    }
}
