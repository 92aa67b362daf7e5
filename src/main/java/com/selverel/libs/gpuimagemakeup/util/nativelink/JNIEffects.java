/*
 * Declares static native image operations on Bitmaps and arrays, implemented in the gpuimagemakeup
 * library. The static block loads that library and calls registerNatives once, when the class
 * initializes, so this happens before any other method here can run. preload exists only to
 * trigger that initialization early. Unlike AppHelper, the load uses the plain library name with
 * no device suffix.
 */
package com.selverel.libs.gpuimagemakeup.util.nativelink;

import android.graphics.Bitmap;

public class JNIEffects {
    public JNIEffects() {
    }

    /**
     * Called from the static block right after the library loads.
     */
    public static native void registerNatives();

    public static native void jniBoxBlurImage(Bitmap source, int blurRadius);

    public static native void jniBlurImage3(Bitmap source, int d, double ratio);

    public static native void jniBlurImage(Bitmap source, int blurRadius);

    public static native void jniWarpImage(Bitmap source, Bitmap target, float triangleSize, float amplitude,
                                            float numericalNoise);

    public static native void jniDoFaceSmoothing(Bitmap source, int side, int faceId);

    public static native void jniFiltersBlur(Bitmap source, Bitmap target, int iterations);

    public static native void jniBlurImage2(Bitmap source, Bitmap mask, int blurRadius);

    public static native void jniConvertRGBAByteArrayToBitmapWithVerticalFlip(Bitmap target, byte[] pixels);

    public static native void jniConvertRGBByteArrayToBitmapWithVerticalFlip(Bitmap target, byte[] pixels);

    public static native void jniConvertRGBByteArrayToBitmap(Bitmap target, byte[] pixels);

    public static native void jniOverlayPoints(Bitmap bitmap, float[] points, int colorEven, int colorOdd);

    public static native void jniTestFunction();

    public static native void jniGetRGBAverage(Bitmap source, int[] result);

    public static native void jniGetCropRGBAverage(Bitmap source, int[] cropVec, int[] result);

    public static native void jniGetRandomMask(Bitmap mask);

    public static native float jniGetRGBAverageWithMask(Bitmap source, Bitmap mask, int[] maskVec, int[] cropVec, int[]
            result);

    // calling this forces the static initializer to run, which loads the native library
    public static void preload() {
    }

    static {
        // If the library is missing, UnsatisfiedLinkError escapes class initialization, and later
        // uses of the class then fail with NoClassDefFoundError.
        System.loadLibrary("gpuimagemakeup");
        registerNatives();
    }
}
