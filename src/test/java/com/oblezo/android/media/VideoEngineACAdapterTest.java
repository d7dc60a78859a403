/*
 * Exercises VideoEngineACAdapter's static channel life cycle under Robolectric. init adds
 * channels, startChannel hands out free channel indices in order, camera and remote views are
 * attached to layouts, and stopChannel and terminate release channels. The adapter keeps its
 * engine and channel list in static fields, so every test first clears them through reflection;
 * otherwise channels made in one test would count in the next. Results are read through
 * getRtpSendState, the layouts' children and the ErrorCode carried by VideoEngineACException.
 */
package com.oblezo.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import com.ixlator.android.media.auxiliary.CaptureDeviceParamsAC;
import com.oblezo.android.media.VideoEngineACException.ErrorCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoEngineACAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The adapter's engine and channel list are statics that outlive a test. */
    static void resetAdapter() throws Exception {
        // The private static fields are found by name, so renaming acmveVideoApi or channels in
        // the adapter makes every setUp throw NoSuchFieldException. A null engine puts the adapter
        // back in its state before init, which the NOT_INITIALIZED check relies on.
        Field api = VideoEngineACAdapter.class.getDeclaredField("acmveVideoApi");
        api.setAccessible(true);
        api.set(null, null);
        Field channels = VideoEngineACAdapter.class.getDeclaredField("channels");
        // The list is emptied in place rather than replaced, so the adapter keeps holding the same
        // list object.
        channels.setAccessible(true);
        ((List<?>) channels.get(null)).clear();
    }

    @Before
    public void setUp() throws Exception {
        resetAdapter();
    }

    private static int startVp8() throws VideoEngineACException {
        // Index 0 of the codec list is taken as VP8 and used for both sending and receiving; the
        // result is the channel index the adapter assigned.
        VideoCodec vp8 = VideoCodecList.getInstance().getAvailableCodecs().get(0);
        return VideoEngineACAdapter.startChannel("127.0.0.1", 5000, 6000, vp8, vp8);
    }

    private static void assertFails(ErrorCode code, ThrowingRunnable call) {
        // Fails if the call returns normally or throws another type. Otherwise it compares the
        // exception's ErrorCode, so tests can tell the failure causes apart.
        assertEquals(code, assertThrows(VideoEngineACException.class, call).getErrorCode());
    }

    @Test
    public void startsChannelsSendingStaticFrameUntilNoneIsFree() throws Exception {
        // With no engine yet, starting fails with NOT_INITIALIZED rather than
        // NO_CHANNEL_AVAILABLE.
        assertFails(ErrorCode.NOT_INITIALIZED, VideoEngineACAdapterTest::startVp8);
        // each init call creates one channel
        VideoEngineACAdapter.init(context, 2);
        // After the second init, two starts succeed with indices 0 then 1, and a third finds
        // nothing free.
        VideoEngineACAdapter.init(context, 2);

        assertEquals(0, startVp8());
        // A started channel with no camera attached sends the static frame.
        assertEquals(VideoChannel.RtpSendState.STATIC, VideoEngineACAdapter.getRtpSendState(0));
        assertEquals(1, startVp8());
        assertFails(ErrorCode.NO_CHANNEL_AVAILABLE, VideoEngineACAdapterTest::startVp8);
    }

    @Test
    public void frontCameraPreviewsInLayoutUntilDisconnected() throws Exception {
        VideoEngineACAdapter.init(context, 1);
        int channel = startVp8();
        LinearLayout local = new LinearLayout(context);

        // The camera is chosen before connecting; without this step connecting fails with
        // NO_CAMERA_FOUND, as the last test shows.
        VideoEngineACAdapter.setCamera(channel, CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_FRONT);
        VideoEngineACAdapter.connectCameraToView(context, channel, local, false);
        assertTrue(local.getChildAt(0) instanceof SurfaceView);
        assertEquals(VideoChannel.RtpSendState.CAMERA, VideoEngineACAdapter.getRtpSendState(channel));
        // The front camera's preview SurfaceView is expected to be rotated by 270 degrees.
        assertEquals(270f, local.getChildAt(0).getRotation(), 0f);

        // Disconnecting returns the channel to STATIC sending and takes the preview out of the
        // layout.
        VideoEngineACAdapter.disconnectCameraFromView(channel, local);
        assertEquals(VideoChannel.RtpSendState.STATIC, VideoEngineACAdapter.getRtpSendState(channel));
        assertEquals(0, local.getChildCount());
    }

    @Test
    public void remoteViewThenStopFreesChannelAndTerminateDeletesIt() throws Exception {
        VideoEngineACAdapter.init(context, 1);
        int channel = startVp8();
        LinearLayout remote = new LinearLayout(context);

        VideoEngineACAdapter.connectRemoteStreamToView(context, channel, remote);
        // assertSame checks that the adapter's shared remoteSurfaceView object itself is placed in
        // the layout.
        assertSame(VideoEngineACAdapter.remoteSurfaceView, remote.getChildAt(0));

        // After stopping, the channel is NOT_STARTED and free again. With only one channel made by
        // init, the next start gets the same index back.
        VideoEngineACAdapter.stopChannel(channel);
        assertEquals(VideoChannel.RtpSendState.NOT_STARTED, VideoEngineACAdapter.getRtpSendState(channel));
        assertEquals(channel, startVp8());

        VideoEngineACAdapter.setNACKStatus(channel, true);
        // terminate deletes the channel, so the same index now fails with UNKNOWN_ERROR rather
        // than the CHANNEL_NOT_FOUND that an index never created gives.
        VideoEngineACAdapter.terminate();
        assertFails(ErrorCode.UNKNOWN_ERROR, () -> VideoEngineACAdapter.setNACKStatus(channel, true));
    }

    @Test
    public void initAfterTerminateStartsOnlyTheNewChannel() throws Exception {
        VideoEngineACAdapter.init(context, 1);
        // Channels from before terminate must not be counted: after the second init, exactly one
        // start succeeds.
        VideoEngineACAdapter.terminate();
        VideoEngineACAdapter.init(context, 1);
        assertEquals(0, startVp8());
        assertFails(ErrorCode.NO_CHANNEL_AVAILABLE, VideoEngineACAdapterTest::startVp8);
    }

    @Test
    public void refusesNoChannelsUnknownChannelAndMissingCamera() throws Exception {
        // A channel count of zero is rejected at init.
        assertFails(ErrorCode.NO_CHANNELS_PROVIDED, () -> VideoEngineACAdapter.init(context, 0));
        VideoEngineACAdapter.init(context, 1);
        int channel = startVp8();
        // channel + 1 is an index that init never created.
        assertFails(ErrorCode.CHANNEL_NOT_FOUND, () -> VideoEngineACAdapter.getRtpSendState(channel + 1));
        assertFails(ErrorCode.NO_CAMERA_FOUND,
                () -> VideoEngineACAdapter.connectCameraToView(context, channel, new LinearLayout(context), false));
    }
}
