/*
 * Holds one depth per landmark. Landmarks are stored as x,y float pairs, so the array is half the
 * length of the points array. copy clones the array, so the copy and the original never share
 * storage.
 */
package com.selverel.libs.livefacetracking.results;

/**
 * One depth estimate per landmark point, in the points' order. The tracker gives none, so every
 * point lies at depth 0 (a flat face).
 */
public class Depth
{
    public float[] estimations;

    public Depth(final FacePoints facePoints) {
        // For example, 136 point floats give 68 depths. Null face points or a null points array
        // give an empty array.
        this.estimations = new float[(facePoints != null && facePoints.points != null) ? facePoints.points.length / 2 : 0];
    }

    private Depth(final float[] estimations) {
        this.estimations = estimations;
    }

    public Depth copy() {
        return new Depth(this.estimations.clone());
    }
}
