/*
 * Delegates to the per-index android.hardware.Camera API and finds cameras by facing through
 * findCameraIndex, so hasFacing and openByFacing both rest on that one scan.
 */
package com.selverel.libs.livefacetracking.camera;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;

/**
 * Implementation of {@link CameraManager.CameraAccess} for Android versions since {@link Build.VERSION_CODES#GINGERBREAD}.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class ModernCameraAccess implements CameraManager.CameraAccess {

    @Override
    public int getCount() {
        return Camera.getNumberOfCameras();
    }

    @Override
    public Camera openCamera(int index) {
        return Camera.open(index);
    }

    /**
     * Index 0 is simply the first camera the platform lists, whatever its facing.
     */
    @Override
    public Camera openDefaultCamera() {
        return Camera.open(0);
    }

    @Override
    public boolean hasFacing(int facing) {
        return findCameraIndex(facing) != -1;
    }

    @Override
    public void readCameraInfo(int index, CameraManager.CameraInfoHolder info) {
        android.hardware.Camera.CameraInfo camInfo = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(index, camInfo);
        info.facing = camInfo.facing;
        info.orientation = camInfo.orientation;
    }

    /**
     * Opens the first camera with this facing, as found by findCameraIndex.
     */
    @Override
    public Camera openByFacing(int facing) {
        return Camera.open(findCameraIndex(facing));
    }

    /**
     * Scans cameras in index order and returns the first whose facing matches, or -1 when none
     * does; one CameraInfo is reused for every query.
     */
    @Override
    public int findCameraIndex(int facing) {
        int count = Camera.getNumberOfCameras();

        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }

        return -1;
    }
}
