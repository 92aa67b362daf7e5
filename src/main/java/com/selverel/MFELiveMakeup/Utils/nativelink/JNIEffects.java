package com.selverel.MFELiveMakeup.Utils.nativelink;

import android.graphics.Bitmap;

/**
 * Java binding for the native image routines of the makeup engine.
 */
public class JNIEffects {

    /**
     * Maps n / 2 points (x, y pairs of in) by the perspective transform that takes the quad
     * fromQuad onto the quad toQuad (4 corners each) and writes them to out.
     */
    public static native void jniPerspectiveTransform(float[] fromQuad, float[] toQuad, float[] in, float[] out, int n);

    /**
     * Clears the bitmap and draws the points (x, y pairs, less the offsets) as dots on it.
     */
    public static native void jniOverlayPoints(Bitmap bitmap, float[] points, int xOffset, int yOffset);

    /**
     * Average R, G, B of the pixels in the crop rectangle (left, top, right, bottom).
     */
    public static native void jniGetCropRGBAverage(Bitmap source, int[] cropVec, int[] result);

    /**
     * Average R, G, B of the pixels in the crop rectangle, each weighted by the mask's alpha;
     * result[3] gets the mask's average alpha there.
     */
    public static native void jniGetRGBAverageWithMask(Bitmap source, Bitmap mask, int[] cropVec, int[] result);
}
