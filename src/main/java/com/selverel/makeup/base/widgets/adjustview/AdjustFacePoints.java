/*
 * A FacePoints built from a float array, plus a mutable flag recording whether inner-mouth points
 * are in use.
 */
package com.selverel.makeup.base.widgets.adjustview;

public class AdjustFacePoints extends com.selverel.libs.livefacetracking.results.FacePoints {

    public boolean innerEnabled = false;

    public AdjustFacePoints(float[] pointArray) {
        super(pointArray);
    }

}
