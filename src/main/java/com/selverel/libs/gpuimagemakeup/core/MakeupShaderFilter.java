/*
 * Abstract lip filter built on TextureOverlayFilter with a caller-given fragment shader;
 * subclasses implement setLipColors to load their shader uniforms from the average lip colour, the
 * target colour and the other tuning values.
 */
package com.selverel.libs.gpuimagemakeup.core;

import com.selverel.libs.gpuimagemakeup.filter.TextureOverlayFilter;

/**
 * Base of the lip shaders: a six-input filter (setBitmap gives the sixth) that takes the lip's
 * average colour and its target colour.
 */
public abstract class MakeupShaderFilter extends TextureOverlayFilter {

    public MakeupShaderFilter(String fragmentShader) {
        super(fragmentShader);
    }

    /**
     * Colours in 0..255.
     */
    public abstract void setLipColors(float avgR, float avgG, float avgB, float avgA, float targetR, float targetG,
                                      float targetB, float sparkle, float maskScale, float gamma, float oag);
}
