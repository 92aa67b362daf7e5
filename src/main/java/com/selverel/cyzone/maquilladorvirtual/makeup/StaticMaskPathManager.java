package com.selverel.cyzone.maquilladorvirtual.makeup;

import android.graphics.Bitmap;

import com.selverel.MFELiveMakeup.MFEMaskManager;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProduct;

/**
 * This app's masks: lash masks are generated per mascara style (0 to 2, the style levels of the
 * menu) by CyzoneMascaraMaskGenerator, for a face looking straight ahead, and every style sits on
 * the lid contour of style 0.
 */
public class StaticMaskPathManager extends MFEMaskManager {
    // Lash length per style, as the eye's vertical scale the generator takes
    private static final float[] LASH_SCALES = {1f, 1.5f, 2f};

    private final CyzoneMascaraMaskGenerator mascaraMaskGenerator = new CyzoneMascaraMaskGenerator();

    @Override
    public Bitmap getMascaraMask(MFEMakeupProduct product, int styleId, boolean isLeft, boolean isUpper) {
        float scale = LASH_SCALES[Math.max(0, Math.min(styleId, LASH_SCALES.length - 1))];
        return mascaraMaskGenerator.getMascaraMask(0f, 0f, 1f, scale, isLeft, isUpper);
    }

    @Override
    public int[] getMascaraContour(int styleId, boolean isUpper) {
        return super.getMascaraContour(0, isUpper);
    }
}
