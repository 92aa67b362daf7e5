/*
 * Wraps a native lip-mask object: setters pass blur factors to native code, updateWithTrackingData
 * feeds per-frame lip points and a texture, and getMask reads the result back into a Bitmap.
 * getMask first asks native code for the mask size and eight vertex floats, then has it draw into
 * a Bitmap of that size. That Bitmap is held in a field and reused between calls, so each call
 * overwrites what earlier callers were given.
 */
package com.selverel.MFELiveMakeup.Models;

import android.graphics.Bitmap;
import android.util.Pair;

import com.selverel.libs.bitmap.BitmapUtils;

public class JNILipMask extends MFENativeClass {
    /**
     * Reused across getMask calls and replaced only when the native mask size changes; every
     * returned Pair shares this instance.
     */
    protected Bitmap lipMask = null;


    public static native void registerNatives();

    static {
        // Runs once at class load, so the native methods are bound before any instance calls them.
        registerNatives();
    }

    @Override
    protected native long jniAllocate();

    public void setBlurFactor(float blurFactor) {
        jniSetLipMaskBlurFactor(blurFactor);
    }

    private native void jniSetLipMaskBlurFactor(float blurFactor);

    public void setBlurFactorInner(float blurFactor) {
        jniSetLipMaskBlurFactorInner(blurFactor);
    }

    private native void jniSetLipMaskBlurFactorInner(float blurFactor);

    public void updateWithTrackingData(float[] lipPoints, float[] lipPointsDelta, boolean outerMask, int oesTexture, int offscreenTextureResolution) {
        jniLipMaskUpdateWithTrackingData(lipPoints, lipPointsDelta, outerMask, oesTexture, offscreenTextureResolution);
    }

    private native void jniLipMaskUpdateWithTrackingData(float[] lipPoints, float[] lipPointsDelta, boolean outerMask, int oesTexture, int offscreenTextureResolution);

    /**
     * The size query must come before drawing, because the Bitmap is sized from it. For example,
     * dims {64, 32} with a 64x32 lipMask reuses it, while dims {64, 40} allocates a new ALPHA_8
     * bitmap.
     */
    public Pair<Bitmap, float[]> getMask() {
        float[] vertices = new float[8];
        int[] dims = new int[2];
        jniGetLipMaskVerticesAndDimensions(vertices, dims);

        int width = dims[0];
        int height = dims[1];

        Pair<Bitmap, float[]> result;
        // Zero or negative dimensions mean there is no mask; the caller then gets a null Bitmap
        // and a fresh array of eight zeros rather than the native vertices.
        if (width > 0 && height > 0) {
            if (lipMask == null || lipMask.getWidth() != width || lipMask.getHeight() != height) {
                lipMask = BitmapUtils.createBitmap(width, height, Bitmap.Config.ALPHA_8);
            }
            jniGetLipMaskBitmap(lipMask);
            result = new Pair<>(lipMask, vertices);
        } else {
            result = new Pair<Bitmap, float[]>(null, new float[8]);
        }

        return result;
    }

    private native void jniGetLipMaskVerticesAndDimensions(float[] verticesOut, int[] sizeOut);

    private native void jniGetLipMaskBitmap(Bitmap bitmapToDrawInto);
}
