package com.selverel.libs.gpuimagemakeup.coords;

import jp.co.cyberagent.android.gpuimage.util.Rotation;

public class CoordinateRotator {
    /**
     * Rotates texture coordinates by the given rotation.
     * @param rotation Rotation to rotate the texture by
     * @param coords Default & unmodified coordinates
     * @return The values of coords rotated by rotation.
     */
    public static float[] rotateCoordinates(
            final Rotation rotation,
            final float[] coords
    ) {
        // Four corners as (x, y) pairs at indices 0, 2, 4 and 6.
        float[] rotatedCoords = new float[8];

        switch(rotation) {
            case NORMAL: {
                // The clone lets callers change the result without touching coords.
                rotatedCoords = coords.clone();
                break;
            }
            case ROTATION_90: {
                // Corners move as new 0 ← old 1, 1 ← old 3, 2 ← old 0, 3 ← old 2. For example,
                // {0,0, 1,0, 0,1, 1,1} becomes {1,0, 1,1, 0,0, 0,1}.
                rotatedCoords[0] = coords[2];
                rotatedCoords[1] = coords[3];

                rotatedCoords[2] = coords[6];
                rotatedCoords[3] = coords[7];

                rotatedCoords[4] = coords[0];
                rotatedCoords[5] = coords[1];

                rotatedCoords[6] = coords[4];
                rotatedCoords[7] = coords[5];

                break;
            }
            case ROTATION_180:
            case ROTATION_270: {
                throw new RuntimeException(
                        "Not implemented, don't forget to add break when you do"
                );
            }
        }

        return rotatedCoords;
    }
}
