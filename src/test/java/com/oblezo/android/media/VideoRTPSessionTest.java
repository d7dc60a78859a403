/*
 * Checks how VideoRTPSession turns a UsingCodec choice into an adapter channel; a session's
 * channel field holds the started index, or -1 when no channel could be started. Each test first
 * clears the adapter's static engine and channels through VideoEngineACAdapterTest.resetAdapter.
 */
package com.oblezo.android.media;

import static org.junit.Assert.assertEquals;

import com.oblezo.sdp.util.UsingCodec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoRTPSessionTest {

    @Before
    public void setUp() throws Exception {
        VideoEngineACAdapterTest.resetAdapter();
    }

    private static VideoRTPSession start(String mime, String fmtp) {
        VideoRTPSession session = new VideoRTPSession();
        session.init();
        // The same fmtp string is passed for both sides, with a null fourth argument and
        // SEND_RECEIVE.
        session.start(new UsingCodec(mime, "127.0.0.1", 5000, 6000, fmtp, fmtp), null, DuplexMode.SEND_RECEIVE, false);
        return session;
    }

    @Test
    public void h264TakesProfileLevelFromFmtpAndStartsChannel() throws Exception {
        VideoEngineACAdapter.init(RuntimeEnvironment.getApplication(), 1);

        VideoRTPSession session = start("H264", "profile-level-id=42e01f");
        // The profile-level-id taken from the fmtp is written into the codec list entry at index
        // 1.
        assertEquals("42e01f", VideoCodecList.getInstance().getAvailableCodecs().get(1).getProfileLevel());
        assertEquals(0, session.channel);
        assertEquals(VideoChannel.RtpSendState.STATIC, VideoEngineACAdapter.getRtpSendState(0));
    }

    @Test
    public void failedStartRetriesOnceAfterStoppingChannelsZeroAndOne() throws Exception {
        // Before any init the start fails, and channel stays -1.
        assertEquals(-1, start("VP8", null).channel);

        VideoEngineACAdapter.init(RuntimeEnvironment.getApplication(), 1);
        // The single channel made by init is index 0.
        assertEquals(0, start("VP8", null).channel);
        // no channel is free: channel 0 is stopped and taken over by the retry
        assertEquals(0, start("VP8", null).channel);
        // A VP9 request yields -1 in this state.
        assertEquals(-1, start("VP9", null).channel);
    }
}
