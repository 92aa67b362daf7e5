/*
 * Integer constants describing a face point array: region sizes, group sizes, region start
 * indices, coordinate counts and a visage array length. Each is a compile-time constant, so Java
 * copies its value into any class that reads it, and those classes must be recompiled after a
 * value changes.
 */
package com.selverel.libs.livefacetracking.facetracker.layout;

public class FacePointLayout {

    // // Region Sizes // //
    public static final int eyePointCount = 40;
    public static final int eyeGroupSize = 8;
    public static final int browPointCount = 56;
    public static final int nosePointCount = 78;
    public static final int outerMouthPointCount = 86;
    public static final int innerMouthPointCount = 104;
    public static final int outlineGroupSize = 22;

    // // Region Start Indices // //
    public static final int leftEyeStartIndex = 0;
    public static final int rightEyeStartIndex = 110;

    public static final int noseStartIndex = 4;
    public static final int browStartIndex = 12;
    public static final int mouthStartIndex = 20;
    public static final int leftBrowStartIndex = 20;
    public static final int rightBrowStartIndex = 116;
    public static final int outerMouthStartIndex = 120;
    public static final int innerMouthStartIndex = 124;

    // // Counts // //
    public static final int faceCoordinateCount = 18;
    public static final int rotationCoordinateCount = 4;
    public static final int translationCoordinateCount = 6;

    public static final int pointsPerLandmarkGroup = 16;

    public static final int mouthGroupSize = 8;
    public static final int noseGroupSize = 6;
    /**
     * Fixed here, whereas MFEFacePointsHelper gets its visage array size from native code at run
     * time.
     */
    public static final int visageArrayLength = 130;

}
