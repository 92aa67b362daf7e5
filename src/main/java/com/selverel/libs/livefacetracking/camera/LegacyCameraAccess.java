/*
 * Presents the single camera of a device without the per-index camera API as a back camera at
 * index 0, ignoring any index passed in. Front-facing requests find nothing: hasFacing answers
 * false and openByFacing returns null, which CameraController reports as a null camera.
 */
package com.selverel.libs.livefacetracking.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

/**
 * Implementation of {@link CameraManager.CameraAccess} for Android versions below {@link android.os.Build.VERSION_CODES#GINGERBREAD}.
 */
public class LegacyCameraAccess implements CameraManager.CameraAccess {

    private final Context context;

    public LegacyCameraAccess(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return hasCameraFeature() ? 1 : 0;
    }

    @Override
    public Camera openCamera(int index) {
        return Camera.open();
    }

    @Override
    public Camera openDefaultCamera() {
        return Camera.open();
    }

    @Override
    public boolean hasFacing(int facing) {
        return facing == Camera.CameraInfo.CAMERA_FACING_BACK ? hasCameraFeature() : false;
    }

    @Override
    public Camera openByFacing(int facing) {
        return facing == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.open() : null;
    }

    /**
     * Reports a back camera mounted at 90 degrees whatever the index, so rotation arithmetic still
     * has values to work with.
     */
    @Override
    public void readCameraInfo(int index, CameraManager.CameraInfoHolder info) {
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
    }

    @Override
    public int findCameraIndex(int facing) {
        return 0;
    }

    private boolean hasCameraFeature() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }
}
