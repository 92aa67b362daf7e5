/*
 * Produces mascara mask bitmaps for the left or right eye and the top or bottom lash row, and
 * caches them by eye pose and scale. A request picks one of four maps by side and row, then scans
 * it for a key whose four values each lie within 0.5 of the request, and returns that cached
 * bitmap on a hit. On a miss, native code fills a 300x150 RGBA buffer, which becomes a bitmap.
 * That bitmap is stored in the left map and its horizontal mirror in the right map, so one native
 * call serves both eyes for that row. The static initializer runs registerNatives before any
 * native call can happen.
 */
package com.selverel.cyzone.maquilladorvirtual.makeup;

import android.graphics.Bitmap;

import com.selverel.libs.bitmap.BitmapUtils;
import com.selverel.libs.gpuimagemakeup.util.GraphicsUtils;
import com.selverel.libs.livefacetracking.utils.BitmapConverter;

import java.util.HashMap;

public class CyzoneMascaraMaskGenerator {
    static {
        registerNatives();
    }

    /**
     * Left and right maps for the same row fill together: each miss puts the same key into both,
     * holding the generated bitmap on the left and its mirror on the right.
     */
    HashMap<MascaraKey,Bitmap> mLeftTopMascaraMaskMap = new HashMap<MascaraKey,Bitmap>();
    HashMap<MascaraKey,Bitmap> mRightTopMascaraMaskMap = new HashMap<MascaraKey,Bitmap>();

    HashMap<MascaraKey,Bitmap> mLeftBottomMascaraMaskMap = new HashMap<MascaraKey,Bitmap>();
    HashMap<MascaraKey,Bitmap> mRightBottomMascaraMaskMap = new HashMap<MascaraKey,Bitmap>();

    public Bitmap getMascaraMask(float MFE_eye_rotation_y,
                                 float MFE_eye_rotation_z,
                                 float MFE_eye_x_scale,
                                 float MFE_eye_y_scale,
                                 boolean isLeft,
                                 boolean isTopLash) {

        HashMap<MascaraKey,Bitmap> map = isLeft ? mLeftTopMascaraMaskMap : mRightTopMascaraMaskMap;
        if (!isTopLash)  {
            map = isLeft ? mLeftBottomMascaraMaskMap : mRightBottomMascaraMaskMap;
        }
        MascaraKey key = new MascaraKey(MFE_eye_rotation_y, MFE_eye_rotation_z, MFE_eye_x_scale, MFE_eye_y_scale);
        // This is a linear scan, not a hash lookup, because MascaraKey matches by tolerance and
        // does not override equals or hashCode. Example: a cached key (10, 0, 1, 1) matches a
        // request (10.4, 0.2, 1.3, 0.9), but not (10.5, 0, 1, 1), since 0.5 is not below the
        // tolerance.
        for (MascaraKey k : map.keySet()) {
            if (k != null && key.matches(k)) {
                Bitmap bitmap = map.get(k);
                if (bitmap != null) {
                    return bitmap;
                }
            }
        }

        // The buffer holds 300 * 150 * 4 = 180000 bytes.
        int width = 300;
        int height = 150;
        // 4 bytes per pixel, filled by the native generator
        byte[] mask = new byte[width * height * 4];

        // The native parameters are positional. The two rotations go in the 5th and 6th slots and
        // the two scales in the 9th and 10th. Every other argument is a fixed constant.
        jniGenerateMascaraMask(width, height, mask, MFE_eye_rotation_y, MFE_eye_rotation_z, 0.6375f, 0.350625f,
                MFE_eye_x_scale, MFE_eye_y_scale, 0, 0.005f, isTopLash);
        Bitmap mascara_mask = BitmapConverter.rgbaToBitmap(width, height, mask);

        Bitmap bitmap;
        // When conversion yields null, nothing is cached and the bundled empty mask is returned,
        // so the same pose calls the native generator again next time.
        if (mascara_mask != null) {
            // Mirroring avoids a second native render for the opposite eye.
            Bitmap rightMascara = GraphicsUtils.flipBitmapHorizontally(mascara_mask);
            if (isTopLash) {
                mLeftTopMascaraMaskMap.put(key, mascara_mask);
                mRightTopMascaraMaskMap.put(key, rightMascara);
            } else {
                mLeftBottomMascaraMaskMap.put(key, mascara_mask);
                mRightBottomMascaraMaskMap.put(key, rightMascara);
            }
            bitmap = isLeft ? mascara_mask : rightMascara;
        }
        else {

            bitmap = BitmapUtils.loadBitmap("asset://MaquilladorVirtualBundle/masks/mascara_empty.png");
        }

        return bitmap;
    }


    /**
     * The constructor order is rotation y, rotation z, x scale, y scale, stored in the fields
     * left, top, right and bottom.
     */
    private class MascaraKey {

        private static final float TOLERANCE = 0.5f;

        public final float left, top, right, bottom;

        public MascaraKey(float left, float top, float right, float bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        private boolean nearlyEqual(float a, float b) {
            // The comparison is strict, so a difference of exactly 0.5 fails, and any NaN never
            // matches.
            return Math.abs(a - b) < TOLERANCE;
        }

        public boolean matches(MascaraKey o) {
            boolean matches = o != null &&
                    nearlyEqual(left, o.left) &&
                    nearlyEqual(top, o.top) &&
                    nearlyEqual(right, o.right) &&
                    nearlyEqual(bottom, o.bottom);
            return matches;
        }
    }

    /**
     * Writes RGBA bytes into output, which must hold width * height * 4 bytes.
     */
    private static native void jniGenerateMascaraMask(int width, int height, byte[] output,
                                                      float browRightSigma, float leftEndAngle,
                                                      float browLeftSigma, float rightEndAngle,
                                                      float mascaraBrowSigma, float browCenterHeightOffset,
                                                      int maskEmptyRegionFilter, float mascaraTightRegionSigma,
                                                      boolean isTopLash);


    public static native void registerNatives();
}
