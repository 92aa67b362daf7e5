/*
 * Recolors a brow region in one shader pass: each pixel keeps its own brightness but takes the
 * target hue and saturation, and the result is blended in through a scaled mask that fades out on
 * pixels no darker than the skin average. Both overrides only call the parent, so no uniform is
 * set here.
 */
package com.selverel.MFELiveMakeup.Filters;

import java.nio.FloatBuffer;

/**
 * Recolors the brows toward the target HSV color, masked to pixels darker than the average skin.
 */
public class GPUImageBrowColor extends GPUImageDrawMakeup {
    /**
     * The recolored value is the pixel's max channel scaled by min(tarHSV.b / skinAvg.a, 1), so it
     * can only darken: 0.4 over 0.8 halves it, 0.9 leaves it whole, and skinAvg.a must be above
     * zero. maskHair is about the summed per-channel drop below skinAvg.rgb: skin (0.6,0.5,0.4)
     * and pixel (0.3,0.25,0.2) give 0.75 times 0.99, near 0.74, while a pixel at or above the skin
     * average gives 0.
     */
    private static final String BROW_COLOR_FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            "varying highp vec2 textureCoordinate2;\n" +
            "uniform highp sampler2D inputImageTexture;\n" +
            "uniform highp sampler2D inputImageTexture2;\n" +
            "uniform highp vec4 skinAvg;\n" +
            "uniform highp vec3 tarRGB;\n" +
            "uniform highp float maskScale;\n" +
            "uniform highp vec3 tarHSV;\n" +
            "uniform highp float oag;\n" +
            "uniform highp float gamma;\n" +
            "uniform highp float sparkle; \n" +
            "uniform mediump float disableDynamicColor; \n" +

            "highp vec3 hsv2rgb(highp vec3 c)\n" +
            "{\n" +
            "    highp vec4 K = vec4(1.0, 2.0 / 3.0, 1.0 / 3.0, 3.0);\n" +
            "    highp vec3 p = abs(fract(c.xxx + K.xyz) * 6.0 - K.www);\n" +
            "    return c.z * mix(K.xxx, clamp(p - K.xxx, 0.0, 1.0), c.y);\n" +
            "}\n" +

            "void main()\n" +
            "{\n" +
            "highp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "highp vec4 mask = texture2D(inputImageTexture2, textureCoordinate2);\n" +


            "highp float skinValue = max(textureColor.r, max(textureColor.g, textureColor.b));\n" +
            "highp vec3 tmphsv = vec3(tarHSV.r, tarHSV.g, skinValue);\n" +
            "highp vec3 myintermImg = hsv2rgb(tmphsv);\n" +
            "myintermImg = myintermImg * min(tarHSV.b / skinAvg.a, 1.0);\n" +

            "mask = mask * maskScale; \n" +
            "mask = clamp(mask, 0.0, 1.0);\n" +

            "mediump float maskHair = 3. * dot(skinAvg.rgb - textureColor.rgb, vec3(0.33));\n" +
            "maskHair = clamp(maskHair, 0.0, 1.0);\n" +
            " mask = mask * maskHair;\n" +
            "highp vec4 tmp = vec4(myintermImg, 1.0);\n" +
            "gl_FragColor = mix(textureColor, tmp, mask.a);\n" +
            "}\n";

    public GPUImageBrowColor() {
        this(BROW_COLOR_FRAGMENT_SHADER);
    }

    /**
     * Lets a subclass supply its own fragment shader to the same parent setup.
     */
    public GPUImageBrowColor(final String fragmentShader) {
        super(fragmentShader);
    }

    @Override
    public void onInit() {
        super.onInit();
    }

    @Override
    public void onDraw(final int textureId, final FloatBuffer cubeBuffer,
                       final FloatBuffer textureBuffer, final boolean isMirrored) {
        super.onDraw(textureId, cubeBuffer, textureBuffer, isMirrored);
    }
}
