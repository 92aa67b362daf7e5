/*
 * Changes nothing but the shader, which it passes through GPUImageFoundation's string constructor.
 * The shader reads only the frame and the mask, so no blurred input is sampled. As in the
 * foundation, brightness is scaled by tarHSV.b / skinAvgV. For example, with tarHSV.b equal to
 * skinAvg.a, a matte value of 0.8 stays 0.8 before the hue and saturation are applied.
 */
package com.selverel.MFELiveMakeup.Filters;

/**
 * Powder makeup: a foundation without the blurred input that mattes the skin, pulling highlights
 * toward the skin average before tinting toward the product colour.
 */
public class GPUImagePowder extends GPUImageFoundation {

    /**
     * The pixel's brightness is halved toward the skin average (0.9 against an average of 0.7
     * gives 0.8), then coloured with the product hue and saturation and mixed in by the mask.
     */
    private static final String POWDER_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "varying highp vec2 textureCoordinate2;\n" +
            "uniform highp sampler2D inputImageTexture;\n" +
            "uniform highp sampler2D inputImageTexture2;\n" +
            "uniform highp vec4 skinAvg;\n" +
            "uniform highp vec3 tarHSV;\n" +
            "uniform highp float maskScale;\n" +
            "mediump vec3 hsv2rgb(mediump vec3 c)\n" +
            "{\n" +
            "    highp vec4 K = vec4(1.0, 2.0 / 3.0, 1.0 / 3.0, 3.0);\n" +
            "    highp vec3 p = abs(fract(c.xxx + K.xyz) * 6.0 - K.www);\n" +
            "    return c.z * mix(K.xxx, clamp(p - K.xxx, 0.0, 1.0), c.y);\n" +
            "}\n" +
            "void main()\n" +
            "{\n" +
            "mediump vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "mediump float mask = clamp(texture2D(inputImageTexture2, textureCoordinate2).a * maskScale, 0.0, 1.0);\n" +
            "mediump float skinAvgV = clamp(skinAvg.a, 0.00001, 1.0);\n" +
            "mediump float matteValue = mix(max(textureColor.r, max(textureColor.g, textureColor.b)), skinAvgV, 0.5);\n" +
            "mediump vec3 productColor = hsv2rgb(vec3(tarHSV.r, tarHSV.g, clamp(matteValue * tarHSV.b / skinAvgV, 0.0, 1.0)));\n" +
            "gl_FragColor = vec4(mix(textureColor.rgb, productColor, mask), textureColor.a);\n" +
            "}\n";

    public GPUImagePowder() {
        // Always uses the powder shader. There is no form that takes a shader.
        super(POWDER_FRAGMENT_SHADER);
    }
}
