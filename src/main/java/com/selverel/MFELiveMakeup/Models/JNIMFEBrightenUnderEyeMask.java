/*
 * Builds an under-eye brightening mask for one eye from a set of face points through two static
 * native calls. The first call fills eight vertex floats and the mask size. The second draws into
 * an ALPHA_8 Bitmap of that size, reusing the caller's bitmap when its size already matches.
 */
package com.selverel.MFELiveMakeup.Models;

import android.graphics.Bitmap;
import android.util.Pair;

import com.selverel.libs.bitmap.BitmapUtils;
import com.selverel.libs.bitmap.Preconditions;

public class JNIMFEBrightenUnderEyeMask {
    public static native void registerNatives();

    static {
        registerNatives();
    }

    /**
     * Throws through Preconditions unless facePoints is non-null and holds exactly 130 floats;
     * leftMask selects which eye.
     */
    public static Pair<Bitmap, float[]> GetMFEBrightenUndereyeMask(Bitmap existingBitmap, float[] facePoints, boolean leftMask) {
        Preconditions.checkArgument(facePoints != null, "points cannot be null to get MFE Brighten Undereye Mask");
        Preconditions.checkArgument(facePoints.length == 130, "invalid number of face points to get MFE Brighten Undereye Mask");

        float[] vertices = new float[8];
        int[] dims = new int[2];
        jniGetMFEBrightUndereyeMaskVerticesAndDimensions(leftMask, facePoints, vertices, dims);

        Pair<Bitmap, float[]> result;

        if (dims[0] > 0 && dims[1] > 0) {
            // The caller's bitmap is drawn into in place only when its width and height equal
            // dims; otherwise a new bitmap replaces it in the result.
            Bitmap resultBitmap = existingBitmap;
            if (resultBitmap == null || resultBitmap.getWidth() != dims[0] || resultBitmap.getHeight() != dims[1]) {
                resultBitmap = BitmapUtils.createBitmap(dims[0], dims[1], Bitmap.Config.ALPHA_8);
            }
            jniGetMFEBrightenUndereyeMask(resultBitmap, leftMask, facePoints);
            result = new Pair<>(resultBitmap, vertices);
        } else {
            // Unlike JNILipMask, the empty case still returns the vertex array the native call
            // filled in, paired with a null Bitmap.
            result = new Pair<>(null, vertices);
        }

        return result;
    }

    private native static void jniGetMFEBrightenUndereyeMask(Bitmap bitmapToDrawInto, boolean leftMask, float[] points);

    private native static void jniGetMFEBrightUndereyeMaskVerticesAndDimensions(boolean leftMask, float[] points, float[] verticesOut, int[] dimsOut);
}
