/*
 * Smooths and recolours skin in one GPUImage three-input pass. The first texture is the image, the
 * second is a mask and the third is a blurred copy. The shader first mixes the blurred copy into
 * the image under the mask scaled by blurScale. Then style picks one of four treatments: tint with
 * gloss, smoothing only, brightening by radiance, or redness reduction. Each setter caches its
 * value and uploads it through a uniform location found in onInit. onInitialized pushes the cached
 * values again once those locations exist.
 */
package com.selverel.libs.gpuimagemakeup.filters;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageThreeInputFilter;

import java.nio.FloatBuffer;

public class SkinGlossFilter2 extends GPUImageThreeInputFilter {

    static final String TAG = SkinGlossFilter2.class.getSimpleName();

    /**
     * In style 0, glossBoost = 1 − gamma × (pixel mean − cheek mean), clamped to 0–1. With gamma
     * 2, pixel mean 0.7 and cheek mean 0.588, the boost is 0.776, so a tinted channel of 0.8
     * becomes 1 − 0.2 × 0.776 ≈ 0.845. Pixels darker than the cheek clamp to a boost of 1 and stay
     * as they are. Style 3 replaces red with the mean and weights the mix by the raw mask times
     * redness, not by the scaled mask.
     */
    private static final String FRAGMENT_SHADER =
            "varying highp vec2 textureCoordinate;\n" +
                    "varying highp vec2 textureCoordinate2;\n" +
                    "varying highp vec2 textureCoordinate3;\n" +
                    "uniform highp sampler2D inputImageTexture;\n" +
                    "uniform highp sampler2D inputImageTexture2;\n" +
                    "uniform highp sampler2D inputImageTexture3;\n" +
                    "uniform int enableFilter;\n" +
                    "uniform highp vec4 skinAvg;\n" +
                    "uniform highp vec4 skinAvgCheek;\n" +
                    "uniform highp vec3 tarRGB;\n" +
                    "uniform highp float maskScale;\n" +
                    "uniform highp vec3 tarHSV;\n" +
                    "uniform highp float oag;\n" +
                    "uniform highp float gamma;\n" +
                    "uniform highp float sparkle; \n" +
                    "uniform highp float blurScale;\n" +
                    "uniform highp int style;\n" +
                    "uniform highp float radiance;\n" +
                    "uniform highp float redness;\n" +
                    "highp vec3 hsv2rgb(highp vec3 c)\n" +
                    "{\n" +
                    "highp vec4 K = vec4(1.0, 2.0 / 3.0, 1.0 / 3.0, 3.0);\n" +
                    "highp vec3 p = abs(fract(c.xxx + K.xyz) * 6.0 - K.www);\n" +
                    "return c.z * mix(K.xxx, clamp(p - K.xxx, 0.0, 1.0), c.y);\n" +
                    "}\n" +
                    "void main()\n" +
                    "{\n" +
                    "if(enableFilter == 1)\n" +
                    "{\n" +
                    "highp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "highp vec4 mask = texture2D(inputImageTexture2, textureCoordinate2);\n" +
                    "mask = mask * maskScale; \n" +
                    "mask = clamp(mask, 0.0, 1.0);\n" +
                    "highp vec4 blurred = texture2D(inputImageTexture3, textureCoordinate3);\n" +
                    "highp vec4 blurredMask = mask * blurScale;\n" +
                    "highp vec4 tmp2 = mix (textureColor, blurred, blurredMask);\n" +
                    "if(style == 0)\n" +
                    "{\n" +
                    "highp float skinValue = max(tmp2.r, max(tmp2.g, tmp2.b));\n" +
                    "highp vec3 tmphsv = vec3(tarHSV.r, tarHSV.g, skinValue);\n" +
                    "highp vec3 myintermImg = hsv2rgb(tmphsv);\n" +
                    "highp float cag = (tmp2.r + tmp2.g + tmp2.b)/3.0;\n" +
                    "highp float glossBoost = 1.0 - gamma * (cag - (skinAvgCheek.r + skinAvgCheek.g + skinAvgCheek.b)/3.0);\n" +
                    " glossBoost = max(0.0, min(glossBoost, 1.0));\n" +
                    "myintermImg = 1.0 - (1.0 - myintermImg) * glossBoost;\n" +
                    "myintermImg = myintermImg + radiance;\n" +
                    "highp vec4 tmp = vec4(myintermImg, 1.0);\n" +
                    "gl_FragColor = mix (tmp2, tmp, mask);\n" +
                    "}\n" +
                    "else if(style == 1)\n" +
                    "{\n" +
                    "gl_FragColor = tmp2;\n" +
                    " }\n" +
                    "else if(style == 2)\n" +
                    "{\n" +
                    "highp vec4 myintermImg = textureColor + radiance;\n" +
                    "gl_FragColor = mix (tmp2, myintermImg, mask);\n" +
                    "}\n" +
                    "else if(style == 3)\n" +
                    "{\n" +
                    "highp float cag = (tmp2.r + tmp2.g + tmp2.b)/3.0;\n" +
                    "highp vec4 myintermImg = vec4(cag, tmp2.g, tmp2.b, 1.0);\n" +
                    "gl_FragColor = mix(tmp2, myintermImg, texture2D(inputImageTexture2, textureCoordinate2) * redness);\n" +
                    "}\n" +
                    "}\n" +
                    "else{\n" +
                    "gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "}\n" +
                    "}\n";

    /**
     * Cached uniform values are kept so that onInitialized can resend them, and so that
     * getRadiance can return the last value set.
     */
    private float blurScale;
    private float[] skinAvgCheek = new float[4];
    private int styleLocation;
    private int style;
    private int blurScaleLocation;
    private int radianceLocation;
    private float radiance;
    private int rednessLocation;
    private float redness;
    private int skinAvgCheekLocation;

    public SkinGlossFilter2() {
        super(FRAGMENT_SHADER);
    }

    /**
     * Before onInit runs, the location field still holds its default, so the value is applied
     * properly only by the re-upload in onInitialized.
     */
    public void setBlurScale(float blurScale) {
        this.blurScale = blurScale;
        setFloat(blurScaleLocation, this.blurScale);
    }

    public void setRadiance(float radiance) {
        this.radiance = radiance;
        setFloat(radianceLocation, this.radiance);
    }

    public float getRadiance() {
        return this.radiance;
    }

    public void setRedness(float redness) {
        this.redness = redness;
        setFloat(rednessLocation, this.redness);
    }

    /**
     * The shader handles style values 0 to 3.
     */
    public void setStyle(int style) {
        this.style = style;
        setInteger(styleLocation, this.style);
    }

    /**
     * Reads the first three entries as 0–255 and stores them in 0–1, with alpha fixed at 1; for
     * example (200, 150, 100) becomes (0.784, 0.588, 0.392, 1). The shader uses only the RGB mean
     * as the gloss reference.
     */
    public void setSkinAvgCheek(float[] skinAvg) {
        skinAvgCheek[0] = skinAvg[0] / 255;
        skinAvgCheek[1] = skinAvg[1] / 255;
        skinAvgCheek[2] = skinAvg[2] / 255;
        skinAvgCheek[3] = 1.0f;
        setFloatVec4(skinAvgCheekLocation, skinAvgCheek);
    }

    @Override
    public void onInit() {
        // super.onInit must come first, because it creates the program whose id these lookups
        // need.
        super.onInit();
        blurScaleLocation = GLES20.glGetUniformLocation(mGLProgId, "blurScale");
        radianceLocation = GLES20.glGetUniformLocation(mGLProgId, "radiance");
        skinAvgCheekLocation = GLES20.glGetUniformLocation(mGLProgId, "skinAvgCheek");
        styleLocation = GLES20.glGetUniformLocation(mGLProgId, "style");
        rednessLocation = GLES20.glGetUniformLocation(mGLProgId, "redness");
    }

    @Override
    public void onInitialized() {
        // The cached values are resent now that real uniform locations are known, which replaces
        // any uploads made earlier with unset locations.
        super.onInitialized();
        setBlurScale(blurScale);
        setRadiance(radiance);
        // The cheek colour is resent directly, because calling setSkinAvgCheek would divide the
        // already normalised values by 255 again.
        setFloatVec4(skinAvgCheekLocation, skinAvgCheek);
        setStyle(style);
        setRedness(redness);
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, boolean drawFlag) {
        super.onDraw(textureId, cubeBuffer, textureBuffer, drawFlag);
    }

}
