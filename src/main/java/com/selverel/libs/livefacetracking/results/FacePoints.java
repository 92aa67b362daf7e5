/*
 * Holds landmark coordinates as a float array; copy clones it, and any non-null array counts as
 * valid.
 */
package com.selverel.libs.livefacetracking.results;

public class FacePoints
{
    public float[] points;

    public FacePoints(final float[] points) {
        this.points = points;
    }

    FacePoints copy() {
        return new FacePoints((this.points != null) ? this.points.clone() : null);
    }

    public boolean isValid() {
        return this.points != null;
    }
}
