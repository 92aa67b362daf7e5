package com.selverel.libs.livefacetracking.results;

public class FacePoints
{
    public float[] values;

    public FacePoints(final float[] values) {
        this.values = values;
    }

    /**
     * Clones the array so the copy and the original never share point data.
     */
    FacePoints copy() {
        return new FacePoints((this.values != null) ? this.values.clone() : null);
    }

    /**
     * Only checks for null, so an empty array still counts as present.
     */
    public boolean isPresent() {
        return this.values != null;
    }
}
