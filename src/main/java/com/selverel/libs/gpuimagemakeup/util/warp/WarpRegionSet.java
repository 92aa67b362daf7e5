/*
 * Holds one brow, jaw and eye region, each created once, and recomputes all of them from the same
 * inputs on every apply call.
 */
package com.selverel.libs.gpuimagemakeup.util.warp;

public class WarpRegionSet
{

    public BrowWarpRegion browRegion = new BrowWarpRegion();
    public JawWarpRegion jawRegion = new JawWarpRegion();
    public EyeWarpRegion eyeRegion = new EyeWarpRegion();

    /**
     * Each call writes only its own region's fields; the jaw region's ready flags also depend on
     * earlier apply calls.
     */
    public void apply( float[] faceModel, float[] rightEar, float[] leftEar, float[] lefteye, float[] righteye, float[] face, float[] rotProps)
    {
        browRegion.computePoints( faceModel, rightEar, leftEar, lefteye, righteye, rotProps );
        jawRegion.computeWarpPoints( faceModel, rightEar, leftEar, face, rotProps );
        eyeRegion.computeRegionA(faceModel, rightEar, leftEar, rotProps);
        eyeRegion.computeRegionB(faceModel, rightEar, leftEar, rotProps);

    }

}
