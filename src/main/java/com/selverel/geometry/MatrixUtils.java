/*
 * Static helpers that copy a Matrix's nine values into one shared scratch array, or map one point
 * through a shared two-float buffer, and then read the result. Because those buffers are static,
 * every method is synchronized on the class, so two threads cannot overwrite each other's values
 * mid-read.
 */
package com.selverel.geometry;

import android.graphics.Matrix;

/**
 * Reading the parts of an android.graphics.Matrix, and mapping single points through one.
 */
public class MatrixUtils {

    static final float[] values = new float[9];
    static final float[] point = new float[2];

    /**
     * One of the nine values, by its Matrix index such as Matrix.MSCALE_X.
     */
    public static synchronized float getMatrixValue(Matrix m, int index) {
        m.getValues(values);
        return values[index];
    }

    /**
     * Maps the point through the matrix, in place.
     */
    public static synchronized void mapPoint(Matrix m, Vector2D v) {
        point[0] = v.x;
        point[1] = v.y;
        m.mapPoints(point);
        // Writes the mapped coordinates back into the caller's Vector2D instead of returning a new
        // one.
        v.set(point[0], point[1]);
    }

    /**
     * The length of the mapped x axis: the x scale, whatever the rotation.
     */
    public static synchronized float getScaleX(Matrix m) {
        m.getValues(values);
        // The mapped x axis is (MSCALE_X, MSKEW_Y); a 90-degree rotation scaled by 2 gives (0, 2)
        // and so a scale of 2.
        return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
    }

    /**
     * The angle of the mapped x axis, in degrees when inDegrees is set, else in radians.
     */
    public static synchronized float getRotation(Matrix m, boolean inDegrees) {
        m.getValues(values);
        // atan2 of the axis's y over its x: a pure 90-degree rotation gives atan2(1, 0), which is
        // 90 degrees.
        double angle = Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]);
        return (float) (inDegrees ? Math.toDegrees(angle) : angle);
    }
}
