/*
 * Holds four colour-adjustment settings with defaults and packs them into a float array in a fixed
 * order, encoding the boolean flag as a sign.
 */
package com.selverel.MFELiveMakeup.Models;

public class MFEDynamicColorParameters {
    public float productValueBalancing;
    public float darkValueThreshold;
    public float saturationBalancing;
    public boolean saturationAdjustment;

    public MFEDynamicColorParameters() {
        productValueBalancing = 0.5f;
        darkValueThreshold = 0.5f;
        saturationBalancing = 0.9f;
        saturationAdjustment = true;
    }

    public float[] toFloatArray() {
        float[] paramArr = new float[4];
        paramArr[0] = productValueBalancing;
        paramArr[1] = darkValueThreshold;
        paramArr[2] = saturationBalancing;
        // True becomes -1.0f and false becomes 1.0f, so the defaults pack to {0.5, 0.5, 0.9,
        // -1.0}.
        paramArr[3] = (saturationAdjustment) ? -1.0f : 1.0f;
        return paramArr;
    }
}
