/*
 * Holds only the foundation fragment shader and the constructors. Program setup, input binding and
 * drawing all come from GPUImageDrawMakeup. The shader samples the frame on input 1, a mask on
 * input 2 whose alpha drives both steps, and a blurred frame on input 3. hsv2rgb turns the target
 * hue and saturation, plus the derived brightness, into RGB. skinAvg.a is treated as the average
 * skin brightness and clamped to at least 0.00001, so the division stays finite when it is 0.
 */
package com.selverel.MFELiveMakeup.Filters;

/**
 * Foundation makeup: inside the mask it smooths the skin toward the blurred image on the third
 * input (input slot 2) and tints it toward the product colour.
 */
public class GPUImageFoundation extends GPUImageDrawMakeup {

    /**
     * The mask alpha times maskScale, clamped to 0..1, weighs both steps: the frame is mixed with
     * the blurred frame, then with the product hue and saturation at the smoothed pixel's
     * brightness scaled by tarHSV.b over the skin average. For example, a mask of 0.5 takes half
     * the blurred frame, then half the product colour.
     */
    private static final String FOUNDATION_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "varying highp vec2 textureCoordinate2;\n" +
            "varying highp vec2 textureCoordinate3;\n" +
            "uniform highp sampler2D inputImageTexture;\n" +
            "uniform highp sampler2D inputImageTexture2;\n" +
            "uniform highp sampler2D inputImageTexture3;\n" +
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
            "mediump vec4 blurredColor = texture2D(inputImageTexture3, textureCoordinate3);\n" +
            "mediump float mask = clamp(texture2D(inputImageTexture2, textureCoordinate2).a * maskScale, 0.0, 1.0);\n" +
            "mediump vec3 smoothed = mix(textureColor.rgb, blurredColor.rgb, mask);\n" +
            "mediump float skinValue = max(smoothed.r, max(smoothed.g, smoothed.b));\n" +
            "mediump float skinAvgV = clamp(skinAvg.a, 0.00001, 1.0);\n" +
            "mediump vec3 productColor = hsv2rgb(vec3(tarHSV.r, tarHSV.g, clamp(skinValue * tarHSV.b / skinAvgV, 0.0, 1.0)));\n" +
            "gl_FragColor = vec4(mix(smoothed, productColor, mask), textureColor.a);\n" +
            "}\n";

    public GPUImageFoundation() {
        // The no-argument form always draws foundation.
        this(FOUNDATION_FRAGMENT_SHADER);
    }

    public GPUImageFoundation(String fragmentShader) {
        // Lets subclasses such as GPUImagePowder swap in their own shader while keeping this type
        // and its base behaviour.
        super(fragmentShader);
    }
}
