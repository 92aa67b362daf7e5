/*
 * Holds cosmic lipstick settings as public fields with no native backing.
 */
package com.selverel.MFELiveMakeup.Models;

public class MFEMakeupProductLipstickCosmic{
    public float cosmicIntensity = 0f, cosmicGamma = 0f;
    public float cosmicSparkleIntensity = 0f;
    public float cosmicSparkleDensity = 0.5f;
    public int cosmicColor = 0;
    public float cosmicGlossDetail = 0f;
    public float cosmicGlossMinThreshold = 0f;
    public float cosmicGlossMaxThreshold = 0.001f;
    /**
     * Restores the same values the field initializers set, so the two lists must change together.
     */
    public void reset(){
        cosmicIntensity = 0f;
        cosmicGamma = 0f;
        cosmicSparkleIntensity = 0f;
        cosmicSparkleDensity = 0.5f;
        cosmicColor = 0;
        cosmicGlossDetail = 0f;
        cosmicGlossMinThreshold = 0f;
        cosmicGlossMaxThreshold = 0.001f;
    }
}
