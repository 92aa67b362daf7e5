/*
 * Recolours the pixels picked out by two mask textures and blends them over the camera frame with
 * a GLSL fragment shader that runs through the GPUImageDrawMakeup superclass. The shader takes the
 * alpha of the second texture as the paint mask and takes away the scaled alpha of the third
 * texture. onInit adds the lookup of the one extra uniform, subtractMaskScale, after the
 * superclass setup. onDraw passes straight through to the superclass.
 */
package com.selverel.MFELiveMakeup.Filters;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class GPUImageGeneralMakeupSubtract extends GPUImageDrawMakeup {

    /**
     * Hue and saturation come from tarHSV. Value follows the pixel's brightest channel, remapped
     * around skinAvg.a. For example, with avg 0.5, tarHSV.b 0.6 and a pixel at 0.7, the slope is
     * clamp(0.4/0.5)=0.8, giving 0.2*0.8+0.6=0.76. When disableDynamicColor is above 0.5 the value
     * is instead scaled by min(tarV/avg,1). The mask is mask*maskScale minus
     * subtract*subtractMaskScale, clamped to 0..1, so alphas of 0.8 and 0.5 at unit scales give
     * 0.3. A glossBoost below 1 pushes the colour toward white.
     */
    private static final String GENERAL_MAKEUP_WITH_SUBTRACT_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "varying highp vec2 textureCoordinate2;\n" +
            "varying highp vec2 textureCoordinate3;\n" +
            "" +
            "uniform highp sampler2D inputImageTexture;\n" +
            "uniform highp sampler2D inputImageTexture2;\n" +
            "uniform highp sampler2D inputImageTexture3;\n" +
            "" +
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
            "" +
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
            "mask = mask * maskScale - subtractMask * subtractMaskScale; \n" +
            "mask = clamp(mask, 0.0, 1.0);\n" +
            "mediump float cag = (textureColor.r + textureColor.g + textureColor.b)/3.0;\n" +
            "mediump float glossBoost = 1.0 - gamma * (cag - oag);\n" +
            " glossBoost = max(0.0, min(glossBoost, 1.0));\n" +
            "myintermImg = 1.0 - (1.0 - myintermImg) * glossBoost;\n" +
            "mediump vec4 tmp = vec4(myintermImg, 1.0);\n" +
            "gl_FragColor = mix(textureColor, tmp, mask);\n" +
            "}\n";

    private float mSubtractMaskScale;
    /**
     * Location of the subtractMaskScale uniform in the linked program, read in onInit.
     */
    private int mSubtractMaskScaleLocation;

    public GPUImageGeneralMakeupSubtract() {
        this(GENERAL_MAKEUP_WITH_SUBTRACT_FRAGMENT_SHADER);
    }

    /**
     * Lets a caller supply another fragment shader, which must still declare the uniforms that
     * this class and its superclass look up.
     */
    public GPUImageGeneralMakeupSubtract(String fragmentShader) {
        super(fragmentShader);
    }

    @Override
    public void onInit() {
        super.onInit();
        // The lookup uses mGLProgId, so it has to follow super.onInit(). GLES returns -1 if the
        // shader has no active uniform of that name.
        mSubtractMaskScaleLocation = GLES20.glGetUniformLocation(mGLProgId, "subtractMaskScale");
    }

    @Override
    public void onDraw(final int textureId, final FloatBuffer cubeBuffer, final FloatBuffer textureBuffer, boolean isUnstable) {
        super.onDraw(textureId, cubeBuffer, textureBuffer, isUnstable);
    }

}
