/*
 * Tracks channel and capture state in maps and answers each call by checking it against that
 * state. Calls must come in order: Init before CreateChannel or AllocateCaptureDevice;
 * SetReceiveCodec and SetLocalReceiver before StartReceive; SetSendCodec and SetSendDestination
 * before StartSend, and StartSend before StartSendStaticFrameOnChannel; a VP8 or H264 setting only
 * after a codec of that name is set; AddRenderer before StartRender. A port is refused while its
 * direction is running, and a capturing device cannot be released. Terminate leaves the capture id
 * counter alone, so ids keep rising across a re-Init.
 */
package com.ixlator.android.media;

import android.content.Context;
import android.view.SurfaceView;

import com.ixlator.android.media.auxiliary.CaptureDeviceParamsAC;
import com.ixlator.android.media.auxiliary.CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING;

import org.webrtc.videoengine.ViERenderer;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the native video engine's Java API. It keeps the engine's state (channels with
 * their codecs, addresses and send/receive states, two cameras, back and front, allocated capture
 * devices and renderers) and checks each call against it; no media is coded or sent. As in the
 * engine, a call answers 0 on success and -1 on failure; channels are numbered from 0 (lowest free
 * number first), capture devices from 0x1001.
 */
public class AcmveVideoApi {

    private static final String[] CODECS = {"VP8", "I420", "H264"};
    private static final int CAPTURE_ID_BASE = 0x1001;

    private final CaptureDeviceParamsAC[] cameras = {
            new CaptureDeviceParamsAC("Camera 0, Facing back, Orientation 90", ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_BACK, 90),
            new CaptureDeviceParamsAC("Camera 1, Facing front, Orientation 270", ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_FRONT, 270)};

    private static class Channel {
        int[] receiveCodec, sendCodec;          // pt, codec number, target/max bitrate, width, height, max framerate
        Object[] receiveVP8, sendVP8;           // pli, feedback mode, complexity, temporal layers
        int[] receiveH264, sendH264;            // packetization mode, level
        int localPort = -1, remotePort = -1;
        String remoteHost;
        boolean receiving, sending, nack, staticFrame, rendering;
        SurfaceView renderer;
    }

    private static class Capture {
        final CaptureDeviceParamsAC camera;
        int channel = -1, rotation;
        boolean capturing;
        SurfaceView preview;

        Capture(CaptureDeviceParamsAC camera) {
            this.camera = camera;
        }
    }

    private boolean initialized;
    private final TreeMap<Integer, Channel> channels = new TreeMap<>();
    private final Map<Integer, Capture> captures = new HashMap<>();
    private int nextCaptureId = CAPTURE_ID_BASE;

    public AcmveVideoApi(Context context) {
    }

    private static int ok(boolean done) {
        return done ? 0 : -1;
    }

    public int Init() {
        initialized = true;
        return 0;
    }

    /** Releases every channel and capture device. */
    public int Terminate() {
        if (!initialized)
            return -1;
        channels.clear();
        captures.clear();
        initialized = false;
        return 0;
    }

    public int NumberOfCodecs() {
        return CODECS.length;
    }

    public String GetCodec(int index) {
        return index >= 0 && index < CODECS.length ? CODECS[index] : null;
    }

    public int CreateChannel() {
        if (!initialized)
            return -1;
        int number = 0;
        while (channels.containsKey(number))
            number++;
        channels.put(number, new Channel());
        return number;
    }

    public int DeleteChannel(int channel) {
        return ok(channels.remove(channel) != null);
    }

    private int[] codec(int pt, int codecNumber, int targetBitrate, int maxBitrate, int width, int height, int maxFramerate) {
        if (codecNumber < 0 || codecNumber >= CODECS.length || width <= 0 || height <= 0 || maxFramerate <= 0)
            return null;
        return new int[]{pt, codecNumber, targetBitrate, maxBitrate, width, height, maxFramerate};
    }

    public int SetReceiveCodec(int channel, int pt, int codecNumber, int targetBitrate, int maxBitrate, int width, int height, int maxFramerate) {
        Channel c = channels.get(channel);
        int[] codec = codec(pt, codecNumber, targetBitrate, maxBitrate, width, height, maxFramerate);
        if (c == null || codec == null)
            return -1;
        c.receiveCodec = codec;
        return 0;
    }

    public int SetSendCodec(int channel, int pt, int codecNumber, int targetBitrate, int maxBitrate, int width, int height, int maxFramerate) {
        Channel c = channels.get(channel);
        int[] codec = codec(pt, codecNumber, targetBitrate, maxBitrate, width, height, maxFramerate);
        if (c == null || codec == null)
            return -1;
        c.sendCodec = codec;
        return 0;
    }

    private static boolean isCodec(int[] codec, String name) {
        return codec != null && CODECS[codec[1]].equals(name);
    }

    /**
     * The settings cannot be passed back through the immutable Boolean/Integer arguments; this
     * only checks that the channel sends VP8.
     */
    public int GetSendCodecVP8(int channel, Boolean pictureLossIndicationOn, Boolean feedbackModeOn, Integer complexity, Integer numberOfTemporalLayers) {
        Channel c = channels.get(channel);
        return ok(c != null && isCodec(c.sendCodec, "VP8"));
    }

    public int SetSendCodecVP8(int channel, boolean pictureLossIndicationOn, boolean feedbackModeOn, int complexity, int numberOfTemporalLayers) {
        Channel c = channels.get(channel);
        if (c == null || !isCodec(c.sendCodec, "VP8"))
            return -1;
        c.sendVP8 = new Object[]{pictureLossIndicationOn, feedbackModeOn, complexity, numberOfTemporalLayers};
        return 0;
    }

    /** See GetSendCodecVP8. */
    public int GetReceiveCodecVP8(int channel, Boolean pictureLossIndicationOn, Boolean feedbackModeOn, Integer complexity, Integer numberOfTemporalLayers) {
        Channel c = channels.get(channel);
        return ok(c != null && isCodec(c.receiveCodec, "VP8"));
    }

    public int SetReceiveCodecVP8(int channel, boolean pictureLossIndicationOn, boolean feedbackModeOn, int complexity, int numberOfTemporalLayers) {
        Channel c = channels.get(channel);
        if (c == null || !isCodec(c.receiveCodec, "VP8"))
            return -1;
        c.receiveVP8 = new Object[]{pictureLossIndicationOn, feedbackModeOn, complexity, numberOfTemporalLayers};
        return 0;
    }

    public int SetSendCodecH264(int channel, int packetizationMode, int level) {
        Channel c = channels.get(channel);
        if (c == null || !isCodec(c.sendCodec, "H264"))
            return -1;
        c.sendH264 = new int[]{packetizationMode, level};
        return 0;
    }

    public int SetReceiveCodecH264(int channel, int packetizationMode, int level) {
        Channel c = channels.get(channel);
        if (c == null || !isCodec(c.receiveCodec, "H264"))
            return -1;
        c.receiveH264 = new int[]{packetizationMode, level};
        return 0;
    }

    public int SetLocalReceiver(int channel, int port) {
        Channel c = channels.get(channel);
        if (c == null || c.receiving || port <= 0 || port > 65535)
            return -1;
        c.localPort = port;
        return 0;
    }

    public int StartReceive(int channel) {
        Channel c = channels.get(channel);
        if (c == null || c.localPort == -1 || c.receiveCodec == null)
            return -1;
        c.receiving = true;
        return 0;
    }

    public int StopReceive(int channel) {
        Channel c = channels.get(channel);
        if (c == null || !c.receiving)
            return -1;
        c.receiving = false;
        return 0;
    }

    public int SetSendDestination(int channel, String host, int port) {
        Channel c = channels.get(channel);
        if (c == null || c.sending || host == null || port <= 0 || port > 65535)
            return -1;
        c.remoteHost = host;
        c.remotePort = port;
        return 0;
    }

    public int StartSend(int channel) {
        Channel c = channels.get(channel);
        if (c == null || c.remoteHost == null || c.sendCodec == null)
            return -1;
        c.sending = true;
        return 0;
    }

    public int StopSend(int channel) {
        Channel c = channels.get(channel);
        if (c == null || !c.sending)
            return -1;
        c.sending = false;
        return 0;
    }

    public int SetNACKStatus(int channel, boolean enable) {
        Channel c = channels.get(channel);
        if (c == null)
            return -1;
        c.nack = enable;
        return 0;
    }

    public int StartSendStaticFrameOnChannel(int channel, boolean loopVideo) {
        Channel c = channels.get(channel);
        if (c == null || !c.sending)
            return -1;
        c.staticFrame = true;
        return 0;
    }

    public int StopSendStaticFrameOnChannel(int channel) {
        Channel c = channels.get(channel);
        if (c == null || !c.staticFrame)
            return -1;
        c.staticFrame = false;
        return 0;
    }

    public int NumberOfCaptureDevices() {
        return cameras.length;
    }

    public String GetCaptureDevice(int index) {
        return index >= 0 && index < cameras.length ? cameras[index].name : null;
    }

    /** Returns the new capture id (from 0x1001), or -1 for an unknown camera. */
    public int AllocateCaptureDevice(int index) {
        if (!initialized || index < 0 || index >= cameras.length)
            return -1;
        captures.put(nextCaptureId, new Capture(cameras[index]));
        return nextCaptureId++;
    }

    public int ReleaseCaptureDevice(int captureId) {
        Capture capture = captures.get(captureId);
        if (capture == null || capture.capturing)
            return -1;
        captures.remove(captureId);
        return 0;
    }

    public int ConnectCaptureDevice(int captureId, int channel) {
        Capture capture = captures.get(captureId);
        if (capture == null || !channels.containsKey(channel))
            return -1;
        capture.channel = channel;
        return 0;
    }

    public int DisconnectCaptureDevice(int channel) {
        for (Capture capture : captures.values()) {
            if (capture.channel == channel) {
                capture.channel = -1;
                return 0;
            }
        }
        return -1;
    }

    /** The camera previews on the local renderer made last by ViERenderer. */
    public int StartCapture(int captureId) {
        Capture capture = captures.get(captureId);
        if (capture == null || capture.capturing)
            return -1;
        capture.capturing = true;
        capture.preview = ViERenderer.GetLocalRenderer();
        if (capture.preview != null)
            capture.preview.setRotation(capture.rotation);
        return 0;
    }

    public int StopCapture(int captureId) {
        Capture capture = captures.get(captureId);
        if (capture == null || !capture.capturing)
            return -1;
        capture.capturing = false;
        capture.preview = null;
        return 0;
    }

    /** The mounting orientation of camera index, in degrees; -1 for an unknown camera. */
    public int GetCameraOrientation(int index) {
        return index >= 0 && index < cameras.length ? cameras[index].orientation : -1;
    }

    /** Turns the captured picture, and so its preview, by rotation degrees. */
    public int SetRotation(int captureId, int rotation) {
        Capture capture = captures.get(captureId);
        if (capture == null || rotation % 90 != 0)
            return -1;
        capture.rotation = rotation;
        if (capture.preview != null)
            capture.preview.setRotation(rotation);
        return 0;
    }

    public int AddRenderer(int channel, SurfaceView view) {
        Channel c = channels.get(channel);
        if (c == null || view == null)
            return -1;
        c.renderer = view;
        return 0;
    }

    public int RemoveRenderer(int channel) {
        Channel c = channels.get(channel);
        if (c == null || c.renderer == null)
            return -1;
        c.renderer = null;
        c.rendering = false;
        return 0;
    }

    public int StartRender(int channel) {
        Channel c = channels.get(channel);
        if (c == null || c.renderer == null)
            return -1;
        c.rendering = true;
        return 0;
    }

    public int StopRender(int channel) {
        Channel c = channels.get(channel);
        if (c == null || !c.rendering)
            return -1;
        c.rendering = false;
        return 0;
    }
}
