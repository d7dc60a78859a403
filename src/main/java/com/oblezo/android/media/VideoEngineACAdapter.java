/*
 * Wraps one shared native video engine behind static methods that create, start, stop and delete
 * engine channels and attach cameras and renderers to them. init creates the engine on first use
 * and adds one channel in CREATED state. startChannel takes the first CREATED channel, sets its
 * codecs, ports and destination, starts it, and begins sending a static frame. connectCameraToView
 * and disconnectCameraFromView swap between that static frame and camera capture; stopChannel
 * returns the channel to CREATED for reuse, and terminate deletes every channel. All state is
 * static and shared by every caller: lock guards stop, terminate and setNACKStatus, and the static
 * syncRtpSendObject guards each channel's send state.
 */
package com.oblezo.android.media;

import android.content.Context;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import com.ixlator.android.media.AcmveVideoApi;
import com.ixlator.android.media.auxiliary.CaptureDeviceParamsAC;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.videoengine.ViERenderer;

public class VideoEngineACAdapter {

    private static final String TAG = "MV2ACVideo";

    /**
     * Null until the first init. Every NOT_INITIALIZED check tests this field, and terminate
     * leaves it set, so later calls still pass those checks.
     */
    private static AcmveVideoApi acmveVideoApi = null;
    /**
     * Only one local and one remote view are held for all channels, so a second connect replaces
     * the reference the matching disconnect later removes from its layout.
     */
    public static SurfaceView localSurfaceView;
    public static SurfaceView remoteSurfaceView;
    /**
     * Held by setNACKStatus, terminate and stopChannel so channel deletion, stop and NACK changes
     * do not interleave; stopChannel takes it before syncRtpSendObject.
     */
    private static Object lock = new Object();



    /**
     * Each entry pairs an engine channel number with its state; entries are added by init and
     * removed by terminate, which deletes their engine channels.
     */
    private static ArrayList<VideoChannel> channels = new ArrayList<>();

    /**
     * Callers get a copy from getSupportedCodecList; the list object itself is public and shared.
     */
    public static ArrayList<VideoCodec> receiveCodecList = new ArrayList<>();

    /**
     * Zero means success; any other code is logged and becomes UNKNOWN_ERROR, so the engine's own
     * code is only in the log.
     */
    private static void checkIxlaTorReturnCode(int returnCode) throws VideoEngineACException {
        if (returnCode != 0) {
            Log.e(TAG, "Got error code " + returnCode + " from call to AC Video Engine");
            throw new VideoEngineACException(VideoEngineACException.ErrorCode.UNKNOWN_ERROR);
        }
    }

    /**
     * Passes straight to the engine with no init check and drops the result; setNACKStatus below
     * is the checked, locked form.
     */
    public static void SetNACKStatus(int videoChannel, boolean enable ) {
        acmveVideoApi.SetNACKStatus(videoChannel, enable);
    }

    /**
     * nrOfChannels is only checked to be at least 1; each call creates exactly one engine channel.
     * The engine is built from the application context, so it is not tied to the Activity that
     * calls this.
     */
    public static void init(Context context, int nrOfChannels) throws VideoEngineACException {
        if (nrOfChannels < 1)
            throw new VideoEngineACException(VideoEngineACException.ErrorCode.NO_CHANNELS_PROVIDED);
        if (acmveVideoApi == null) {
            acmveVideoApi = new AcmveVideoApi(context.getApplicationContext());
        }


            // The Init result is only logged; a negative channel number from CreateChannel is
            // refused.
            int ret = acmveVideoApi.Init();
            Log.d("BBB", "Init = " + ret);

            // The codec names are only logged; the array is local and discarded when init returns.
            int num = acmveVideoApi.NumberOfCodecs();
            String[] mVideoCodecsStrings = new String[num];
            for (int i = 0; i < num; i++) {
                mVideoCodecsStrings[i] = acmveVideoApi.GetCodec(i);
                Log.d("BBB", "mVideoCodecsStrings = " + mVideoCodecsStrings[i] + "\r\n");
            }

            int channelInt = acmveVideoApi.CreateChannel();
            Log.d("BBB", "channelInt = " + channelInt);
            if (channelInt < 0)
                throw new VideoEngineACException(VideoEngineACException.ErrorCode.UNKNOWN_ERROR);


            // A new entry starts in CREATED, which is the state getFreeChannel looks for.
            VideoChannel videoChannel = new VideoChannel();
            videoChannel.channel = channelInt;
            videoChannel.channelState = VideoChannel.ChannelState.CREATED;
            channels.add(videoChannel);
        }



    /**
     * Unlike SetNACKStatus, a nonzero engine result throws here.
     */
    public static void setNACKStatus(int videoChannel, boolean status) throws VideoEngineACException{
        if (acmveVideoApi == null)
            throw new VideoEngineACException(VideoEngineACException.ErrorCode.NOT_INITIALIZED);
        synchronized (lock) {
            int ret = acmveVideoApi.SetNACKStatus(videoChannel, status);
            checkIxlaTorReturnCode(ret);
        }
    }

    /**
     * Deletes every known channel and empties the channel list before terminating the engine, but
     * leaves acmveVideoApi in place (the next init runs Init on it again).
     */
    public static void terminate() throws VideoEngineACException {
            if (acmveVideoApi == null)
                throw new VideoEngineACException(VideoEngineACException.ErrorCode.NOT_INITIALIZED);

        synchronized (lock) {

            for (VideoChannel videoChannel : channels) {
                acmveVideoApi.DeleteChannel(videoChannel.channel);
            }
            channels.clear();

            // Channels are deleted and the list cleared before Terminate, so if Terminate fails
            // and throws, the list is already empty.
            int ret = acmveVideoApi.Terminate();
            checkIxlaTorReturnCode(ret);
        }
    }



    /**
     * The channel is only validated (CHANNEL_NOT_FOUND if unknown); the orientation comes from
     * cameraNum alone.
     */
    public static int getCameraOrientation(int channel, int cameraNum) throws VideoEngineACException {
        if (acmveVideoApi == null)
            throw new VideoEngineACException(VideoEngineACException.ErrorCode.NOT_INITIALIZED);

        //  make sure the channel exists
        getChannel(channel);


        return acmveVideoApi.GetCameraOrientation(cameraNum);

    }

    public static List<VideoCodec> getSupportedCodecList(){
        // Shallow copy: the returned list can be changed without touching receiveCodecList, but
        // its VideoCodec objects are the same instances.
        return (ArrayList<VideoCodec>)receiveCodecList.clone();
    }

    /**
     * Order matters: receive and send codecs, then codec-specific options, then local port and
     * StartReceive, then destination and StartSend, NACK off, and finally the static frame. Engine
     * results here are only logged, so the method returns the channel number even if a step
     * failed; NO_CHANNEL_AVAILABLE is thrown when no entry is CREATED.
     */
    public static int startChannel(String remoteHost, int remotePort, int localPort, VideoCodec receiveCodec, VideoCodec sendCodec)
                throws VideoEngineACException {
        if (acmveVideoApi == null)
            throw new VideoEngineACException(VideoEngineACException.ErrorCode.NOT_INITIALIZED);
        VideoChannel videoChannel = getFreeChannel();

        Log.d("BBB", "--------------------------------------");
        Log.d("BBB", "Remote Port = " + remotePort);
        Log.d("BBB", "Local Port = " + localPort);
        Log.d("BBB", "videoChannel.channel = " + videoChannel.channel);
        Log.d("BBB", "--------------------------------------");

        Log.d("BBB", "Calling set receive codec: pt = " + receiveCodec.getVideoPt());
        // Each codec is set from its payload type, engine codec number, target and max bitrate,
        // size and max frame rate.
        int ret = acmveVideoApi.SetReceiveCodec(videoChannel.channel, receiveCodec.getVideoPt(), receiveCodec.getCodecNumber(),
                receiveCodec.targetBitrate, receiveCodec.maxBitrate,
                receiveCodec.width, receiveCodec.height, receiveCodec.maxFramerate );
        Log.d("BBB", "SetReceiveCodec =  " + ret);
        Log.d("BBB", "Calling set sendCodec codec: pt = " + sendCodec.getVideoPt());
        ret =  acmveVideoApi.SetSendCodec(videoChannel.channel, sendCodec.getVideoPt(), sendCodec.getCodecNumber(),
                sendCodec.targetBitrate, sendCodec.maxBitrate, sendCodec.width, sendCodec.height, sendCodec.maxFramerate);
        Log.d("BBB", "SetSendCodec = " + ret);

        if (sendCodec.getCodecNumber() == 0) {// VP8
            Boolean gpictureLossIndicationOn = new Boolean(true);
            Boolean gfeedbackModeOn = new Boolean(true);
            Integer gcomplexity = new Integer(10);
            Integer gnumberOfTemporalLayers = new Integer(10);

            // The wrappers, seeded with true, true, 10 and 10, go to the Get call; they are then
            // unboxed and the values passed to the matching Set call. The receive side below
            // repeats this with the same wrappers.
            acmveVideoApi.GetSendCodecVP8( videoChannel.channel,
                    gpictureLossIndicationOn,
                    gfeedbackModeOn,
                    gcomplexity,
                    gnumberOfTemporalLayers );

            //extract values
            boolean pictureLossIndicationOn = gpictureLossIndicationOn;
            boolean feedbackModeOn = gfeedbackModeOn;
            int complexity = gcomplexity;
            int numberOfTemporalLayers = gnumberOfTemporalLayers;


            acmveVideoApi.SetSendCodecVP8(videoChannel.channel,
                    pictureLossIndicationOn,
                    feedbackModeOn,
                    complexity,
                    numberOfTemporalLayers);

            Log.d("BBB", "SetSendCodecVP8 = " + ret);

            acmveVideoApi.GetReceiveCodecVP8( videoChannel.channel,
                    gpictureLossIndicationOn,
                    gfeedbackModeOn,
                    gcomplexity,
                    gnumberOfTemporalLayers );

            //extract values
            pictureLossIndicationOn = gpictureLossIndicationOn;
            feedbackModeOn = gfeedbackModeOn;
            complexity = gcomplexity;
            numberOfTemporalLayers = gnumberOfTemporalLayers;

            acmveVideoApi.SetReceiveCodecVP8( videoChannel.channel,
                    pictureLossIndicationOn,
                    feedbackModeOn,
                    complexity,
                    numberOfTemporalLayers);

            Log.d("BBB", "SetReceiveCodecVP8 = " + ret);
        } else if (sendCodec.getCodecNumber() == 2) { //H264

            // The same packetization mode 0 and level 22 are applied to both the send and receive
            // side.
            Integer packetizationMode = 0;
            Integer level = 22;

            Log.d("BBB", "GetSendCodecH264 level = " + level + " packet mode = " + packetizationMode);



            acmveVideoApi.SetSendCodecH264( videoChannel.channel,
                    packetizationMode ,level);

            Log.d("BBB", "SetSendCodecH264 = " + ret);

            acmveVideoApi.SetReceiveCodecH264( videoChannel.channel,
                    packetizationMode, level );

            Log.d("BBB", "SetReceiveCodecH264 = " + ret);

        }

        // Receiving is set up and started before the send destination, so the local port is open
        // before anything is sent.
        ret = acmveVideoApi.SetLocalReceiver( videoChannel.channel,
                localPort);
        Log.d("BBB", "SetLocalReceiver ret =  " + ret);

        ret = acmveVideoApi.StartReceive(videoChannel.channel);
        Log.d("BBB", "StartReceive ret =  " + ret);

        ret = acmveVideoApi.SetSendDestination( videoChannel.channel,
                remoteHost,
                remotePort);
        Log.d("BBB", "SetSendDestination ret =  " + ret);
        ret = acmveVideoApi.StartSend(videoChannel.channel);
        Log.d("BBB", "StartSend ret =  " + ret);

        // NACK is switched off on every start, so any earlier setNACKStatus on this channel number
        // does not carry over.
        ret = acmveVideoApi.SetNACKStatus(videoChannel.channel, false);
        Log.d("BBB", "SetNACKStatus ret =  " + ret);

        videoChannel.channelState = VideoChannel.ChannelState.STARTED;



        // The static frame starts only from NOT_STARTED. If the camera was already connected
        // (CAMERA), the state and the camera feed are kept.
        synchronized (VideoChannel.syncRtpSendObject) {
            if (videoChannel.rtpSendState == VideoChannel.RtpSendState.NOT_STARTED) {


                //  start sending the static image
                boolean loopVideo = false;
                ret = acmveVideoApi.StartSendStaticFrameOnChannel(videoChannel.channel, loopVideo);
                Log.d("BBB", "StartSendStaticFrameOnChannel ret =  " + ret);

                videoChannel.rtpSendState = VideoChannel.RtpSendState.STATIC;
            }

        }

        // The engine channel number is the handle every other method takes as channel.
        return videoChannel.channel;




    }


    /**
     * The device list index comes from getCaptureDeviceId, which throws NO_CAMERA_FOUND when no
     * device matches. The engine id it allocates is stored on the channel, along with the facing
     * that connectCameraToView later uses to pick the orientation.
     */
    public static void setCamera(int channel, CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING facing) throws VideoEngineACException {
        int listNumber = getCaptureDeviceId(facing);

        VideoChannel videoChannel = getChannel(channel);
        Log.d("BBB", "listNumber = " + listNumber);

        videoChannel.captureDeviceId = acmveVideoApi.AllocateCaptureDevice(listNumber);
        Log.d("BBB", "captureDeviceId = " + videoChannel.captureDeviceId);
        // Any id of 0 or less counts as no camera here, while connectCameraToView and
        // disconnectCameraFromView use -1 as the 'no device' mark.
        if (videoChannel.captureDeviceId <= 0)
            throw new VideoEngineACException(VideoEngineACException.ErrorCode.NO_CAMERA_FOUND);

        videoChannel.facing = facing;


    }

    /**
     * Needs setCamera first. It stops the static frame and marks the channel CAMERA, connects and
     * starts capture, rotates by the camera's orientation, and adds a new local renderer view to
     * localLayout. It returns -1 in every case.
     */
    public static int connectCameraToView(Context context, int channel, LinearLayout localLayout, boolean landscape) throws VideoEngineACException {

        VideoChannel videoChannel = getChannel(channel);
        if (videoChannel.captureDeviceId == -1)
            throw new VideoEngineACException(VideoEngineACException.ErrorCode.NO_CAMERA_FOUND);
        int ret;

        //  stop sending the static image
        synchronized (VideoChannel.syncRtpSendObject) {
            if (videoChannel.rtpSendState == VideoChannel.RtpSendState.STATIC) {
                ret = acmveVideoApi.StopSendStaticFrameOnChannel(videoChannel.channel);
                Log.d("BBB", "StopSendStaticFrameOnChannel ret =  " + ret);
                videoChannel.rtpSendState = VideoChannel.RtpSendState.CAMERA;
            }
        }

        ret = acmveVideoApi.ConnectCaptureDevice(videoChannel.captureDeviceId, channel);
        Log.d("BBB", "ConnectCaptureDevice local ret =  " + ret);

        localSurfaceView = ViERenderer.CreateLocalRenderer(context);
        Log.d("BBB", "AddRenderer local ret =  " + ret);
        

        ret = acmveVideoApi.StartCapture(videoChannel.captureDeviceId);
        Log.d("BBB", "StartCapture local ret =  " + ret);
        // Index 1 is asked for a front-facing channel and 0 for any other; the value returned is
        // passed to SetRotation as the rotation for the capture device.
        int currentCameraOrientation = acmveVideoApi.GetCameraOrientation(videoChannel.facing == CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_FRONT ? 1 : 0);
        acmveVideoApi.SetRotation(videoChannel.captureDeviceId, currentCameraOrientation);
        Log.d("BBB", "SetRotation ret =  " + ret + " rotation= " + currentCameraOrientation);
        localLayout.addView(localSurfaceView);

        return -1;

    }


    /**
     * Reverses connectCameraToView: the static frame resumes before capture stops, then the
     * renderer, connection and device are released. The result is the ReleaseCaptureDevice code.
     */
    public static int disconnectCameraFromView(int channel, LinearLayout localLayout) throws VideoEngineACException {
        VideoChannel videoChannel = VideoEngineACAdapter.getChannel(channel);

        //  start sending the static image
        synchronized (VideoChannel.syncRtpSendObject) {
            // Only a CAMERA channel goes back to STATIC, so a NOT_STARTED channel is not given a
            // static frame here.
            if (videoChannel.rtpSendState == VideoChannel.RtpSendState.CAMERA) {
                boolean loopVideo = false;
                int ret = acmveVideoApi.StartSendStaticFrameOnChannel(videoChannel.channel, loopVideo);
                Log.d("BBB", "StartSendStaticFrameOnChannel ret =  " + ret);

                videoChannel.rtpSendState = VideoChannel.RtpSendState.STATIC;
            }
        }



        int ret = acmveVideoApi.StopCapture(videoChannel.captureDeviceId);
        Log.d("BBB", "StopCapture local = " + ret);

        ret = acmveVideoApi.RemoveRenderer(videoChannel.captureDeviceId);
        Log.d("BBB", "RemoveRenderer local = " + ret);

        ret = acmveVideoApi.DisconnectCaptureDevice(channel);
        Log.d("BBB", "DisconnectCaptureDevice local = " + ret);

        ret = acmveVideoApi.ReleaseCaptureDevice( videoChannel.captureDeviceId);
        Log.d("BBB", "ReleaseCaptureDevice local = " + ret);

        // -1 makes a later connectCameraToView throw NO_CAMERA_FOUND until setCamera allocates a
        // device again.
        videoChannel.captureDeviceId = -1;

        localLayout.removeView(localSurfaceView);
        localSurfaceView = null;

        return ret;

    }


    /**
     * Renders the channel's incoming video: a new renderer view is registered with the engine,
     * added to remoteLayout, and rendering started. There is no init or channel check, and results
     * are only logged.
     */
    public static void connectRemoteStreamToView(Context context, int channel,
                                                LinearLayout remoteLayout) {

        remoteSurfaceView = ViERenderer.CreateRenderer(context, false);
        int ret = acmveVideoApi.AddRenderer(channel, remoteSurfaceView);
        Log.d("BBB", "AddRenderer remote ret =  " + ret);

        remoteLayout.addView(remoteSurfaceView);
        ret = acmveVideoApi.StartRender(channel);
        Log.d("BBB", "StartRender remote ret =  " + ret);


    }

    /**
     * Stops and removes the engine renderer before taking the shared remote view out of
     * remoteLayout and clearing it.
     */
    public static void disconnectRemoteStreamFromView(int channel, LinearLayout remoteLayout){
        int ret = acmveVideoApi.StopRender(channel);
        Log.d("BBB", "StopRender remote = " + ret);

        ret = acmveVideoApi.RemoveRenderer(channel);
        Log.d("BBB", "RemoveRenderer remote= " + ret);

        remoteLayout.removeView(remoteSurfaceView);
        remoteSurfaceView = null;
    }






    /**
     * One line per device, for example 'Camera 0:name' followed by CR LF; with no devices the
     * result is an empty string.
     */
    public static String getCameraInfo() throws VideoEngineACException {
        if (acmveVideoApi == null)
            throw new VideoEngineACException(VideoEngineACException.ErrorCode.NOT_INITIALIZED);
        int captureDeviceNum = acmveVideoApi.NumberOfCaptureDevices();
        StringBuilder tmp = new StringBuilder();
        for (int i = 0; i < captureDeviceNum; i++) {
            String videoCaptureDevice = acmveVideoApi.GetCaptureDevice(i);
            tmp.append("Camera " + i + ":" + videoCaptureDevice + "\r\n");
        }

        return tmp.toString();
    }

    public static void setLandscape(int channel) throws VideoEngineACException {
        if (acmveVideoApi == null)
            throw new VideoEngineACException(VideoEngineACException.ErrorCode.NOT_INITIALIZED);

        VideoChannel videoChannel = getChannel(channel);

        // Sets a fixed rotation of 180 on the channel's current capture device, without checking
        // that one is allocated.
        acmveVideoApi.SetRotation(videoChannel.captureDeviceId, 180);

    }

    /**
     * A device counts as back-facing if its name is null or contains 'back' in any case, and as
     * front-facing otherwise. The first index of the wanted kind is returned. Example: names 'Cam
     * Back' and 'Cam Front' with FRONT asked: index 0 holds 'back' and is skipped, so 1 is
     * returned.
     */
    private static int getCaptureDeviceId(CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING facing) throws VideoEngineACException {
        if (acmveVideoApi == null)
            throw new VideoEngineACException(VideoEngineACException.ErrorCode.NOT_INITIALIZED);

        int captureDeviceNum = acmveVideoApi.NumberOfCaptureDevices();
        for (int i = 0; i < captureDeviceNum; i++) {
            String captureDeviceName = acmveVideoApi.GetCaptureDevice(i);
            Log.d(TAG, "captureDeviceName " + captureDeviceName);


            boolean facingFront = true;

            if (captureDeviceName == null || captureDeviceName.toLowerCase().contains("back"))
                facingFront = false;

            if ((facing == CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_BACK && !facingFront) ||
                    (facing == CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_FRONT && facingFront))
                return i;
        }

        Log.d(TAG, "Did not find camera for : " + facing.toString());
        throw new VideoEngineACException(VideoEngineACException.ErrorCode.NO_CAMERA_FOUND);
    }


    /**
     * Returns the first CREATED entry in list order; a STARTED channel is never handed out twice.
     */
    private static VideoChannel getFreeChannel() throws VideoEngineACException {
        for (VideoChannel videoChannel : channels) {
            if (videoChannel.channelState == VideoChannel.ChannelState.CREATED)
                return videoChannel;
        }

        throw new VideoEngineACException(VideoEngineACException.ErrorCode.NO_CHANNEL_AVAILABLE);
    }

    /**
     * Matches on the engine channel number, not the list position.
     */
    private static VideoChannel getChannel(int channel) throws VideoEngineACException {
        for (VideoChannel videoChannel : channels) {
            if (videoChannel.channel == channel)
                return videoChannel;
        }

        throw new VideoEngineACException(VideoEngineACException.ErrorCode.CHANNEL_NOT_FOUND);
    }



    public static VideoChannel.RtpSendState getRtpSendState(int channel) throws VideoEngineACException {
        VideoChannel videoChannel = VideoEngineACAdapter.getChannel(channel);
        return videoChannel.rtpSendState;
    }

    /**
     * Runs under lock. The static frame is stopped only if it is being sent, but the send state
     * becomes NOT_STARTED in every case, so the next startChannel sends the static frame again.
     */
    public static void stopChannel(int channel) throws VideoEngineACException {
        synchronized (lock) {
            if (acmveVideoApi == null)
                throw new VideoEngineACException(VideoEngineACException.ErrorCode.NOT_INITIALIZED);

            VideoChannel videoChannel = getChannel(channel);

            synchronized (VideoChannel.syncRtpSendObject) {
                if (videoChannel.rtpSendState == VideoChannel.RtpSendState.STATIC) {
                    int ret = acmveVideoApi.StopSendStaticFrameOnChannel(videoChannel.channel);
                    Log.d("BBB", "StopSendStaticFrameOnChannel ret =  " + ret);
                }
                videoChannel.rtpSendState = VideoChannel.RtpSendState.NOT_STARTED;
            }

            int ret = acmveVideoApi.StopReceive(channel);
            Log.d("BBB", "StopReceive = " + ret);

            ret = acmveVideoApi.StopSend(channel);
            Log.d("BBB", "StopSend = " + ret);


            // Back in CREATED, the entry can be picked by getFreeChannel again.
            videoChannel.channelState = VideoChannel.ChannelState.CREATED;
        }

    }




}
