/*
 * A GPU image filter that recolors pixels toward a target HSV color and blends the result into the
 * frame through a mask, with the alpha of a third texture cut out of that mask. The constructor
 * passes the fragment shader to the parent class. setProcedure records that a procedure has been
 * assigned, and drawing is handed to the parent.
 */
package com.selverel.MFELiveMakeup.Filters;

import android.graphics.Bitmap;

import com.selverel.MFELiveMakeup.Models.MFEMakeupProcedure;

import java.nio.FloatBuffer;

public class GPUImageMergedMakeupSubtract extends GPUImageGeneralMakeupSubtract {

    /**
     * Set to true the first time setProcedure runs; this class never resets it.
     */
    private boolean mSetProcedureCalled = false;

    /**
     * The mask is texture 2's alpha times maskScale minus texture 3's alpha times
     * subtractMaskScale, clamped to 0..1. Hue and saturation come from tarHSV, and brightness
     * starts from the pixel's max channel. With disableDynamicColor below 0.5, brightness is
     * remapped around the clamped skin average. For example, with skinAvgV 0.5, tarHSV.b 0.4 and
     * skinValue 0.7, the result is 0.2 * min(0.6/0.5, 1) + 0.4 = 0.6. Otherwise brightness is
     * skinValue * min(tarHSV.b/skinAvgV, 1), capped at 1.
     */
    private static final String EYESHADOW_WITH_SUBTRACT_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "varying highp vec2 textureCoordinate2;\n" +
            "varying highp vec2 textureCoordinate3;\n" +
            "uniform highp sampler2D inputImageTexture;\n" +
            "uniform highp sampler2D inputImageTexture2;\n" +
            "uniform highp sampler2D inputImageTexture3;\n" +
            "uniform highp vec4 skinAvg;\n" +
            "uniform highp vec3 tarRGB;\n" +
            "uniform highp float maskScale;\n" +
            "uniform highp vec3 tarHSV;\n" +
            "uniform highp float oag;\n" +
            "uniform highp float gamma;\n" +
            "uniform highp float sparkle; \n" +
            "uniform highp float subtractMaskScale; \n" +
            "uniform mediump float disableDynamicColor; \n" +
            "mediump vec3 hsv2rgb(mediump vec3 c)\n" +
            "{\n" +
            "    highp vec4 K = vec4(1.0, 2.0 / 3.0, 1.0 / 3.0, 3.0);\n" +
            "    highp vec3 p = abs(fract(c.xxx + K.xyz) * 6.0 - K.www);\n" +
            "    return c.z * mix(K.xxx, clamp(p - K.xxx, 0.0, 1.0), c.y);\n" +
            "}\n" +
            "void main()\n" +
            "{\n" +
            "mediump vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "mediump vec4 maskOriginal = texture2D(inputImageTexture2, textureCoordinate2);\n" +
            "mediump vec4 mask = vec4(maskOriginal.a);\n" +
            "mediump vec4 subtractMaskOriginal = texture2D(inputImageTexture3, textureCoordinate3);\n" +
            "mediump vec4 subtractMask = vec4(subtractMaskOriginal.a);\n" +
            "mediump float skinValue = max(textureColor.r, max(textureColor.g, textureColor.b));\n" +
            "mediump float newV = skinValue;\n" +
            "mediump vec3 tmphsv = vec3(tarHSV.r, tarHSV.g, newV);\n" +
            "\n" +

            //Dynamic Color
            "mediump float skinAvgV = clamp(skinAvg.a, 0.00001, 0.99999);\n" +
            "mediump float cond1 = float(disableDynamicColor > 0.5);\n" +
            "mediump float cond2 = float(skinValue > skinAvgV);\n" +
            "\n" +

            "mediump float vloweravg = (skinValue - skinAvgV) * clamp((tarHSV.b)/(skinAvgV),0.0,1.0) + tarHSV.b;\n" +
            "mediump float vhigheravg = (skinValue - skinAvgV) * clamp((1.0 - tarHSV.b)/(1.0 - skinAvgV),0.0,1.0) + tarHSV.b;\n" +
            "mediump float tmpfortmphsv = mix(vloweravg,vhigheravg,cond2);\n" +
            "\n" +

            "tmphsv.b = mix(tmpfortmphsv,min(1.0, tmphsv.b * min(tarHSV.b/skinAvgV,1.)),cond1);\n" +
            "\n" +

            "mediump vec3 myintermImg = hsv2rgb(tmphsv);\n" +
            "mask = mask * maskScale; \n" +
            "mask = mask - subtractMask * subtractMaskScale;\n" +
            "mask = clamp(mask, 0.0, 1.0);\n" +
            "mediump float cag = (textureColor.r + textureColor.g + textureColor.b)/3.0;\n" +
            "mediump float glossBoost = 1.0 - gamma * (cag - oag);\n" +
            " glossBoost = max(0.0, min(glossBoost, 1.0));\n" +
            "myintermImg = 1.0 - (1.0 - myintermImg) * glossBoost;\n" +
            "mediump vec4 tmp = vec4(myintermImg, 1.0);\n" +
            "mediump vec4 outputColor = mix(textureColor, tmp, mask);\n" +
            "gl_FragColor = outputColor;\n" +
            "}\n";


    public static final String TAG = GPUImageMergedMakeupSubtract.class.getSimpleName();

    /**
     * The parent receives the shader source, so the uniform and sampler names declared in it must
     * match what the parent sets.
     */
    public GPUImageMergedMakeupSubtract() {
        super(EYESHADOW_WITH_SUBTRACT_FRAGMENT_SHADER);
    }

    @Override
    protected void loadMFEParams() {
        super.loadMFEParams();
    }

    @Override
    public void setProcedure(final MFEMakeupProcedure procedure) {
        // The parent handles the procedure before the flag is raised.
        super.setProcedure(procedure);
        mSetProcedureCalled = true;
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, boolean useCache) {
        // Draws through the parent with the same arguments, including useCache.
        super.onDraw(textureId, cubeBuffer, textureBuffer, useCache);
        if (mProcedure == null && mSetProcedureCalled)
        {
            return;
        }
    }

    @Override
    public void setBitmap2(Bitmap bitmap) {
        super.setBitmap2(bitmap);
    }

    @Override
    protected boolean isConstantBitmapSizeSupported() {
        // Returning false opts this filter out of the parent's constant-bitmap-size behavior.
        return false;
    }
}
