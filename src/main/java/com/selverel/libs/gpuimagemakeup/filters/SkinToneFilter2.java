/*
 * Recolors masked skin in one fragment shader. Each pixel keeps its own brightness (its largest
 * channel) but takes the target colour's hue and saturation. It is then darkened by the ratio of
 * target brightness to average skin brightness and blended over the original through a scaled
 * mask. setSkinParams turns 0–255 skin and target colours into normalized arrays, uploads them as
 * uniforms and stores per-slot amounts on the two slots. setEnabled switches those slots, and
 * getPassIndices picks slot 0 on odd passes and slot 1 on even ones.
 */
package com.selverel.libs.gpuimagemakeup.filters;

import android.graphics.Color;

import com.selverel.libs.gpuimagemakeup.filter.ChainedFilterC;

import java.nio.FloatBuffer;

/**
 * Recolors skin, scaling the new color by the target brightness relative to the average skin brightness
 */
public class SkinToneFilter2 extends ChainedFilterC {
    static final String TAG = SkinToneFilter2.class.getSimpleName();
    public static final int FIRST_INPUT = 0;
    public static final int SECOND_INPUT = 1;

    /**
     * Because mask is a vec4, mix() blends each of R, G, B and A by its own mask channel; when
     * enableFilter is not 1 the input passes through unchanged. Example: pixel (0.6,0.4,0.3) gives
     * skinValue 0.6, and with target hue 0.083 and saturation 0.4, hsv2rgb yields about
     * (0.6,0.48,0.36) before the brightness factor.
     */
    private static final String FRAGMENT_SHADER = "" +
            "varying mediump vec2 textureCoordinate;\n" +
            "varying mediump vec2 textureCoordinate2;\n" +
            "uniform mediump sampler2D inputImageTexture;\n" +
            "uniform mediump sampler2D inputImageTexture2;\n" +
            "uniform int enableFilter;\n" +
            "uniform mediump vec4 skinAvg;\n" +
            "uniform mediump vec3 tarRGB;\n" +
            "uniform mediump float maskScale;\n" +
            "uniform mediump vec3 tarHSV;\n" +
            "uniform mediump float oag;\n" +
            "uniform mediump float gamma;\n" +
            "uniform mediump float sparkle; \n" +
            "mediump vec3 hsv2rgb(mediump vec3 c)\n" + // expects 0-1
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
            "mediump float skinValue = max(textureColor.r, max(textureColor.g, textureColor.b));\n" +
            "mediump vec3 tmphsv = vec3(tarHSV.r, tarHSV.g, skinValue);\n" +
            "mediump vec3 myintermImg = hsv2rgb(tmphsv);\n" +

            // scale by target brightness relative to average skin brightness, at most 1
            "myintermImg = myintermImg * min(tarHSV.b / skinAvg.a, 1.0);\n" +

            // scale and clamp the mask
            "mask = mask * maskScale; \n" +
            "mask = clamp(mask, 0.0, 1.0);\n" +
            "mediump vec4 tmp = vec4(myintermImg, 1.0);\n" +
            "gl_FragColor = mix(textureColor, tmp, mask);\n" +
            "}\n" +
            "else{\n" +
            "\tgl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}\n" +
            "}\n";


    public SkinToneFilter2() {
        super(FRAGMENT_SHADER);
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer,
                       FloatBuffer textureBuffer, boolean first) {
        super.onDraw(textureId, cubeBuffer, textureBuffer, first);
    }

    /**
     * Two slots, indices 0 and 1, which setEnabled, setSkinParams and getPassIndices all address
     * directly.
     */
    @Override
    protected int getSlotCount() {
        return 2;
    }


    /**
     * Maps the lightening flag to slot 0 and the recolor flag to slot 1, stored as the ints 1 or
     * 0.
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
     * Inputs are 0–255 colour components, divided by 255 so the arrays hold 0–1 values. Example:
     * skin (200,150,120) with target (100,80,60) gives skinAvg (0.784,0.588,0.471,0.784),
     * skinIntensity 470/765 ≈ 0.614 and tarHsv (0.083,0.4,0.392). The shader's brightness factor
     * is then min(0.392/0.784, 1) = 0.5.
     */
    @Override
    public void setSkinParams(float skinR, float skinG, float skinB,
                              float targetR, float targetG, float targetB,
                              float maskScale,
                              float delegateAmount, float strength, float extraScale) {
        skinAvg[0] = skinR / 255f;        // skinAvgUniform
        skinAvg[1] = skinG / 255f;
        skinAvg[2] = skinB / 255f;
        // The fourth component holds the average skin's HSV value (its largest channel); the
        // shader divides the target's value by it.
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


        // RGBToHSV takes ints, so fractional targets are truncated. It returns saturation and
        // value in 0–1, the same scale as skinAvg[3], which the shader's ratio needs.
        Color.RGBToHSV((int) targetR, (int) targetG, (int) targetB, tarHsv);
        tarHsv[0] = tarHsv[0] / 360f;             // android gives hue in [0, 360], we want [0,1]

        // set uniforms
        setFloatVec4(skinAvgLocation, skinAvg);
        // Every derived value is uploaded together, so each call fully replaces the colours from
        // the previous one.
        setFloatVec3(tarRgbLocation, tarRgb);
        setFloatVec3(tarHsvLocation, tarHsv);
        setFloat(skinIntensityLocation, skinIntensity);
        setFloat(extraScaleLocation, this.extraScale);
        setFloat(maskScaleLocation, this.maskScale);
    }


    /**
     * No uniform in this shader varies by slot, so nothing is set per pass.
     */
    @Override
    protected void applySlotUniforms(int inputIndex) {

    }

    /**
     * Odd passes draw with slot 0 and even passes with slot 1, one slot per pass.
     */
    @Override
    protected int[] getPassIndices(boolean isOdd) {
        return isOdd ? new int[]{0} : new int[]{1};
    }
}
