/*
 * Static bridge to the mfefacetracker library, which it loads and registers when the class is
 * initialized. It converts tracker points to the visage layout and reports array sizes and region
 * start indices. Every getter asks native code on each call and nothing is cached. MFEFaceTracker
 * uses facePointsArraySize to size its per-frame point arrays and the three-argument
 * convertToVisage in visage mode.
 */
package com.selverel.libs.livefacetracking.facetracker.mfe.utils;

public class MFEFacePointsHelper {

    static {
        System.loadLibrary("mfefacetracker");
        registerNatives();
    }
    private static native void registerNatives();

    /**
     * Writes into the caller's visagePoints array; the overload below sizes that array from the
     * native visage size, and other callers must supply a suitable one.
     */
    public static void convertToVisage(
            float[] facePoints,
            int[] trackerInfo,
            float[] eulerAngles,
            float[] visagePoints) {

        jniConvertMFE2VisageFloatArray(facePoints, trackerInfo, eulerAngles, visagePoints);
    }

    /**
     * Allocates a new array on each call, so the result never shares storage with the inputs.
     */
    public static float[] convertToVisage(float[] facePoints,
                                          int[] trackerInfo,
                                          float[] eulerAngles) {
        float[] visagePoints = new float[jniGetVisageFloatArraySize()];
        convertToVisage(facePoints, trackerInfo, eulerAngles, visagePoints);
        return visagePoints;
    }

    public static int facePointsArraySize() {
        return jniGetFacePointsFloatArraySize();
    }
    /**
     * Sizes of each region's float array, as defined by the native library.
     */
    public static int eyePointsArraySize() { return jniGetEyePointsFloatArraySize(); }
    public static int browPointsArraySize() { return jniGetBrowPointsFloatArraySize(); }
    public static int nosePointsArraySize() { return jniGetNosePointsFloatArraySize(); }
    public static int outerMouthPointsArraySize() { return jniGetOuterMouthPointsFloatArraySize(); }
    public static int innerMouthPointsArraySize() { return jniGetInnerMouthPointsFloatArraySize(); }

    /**
     * Region start indices come from native code and are not tied to the FacePointLayout constants
     * anywhere in this code.
     */
    public static int leftEyeStartIndex() { return jniGetLeftEyeFloatArrayStartIndex(); }
    public static int rightEyeStartIndex() { return jniGetRightEyeFloatArrayStartIndex(); }
    public static int leftBrowStartIndex() { return jniGetLeftBrowFloatArrayStartIndex(); }
    public static int rightBrowStartIndex() { return jniGetRightBrowFloatArrayStartIndex(); }
    public static int noseStartIndex() { return jniGetNoseFloatArrayStartIndex(); }
    public static int outerMouthStartIndex() { return jniGetOuterMouthFloatArrayStartIndex(); }
    public static int innerMouthStartIndex() { return jniGetInnerMouthFloatArrayStartIndex(); }

    private static native void jniConvertMFE2VisageFloatArray(float[] mfePoints,
                                                              int[] trackerInfo,
                                                              float[] eulerAngles,
                                                              float[] visagePoints);
    private static native int jniGetFacePointsFloatArraySize();
    private static native int jniGetEyePointsFloatArraySize();
    private static native int jniGetBrowPointsFloatArraySize();
    private static native int jniGetNosePointsFloatArraySize();
    private static native int jniGetOuterMouthPointsFloatArraySize();
    private static native int jniGetInnerMouthPointsFloatArraySize();

    private static native int jniGetLeftEyeFloatArrayStartIndex();
    private static native int jniGetRightEyeFloatArrayStartIndex();
    private static native int jniGetLeftBrowFloatArrayStartIndex();
    private static native int jniGetRightBrowFloatArrayStartIndex();
    private static native int jniGetNoseFloatArrayStartIndex();
    private static native int jniGetOuterMouthFloatArrayStartIndex();
    private static native int jniGetInnerMouthFloatArrayStartIndex();

    private static native int jniGetVisageFloatArraySize();
}
