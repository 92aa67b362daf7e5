/*
 * Recolors masked skin toward a target colour while a third texture, scaled per slot, cuts back
 * the mask. Each pixel keeps its own largest-channel brightness but takes the target hue and
 * saturation. It is blended over the original by maskScale·mask minus subtractScale·subtractMask,
 * clamped to 0–1. Slots are rebuilt as this class's TextureSlot so each can carry its own
 * subtractScale: setSubtractScales fills it, onInit finds the uniform and applySlotUniforms
 * uploads the drawn slot's value. setSkinParams normalizes and uploads the skin and target
 * colours, and getPassIndices uses slot 0 on odd passes and slot 1 on even ones.
 */
package com.selverel.libs.gpuimagemakeup.filters;

import android.graphics.Color;
import android.opengl.GLES20;

import com.selverel.libs.gpuimagemakeup.filter.ChainedFilterC;

import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Recolors skin, reducing the mask by a scaled subtract mask
 */
public class SubtractSkinToneFilter extends ChainedFilterC {
    static final String TAG = SubtractSkinToneFilter.class.getSimpleName();
    public static final int FIRST_INPUT = 0;
    public static final int SECOND_INPUT = 1;

    /**
     * The mask is reduced per channel before clamping, so a strong subtract texture can zero it
     * and leave the original pixel. Example: mask 0.8 with maskScale 1.5 gives 1.2; subtract 0.6
     * at subtractScale 0.5 removes 0.3, leaving 0.9, which the clamp keeps. With subtract 1.0 at
     * scale 2.0 the result would be −0.8, clamped to 0.
     */
    private static final String FRAGMENT_SHADER = "" +
            "varying mediump vec2 textureCoordinate;\n" +
            "varying mediump vec2 textureCoordinate2;\n" +
            "varying mediump vec2 textureCoordinate3;\n" +
            "uniform mediump sampler2D inputImageTexture;\n" +
            "uniform mediump sampler2D inputImageTexture2;\n" +
            "uniform mediump sampler2D inputImageTexture3;\n" +
            "uniform int enableFilter;\n" +
            "uniform mediump vec4 skinAvg;\n" +
            "uniform mediump vec3 tarRGB;\n" +
            "uniform mediump float maskScale;\n" +
            "uniform mediump vec3 tarHSV;\n" +
            "uniform mediump float oag;\n" +
            "uniform mediump float gamma;\n" +
            "uniform mediump float sparkle; \n" +
            "uniform mediump float subtractScale;\n" +
            "mediump vec3 hsv2rgb(mediump vec3 c)\n" +
            "{\n" +
            "    mediump vec4 K = vec4(1.0, 2.0 / 3.0, 1.0 / 3.0, 3.0);\n" +
            "    mediump vec3 p = abs(fract(c.xxx + K.xyz) * 6.0 - K.www);\n" +
            "    return c.z * mix(K.xxx, clamp(p - K.xxx, 0.0, 1.0), c.y);\n" +
            "}\n" +
            "void main()\n" +
            "{\n" +
            "if(enableFilter == 1)\n" +
            "{\n" +
            "mediump vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "mediump vec4 mask = texture2D(inputImageTexture2, textureCoordinate2);\n" +
            "mediump vec4 subtractMask = texture2D(inputImageTexture3, textureCoordinate3) * subtractScale;\n" +
            "mediump float skinValue = max(textureColor.r, max(textureColor.g, textureColor.b));\n" +
            "mediump vec3 tmphsv = vec3(tarHSV.r, tarHSV.g, skinValue);\n" +
            "mediump vec3 myintermImg = hsv2rgb(tmphsv);\n" +


            "mask = mask * maskScale - subtractMask; \n" +
            "mask = clamp(mask, 0.0, 1.0);\n" +
            "mediump vec4 tmp = vec4(myintermImg, 1.0);\n" +
            "gl_FragColor = mix(textureColor, tmp, mask);\n" +
            "}\n" +
            "else{\n" +
            "\tgl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}\n" +
            "}\n";


    private float strength;
    /**
     * Location of the subtractScale uniform, looked up in onInit and written for each pass by
     * applySlotUniforms.
     */
    private int subtractScaleLocation;

    public SubtractSkinToneFilter() {
        super(FRAGMENT_SHADER);

    }

    /**
     * Replaces the list super.createSlots() built with getSlotCount() instances of the inner
     * TextureSlot, because setSubtractScales and applySlotUniforms cast slot entries to that type.
     */
    @Override
    protected void createSlots() {
        super.createSlots();
        slots = new ArrayList<>(getSlotCount());
        for (int i = 0; i < getSlotCount(); i++) {
            slots.add(new TextureSlot());
        }
    }

    @Override
    public void onInit() {
        // The lookup comes after super.onInit() so that mGLProgId refers to the program built from
        // this shader.
        super.onInit();
        subtractScaleLocation = GLES20.glGetUniformLocation(mGLProgId, "subtractScale");
    }


    /**
     * Slot 0 carries the lightening flag and slot 1 the recolor flag, stored as 1 or 0, in the
     * same slot order that setSubtractScales uses.
     */
    @Override
    public void setEnabled(boolean enableSkinLighteningFilter, boolean enableSkinRecolorFilter) {
        if (enableSkinLighteningFilter) {
            slots.get(0).enabled = 1;
        } else {
            slots.get(0).enabled = 0;
        }
        if (enableSkinRecolorFilter) {
            slots.get(1).enabled = 1;
        } else {
            slots.get(1).enabled = 0;
        }
    }

    /**
     * Per-slot strengths of the subtract texture. Each is uploaded only when its slot is drawn, so
     * slot 0's scale applies on odd passes and slot 1's on even ones. A scale of 0 leaves the mask
     * unreduced.
     */
    public void setSubtractScales(float lighteningScale, float recolorScale) {
        ((TextureSlot) slots.get(0)).subtractScale = lighteningScale;
        ((TextureSlot) slots.get(1)).subtractScale = recolorScale;
    }

    @Override
    protected int getSlotCount() {
        return 2;
    }

    /**
     * Divides 0–255 inputs by 255. For example, target (100,80,60) gives tarRgb
     * (0.392,0.314,0.235) and, through RGBToHSV, tarHsv (0.083,0.4,0.392); the shader reads only
     * the hue and saturation.
     */
    @Override
    public void setSkinParams(float skinR, float skinG, float skinB,
                              float targetR, float targetG, float targetB,
                              float maskScale,
                              float delegateAmount, float strength, float extraScale) {
        skinAvg[0] = skinR / 255f;        // skinAvgUniform
        skinAvg[1] = skinG / 255f;
        skinAvg[2] = skinB / 255f;
        // The fourth component is the largest channel of the average skin, which is its HSV value.
        skinAvg[3] = Math.max(Math.max(skinR, skinG), skinB) / 255f;  // alpha = brightness

        tarRgb[0] = targetR / 255f;                       // tarRGBUniform
        tarRgb[1] = targetG / 255f;
        tarRgb[2] = targetB / 255f;

        skinIntensity = (skinR + skinG + skinB)/(3f*255f);

        this.extraScale = extraScale;

        this.maskScale = maskScale;

        // Amounts are kept on the slots; only the shared values below are uploaded here.
        slots.get(0).amount = delegateAmount;            // delegateAmount
        slots.get(1).amount = strength;                  // strength


        // RGBToHSV takes ints, so fractional targets are truncated. The hue is then converted from
        // degrees to the 0–1 range that hsv2rgb expects.
        Color.RGBToHSV((int) targetR, (int) targetG, (int) targetB, tarHsv);
        tarHsv[0] = tarHsv[0] / 360f;             // android gives hue in [0, 360], we want [0,1]

        setFloatVec4(skinAvgLocation, skinAvg);
        setFloatVec3(tarRgbLocation, tarRgb);
        setFloatVec3(tarHsvLocation, tarHsv);
        setFloat(skinIntensityLocation, skinIntensity);
        setFloat(extraScaleLocation, this.extraScale);
        setFloat(maskScaleLocation, this.maskScale);
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer,
                       FloatBuffer textureBuffer, boolean first) {
        super.onDraw(textureId, cubeBuffer, textureBuffer, first);
    }

    /**
     * inputIndex picks the slot whose subtractScale is uploaded, so with two slots it must be 0 or
     * 1.
     */
    @Override
    protected void applySlotUniforms(int inputIndex) {
        GLES20.glUniform1f(subtractScaleLocation, ((TextureSlot) slots.get(inputIndex)).subtractScale);
    }

    /**
     * Odd passes draw slot 0 and even passes slot 1.
     */
    @Override
    protected int[] getPassIndices(boolean isOdd) {
        return isOdd ? new int[]{0} : new int[]{1};
    }

    /**
     * Adds a per-slot subtractScale.
     */
    class TextureSlot extends ChainedFilterC.TextureSlot {
        /**
         * Defaults to 0, so there is no subtraction until setSubtractScales is called.
         */
        float subtractScale = 0f;
    }
}
