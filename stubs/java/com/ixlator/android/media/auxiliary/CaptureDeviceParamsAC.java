package com.ixlator.android.media.auxiliary;

/**
 * Stand-in for the native video engine's capture device description: a camera's name, facing and
 * mounting orientation (degrees).
 */
public class CaptureDeviceParamsAC {

    public enum ACMVE_VIDEO_CAPTURE_FACING { ACMVE_CAMERA_FACING_FRONT, ACMVE_CAMERA_FACING_BACK }

    public final String name;
    public final ACMVE_VIDEO_CAPTURE_FACING facing;
    public final int orientation;

    public CaptureDeviceParamsAC(String name, ACMVE_VIDEO_CAPTURE_FACING facing, int orientation) {
        this.name = name;
        this.facing = facing;
        this.orientation = orientation;
    }
}
