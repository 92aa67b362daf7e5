/*
 * Chooses a CameraAccess implementation by SDK level and exposes it through facing-based helpers,
 * so callers open and query cameras the same way whether the platform lists several cameras or
 * offers just one. It also computes the angle for Camera.setDisplayOrientation from the display
 * rotation and the camera's reported facing and mounting angle.
 */
package com.selverel.libs.livefacetracking.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;

public class CameraManager {

    /**
     * Covers the camera calls that differ between platform levels; ModernCameraAccess returns -1
     * from findCameraIndex when no camera has the facing.
     */
    public interface CameraAccess {
        public int getCount();
        public Camera openCamera(int index);
        public boolean hasFacing(int facing);
        public Camera openDefaultCamera();
        public Camera openByFacing(int facing);
        public void readCameraInfo(int index, CameraInfoHolder info);
        public int findCameraIndex(int facing);
    }

    /**
     * Filled in place by readCameraInfo; orientation is the sensor mounting angle in degrees.
     */
    public static class CameraInfoHolder {
        public int orientation;
        public int facing;
    }

    private final CameraAccess cameraAccess;

    public CameraManager(Context context) {
        // SDK level 9 is where the per-index camera API starts; older devices get the
        // single-camera LegacyCameraAccess.
        if (android.os.Build.VERSION.SDK_INT >= 9) {
            cameraAccess = new ModernCameraAccess();
        } else {
            cameraAccess = new LegacyCameraAccess(context);
        }
    }

    public int getCount() {
        return cameraAccess.getCount();
    }

    public Camera openCamera(int index) {
        return cameraAccess.openCamera(index);
    }

    public Camera openDefaultCamera() {
        return cameraAccess.openDefaultCamera();
    }

    public Camera openFrontCamera() {
        return cameraAccess.openByFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public Camera openBackCamera() {
        return cameraAccess.openByFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public boolean hasFrontCamera() {
        return cameraAccess.hasFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public boolean hasBackCamera() {
        return cameraAccess.hasFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public void readCameraInfo(int index, CameraInfoHolder info) {
        cameraAccess.readCameraInfo(index, info);
    }

    public int getCameraIndex(int facing) {
        return cameraAccess.findCameraIndex(facing);
    }

    public void applyDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        camera.setDisplayOrientation(getDisplayOrientation(activity, cameraId));
    }

    public int getDisplayOrientation(Activity activity, int cameraId) {

        // A rotation outside the four Surface constants leaves degrees at 0.
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }


        CameraInfoHolder info = new CameraInfoHolder();
        readCameraInfo(cameraId, info);

        // A back camera mounted at 90 with the display at ROTATION_90 gives (90 - 90 + 360) % 360
        // = 0; a front camera mounted at 270 with the display at ROTATION_0 gives 270, then (360 -
        // 270) % 360 = 90.
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }

        return result;
    }
}
