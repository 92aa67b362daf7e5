/*
 * Multi-pass form of the three-input filter. On each draw it lists the enabled channels or slots
 * in order, renders every pass but the last into a pooled framebuffer that the next pass samples,
 * and lets the superclass draw the last pass to the real target. The pass field tells
 * onDrawArraysPre which pass is running, so enableFilter, the pass's mask scale and its channel or
 * slot uniforms are set just before each draw. Channels and slots share uniform locations found
 * once in onInit, and getPassMaskScale and onDrawArraysPre pick between them by whether channels
 * is empty.
 */
package com.selverel.libs.gpuimagemakeup.filter;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.FramebufferPool;
import jp.co.cyberagent.android.gpuimage.GPUImageThreeInputFilter;
import jp.co.cyberagent.android.gpuimage.TextureFramebuffer;
import jp.co.cyberagent.android.gpuimage.util.Rotation;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

/**
 * Three-input skin filter that draws in passes, one over the other, each with the shader's
 * enableFilter on and the mask scale times the pass's own amount. Subclasses name their passes
 * either as channels (setChannelFlags, setColorParams, uploadChannelValue) or as slots
 * (setEnabled, setSkinParams, applySlotUniforms). The passes of the first flag
 * (getChannelIndices(true) / getPassIndices(true)) draw before those of the second; with none
 * enabled the input is drawn through unchanged.
 */
public class ChainedFilterC extends GPUImageThreeInputFilter {

    /**
     * level multiplies nValue for this channel's pass; the pass runs only when enabled is exactly
     * 1.
     */
    public static class ChannelBase {
        public float level;
        public int enabled;
    }

    /**
     * amount multiplies maskScale for this slot's pass; the pass runs only when enabled is exactly
     * 1.
     */
    public static class TextureSlot {
        public int enabled;
        public float amount;
    }

    /**
     * Sized by getChannelCount and getSlotCount in the constructor; the base counts are 0, so here
     * both lists are empty and no pass is ever enabled.
     */
    protected List<ChannelBase> channels;
    protected List<TextureSlot> slots;

    /**
     * Channel uniforms: skin colour (alpha its brightest channel), target RGB and HSV, the skin's
     * mean (oag), l (gamma) and n (maskScale).
     */
    protected float[] rgbaValues = new float[4];
    protected float[] rgbValues = new float[3];
    protected float[] hsvValues = new float[3];
    protected float avgValue;
    protected float lValue;
    protected float nValue;
    protected int rgbaLocation;
    protected int rgbLocation;
    protected int hsvLocation;
    protected int avgLocation;
    protected int lLocation;
    protected int nLocation;

    /**
     * Slot uniforms, the same in the slots' names.
     */
    protected float[] skinAvg = new float[4];
    protected float[] tarRgb = new float[3];
    protected float[] tarHsv = new float[3];
    protected float skinIntensity;
    protected float extraScale;
    protected float maskScale;
    protected int skinAvgLocation;
    protected int tarRgbLocation;
    protected int tarHsvLocation;
    protected int skinIntensityLocation;
    protected int extraScaleLocation;
    protected int maskScaleLocation;

    /**
     * Set to 0 for the pass-through draw and 1 for every real pass.
     */
    private int enableFilterLocation;
    /**
     * The pass being drawn, -1 for the pass-through.
     */
    private int pass = -1;

    public ChainedFilterC(String fragmentShader) {
        super(fragmentShader);
        // These run inside the superclass constructor chain before any subclass field initializer,
        // so overrides of getChannelCount and getSlotCount must not rely on subclass instance
        // fields.
        initChannels();
        createSlots();
    }

    protected void initChannels() {
        channels = new ArrayList<>(getChannelCount());
        for (int i = 0; i < getChannelCount(); i++) {
            channels.add(new ChannelBase());
        }
    }

    protected void createSlots() {
        slots = new ArrayList<>(getSlotCount());
        for (int i = 0; i < getSlotCount(); i++) {
            slots.add(new TextureSlot());
        }
    }

    protected int getChannelCount() {
        return 0;
    }

    protected int getSlotCount() {
        return 0;
    }

    protected int[] getChannelIndices(boolean first) {
        return new int[0];
    }

    protected int[] getPassIndices(boolean first) {
        return new int[0];
    }

    /**
     * No-op here; subclasses that use channels or slots override these setters to fill enabled,
     * level or amount and the shared uniform values.
     */
    public void setChannelFlags(boolean first, boolean second) {
    }

    public void setEnabled(boolean first, boolean second) {
    }

    public void setColorParams(float r, float g, float b, float tr, float tg, float tb, float n, float l1, float l2, float l) {
    }

    public void setSkinParams(float skinR, float skinG, float skinB, float targetR, float targetG, float targetB,
                              float maskScale, float amount0, float amount1, float extraScale) {
    }

    /**
     * Sets a channel's own uniforms before its pass draws.
     */
    protected void uploadChannelValue(int index) {
    }

    /**
     * Sets a slot's own uniforms before its pass draws.
     */
    protected void applySlotUniforms(int index) {
    }

    /**
     * Mask scale of a pass: n times the channel's level, or maskScale times the slot's amount.
     */
    protected float getPassMaskScale(int index) {
        // For example, with channels, n = 0.8 and level 0.5 give 0.4; with slots, maskScale 1.2
        // and amount 0.5 give 0.6.
        return channels.isEmpty() ? maskScale * slots.get(index).amount : nValue * channels.get(index).level;
    }

    @Override
    public void onInit() {
        super.onInit();
        // Looked up after super.onInit has linked the program; a name the shader lacks gives -1,
        // and GL ignores uniform calls at -1.
        enableFilterLocation = GLES20.glGetUniformLocation(mGLProgId, "enableFilter");
        // Each channel field and its slot twin get the same location, so both naming schemes write
        // the same uniform.
        rgbaLocation = skinAvgLocation = GLES20.glGetUniformLocation(mGLProgId, "skinAvg");
        rgbLocation = tarRgbLocation = GLES20.glGetUniformLocation(mGLProgId, "tarRGB");
        hsvLocation = tarHsvLocation = GLES20.glGetUniformLocation(mGLProgId, "tarHSV");
        avgLocation = skinIntensityLocation = GLES20.glGetUniformLocation(mGLProgId, "oag");
        lLocation = extraScaleLocation = GLES20.glGetUniformLocation(mGLProgId, "gamma");
        nLocation = maskScaleLocation = GLES20.glGetUniformLocation(mGLProgId, "maskScale");
    }

    /**
     * Enabled passes in drawing order.
     */
    private List<Integer> getEnabledPasses() {
        List<Integer> passes = new ArrayList<>();
        // Indices of the first flag come before those of the second, and within each flag channel
        // indices come before slot indices; an index listed under both flags would draw twice.
        for (boolean first : new boolean[]{true, false}) {
            for (int i : getChannelIndices(first)) {
                if (channels.get(i).enabled == 1) {
                    passes.add(i);
                }
            }
            for (int i : getPassIndices(first)) {
                if (slots.get(i).enabled == 1) {
                    passes.add(i);
                }
            }
        }
        return passes;
    }

    /**
     * Every pass but the last draws into a framebuffer of its own that the next pass reads; the
     * last draws as the filter does (to the screen or its output).
     */
    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, boolean toScreen) {
        GLES20.glUseProgram(mGLProgId);
        // Pending tasks run before the passes are listed, so setters queued for this frame already
        // count.
        runPendingOnDrawTasks();
        List<Integer> passes = getEnabledPasses();
        // -1 means the input comes from the FBO handler's first input texture.
        int texture = textureId == -1 ? mFBOHandler.getInputTextureId(0) : textureId;
        FramebufferPool pool = FramebufferPool.getInstance();
        TextureFramebuffer previous = null;
        // Stops one short of the last pass, so with 0 or 1 passes no framebuffer is used and the
        // superclass draws directly; it also stops early once the filter is no longer initialized.
        for (int k = 0; k < passes.size() - 1 && isInitialized(); k++) {
            pass = passes.get(k);
            TextureFramebuffer framebuffer = pool.obtain(mInterFramebufferWidth, mInterFramebufferHeight);
            framebuffer.activate();
            GLES20.glViewport(0, 0, mInterFramebufferWidth, mInterFramebufferHeight);
            drawQuad(texture, cubeBuffer, textureBuffer);
            // The previous framebuffer is released only after the draw that sampled it, since its
            // texture was this pass's input.
            if (previous != null) {
                pool.release(previous);
            }
            previous = framebuffer;
            // The next pass, or the final draw, reads this pass's output.
            texture = framebuffer.getTextureId();
            // Framebuffer contents are upside down against the screen.
            cubeBuffer = toBuffer(CUBE);
            // After the first pass the caller's buffers are replaced; the third argument flips
            // vertically only when drawing to the screen.
            textureBuffer = toBuffer(TextureRotationUtil.getRotation(Rotation.NORMAL, false, toScreen));
        }
        // For example, passes [2, 0, 1] draw 2 and 0 into framebuffers and leave 1 for the
        // superclass; an empty list gives -1, the pass-through.
        pass = passes.isEmpty() ? -1 : passes.get(passes.size() - 1);
        // The superclass draw calls onDrawArraysPre, which reads pass to set this pass's uniforms.
        super.onDraw(texture, cubeBuffer, textureBuffer, toScreen);
        // Freed only after the final draw has sampled its texture.
        if (previous != null) {
            pool.release(previous);
        }
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        GLES20.glUniform1i(enableFilterLocation, pass == -1 ? 0 : 1);
        if (pass != -1) {
            // The mask scale is set before the subclass hook, so a hook may overwrite the uniform
            // if it needs to.
            GLES20.glUniform1f(maskScaleLocation, getPassMaskScale(pass));
            if (channels.isEmpty()) {
                applySlotUniforms(pass);
            } else {
                uploadChannelValue(pass);
            }
        }
    }
}
