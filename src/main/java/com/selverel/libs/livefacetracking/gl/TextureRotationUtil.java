/*
 * Forwards rotation lookups to GPUImage's class of the same name, and adds an in-place flip for
 * arrays of texture coordinate pairs.
 */
package com.selverel.libs.livefacetracking.gl;

import jp.co.cyberagent.android.gpuimage.util.Rotation;

/**
 * GPUImage's texture rotations, with the in-place flip of texture coordinates.
 */
public class TextureRotationUtil {

    public static float[] getRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        // The fully qualified name is needed because this class has the same simple name.
        return jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);
    }

    /**
     * Flips (x, y) texture coordinate pairs in place: x to 1 - x, y to 1 - y.
     */
    public static void flipTextureCoords(float[] coords, boolean flipHorizontal, boolean flipVertical) {
        // Pairs are stepped two at a time, and a trailing odd value is left as is. For example,
        // {0.2, 0.7} flipped both ways becomes {0.8, 0.3}.
        for (int i = 0; i + 1 < coords.length; i += 2) {
            if (flipHorizontal) {
                coords[i] = 1 - coords[i];
            }
            if (flipVertical) {
                coords[i + 1] = 1 - coords[i + 1];
            }
        }
    }
}
