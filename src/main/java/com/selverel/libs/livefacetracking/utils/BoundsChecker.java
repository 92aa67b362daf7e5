/*
 * Checks whether tracked face points lie inside an image of a given size, reading the float array
 * as interleaved x, y pairs. isResultInBounds rejects a null or invalid result and hands the
 * points of a valid one to arePointsInBounds.
 */
package com.selverel.libs.livefacetracking.utils;

import com.selverel.libs.livefacetracking.results.FacePoints;

public class BoundsChecker {

    public static boolean isResultInBounds(final FacePoints faceResult, final int width, final int height) {
        if (faceResult == null) return false;
        if (faceResult.isValid()) return arePointsInBounds(faceResult.points, width, height);

        return false;
    }

    public static boolean arePointsInBounds(final float[] pts, final int width, final int height) {

        boolean isInBounds = false;

        // A null array, fewer than two values, or a zero or negative width or height gives false.
        if (pts != null && pts.length > 1 && width > 0 && height > 0) {

            isInBounds = true;

            // The i + 1 < n test drops an odd trailing value, so {5, 5, 7} only checks the pair
            // (5, 5).
            for (int i = 0, n = pts.length; i < n && i + 1 < n; i += 2) {
                final float x = pts[i];
                final float y = pts[i + 1];

                // Bounds are half-open: with width 100, x = 99 passes and x = 100 fails, and the
                // first failing pair stops the loop.
                if (x < 0 || x >= width || y < 0 || y >= height) {
                    isInBounds = false;
                    break;
                }
            }

        }

        return isInBounds;
    }

}
