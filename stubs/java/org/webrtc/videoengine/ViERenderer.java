package org.webrtc.videoengine;

import android.content.Context;
import android.view.SurfaceView;

/**
 * Stand-in for the native video engine's renderer factory: plain SurfaceViews; the local one is
 * kept so that a started camera can show its preview on it.
 */
public class ViERenderer {

    private static SurfaceView localRenderer;

    public static SurfaceView CreateRenderer(Context context, boolean useOpenGLES2) {
        return new SurfaceView(context);
    }

    public static SurfaceView CreateLocalRenderer(Context context) {
        localRenderer = new SurfaceView(context);
        return localRenderer;
    }

    public static SurfaceView GetLocalRenderer() {
        return localRenderer;
    }
}
