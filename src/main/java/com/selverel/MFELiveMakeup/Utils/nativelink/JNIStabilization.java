package com.selverel.MFELiveMakeup.Utils.nativelink;

import android.graphics.Bitmap;

/**
 * Java binding for the native point stabilization.
 */
public class JNIStabilization {

    /**
     * Tracks lastPoints from lastFrame into currentFrame by optical flow within the given bounds
     * and blends the result into currentPoints by blendingFactor.
     */
    public static native void jniOpticalFlow(float[] lastPoints, Bitmap lastFrame, float[] currentPoints, Bitmap currentFrame,
                                             float boundBottom, float boundTop, float boundRight, float boundLeft, float blendingFactor);
}
