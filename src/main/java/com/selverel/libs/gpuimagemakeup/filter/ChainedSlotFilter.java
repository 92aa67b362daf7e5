/*
 * Gives each ChainedFilterC slot its own intensity and adds two uniform locations, skinGray and
 * oag. createSlots builds every slot as a Pass, and getPassMaskScale reads that pass's intensity
 * back to scale the shared maskScale. onInit looks up the uniforms once the base class has built
 * the program.
 */
package com.selverel.libs.gpuimagemakeup.filter;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;

/**
 * ChainedFilterC's slots under the names of the hue tints: passes with an intensity that scales
 * the mask, and the tint uniforms tarRGB, tarHSV, skinGray and oag.
 */
public class ChainedSlotFilter extends ChainedFilterC {

    public static class Pass extends TextureSlot {
        public float intensity;
    }

    /**
     * The same objects as slots; no initializer, since createSlots fills it from the base
     * constructor.
     */
    protected List<Pass> passes;

    /**
     * Three components each; they hold no values until a caller fills them.
     */
    protected float[] tarRGB = new float[3];
    protected float[] tarHSV = new float[3];
    protected float skinGray;
    protected float oag;
    protected int tarRGBLocation;
    protected int tarHSVLocation;
    protected int skinGrayLocation;
    protected int oagLocation;

    public ChainedSlotFilter(String fragmentShader) {
        super(fragmentShader);
    }

    @Override
    protected void createSlots() {
        // Both lists get the same Pass objects in the same order, so passes.get(i) and
        // slots.get(i) are always one object.
        passes = new ArrayList<>(getSlotCount());
        slots = new ArrayList<>(getSlotCount());
        for (int i = 0; i < getSlotCount(); i++) {
            Pass pass = new Pass();
            passes.add(pass);
            slots.add(pass);
        }
    }

    @Override
    protected float getPassMaskScale(int index) {
        // Intensity starts at 0f, so a pass whose intensity is never set gets a zero mask scale.
        // For example, maskScale 0.8 with intensity 0.5 gives 0.4.
        return maskScale * passes.get(index).intensity;
    }

    @Override
    public void onInit() {
        super.onInit();
        // These locations are only copied from the base class's own lookups.
        tarRGBLocation = tarRgbLocation;
        tarHSVLocation = tarHsvLocation;
        // This must follow super.onInit, because mGLProgId names no linked program before then. A
        // name the shader doesn't use gives -1.
        skinGrayLocation = GLES20.glGetUniformLocation(mGLProgId, "skinGray");
        oagLocation = GLES20.glGetUniformLocation(mGLProgId, "oag");
    }
}
