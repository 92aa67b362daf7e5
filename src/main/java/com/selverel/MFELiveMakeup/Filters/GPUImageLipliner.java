/*
 * Recolors lip pixels in a GPU fragment shader, reusing the lipstick filter with a different
 * shader source. For each pixel, the main image is blended toward a blurred lip texture, weighted
 * by the lip-mask alpha. The brightest channel of that blend becomes the value of a colour whose
 * hue and saturation come from lipTarHSV. The result is then mixed back over the original by the
 * scaled, clamped mask, so pixels with zero mask alpha come through unchanged.
 */
package com.selverel.MFELiveMakeup.Filters;

/**
 * Differs from its parent only in the fragment shader source it supplies at construction.
 */
public class GPUImageLipliner extends GPUImageLipstick {
    /**
     * Two mask weights come from the lip-mask alpha. The colour weight is alpha times maskScale,
     * so alpha 0.5 with maskScale 3 gives 1.5, clamped to 1.0, which fully replaces the pixel. The
     * smoothing weight is alpha times lipSmoothing times maskScale, so 0.5, 0.4 and 2 give 0.4 of
     * the blurred texture. In smartColor, the recoloured value is scaled by min(target value /
     * lipAvg.a, 1); for example, 0.3 / 0.6 gives 0.5. Because main passes a gamma of 0.0,
     * glossBoost is always 1 and the gloss term leaves the colour as it is.
     */
    private static final String LIPLINER_FRAGMENT_SHADER = "" +
            "varying mediump vec2 textureCoordinate;\n" +
            "varying mediump vec2 textureCoordinate2;\n" + // lip mask
            "varying mediump vec2 textureCoordinate3;\n" + // blurred lip texture
            "varying mediump vec2 textureCoordinate4;\n" +
            "varying mediump vec2 textureCoordinate5;\n" +
            "varying mediump vec2 textureCoordinate6;\n" +
            "uniform mediump sampler2D inputImageTexture;\n" +
            "uniform mediump sampler2D inputImageTexture2;\n" +
            "uniform mediump sampler2D inputImageTexture3;\n" +
            "uniform mediump sampler2D inputImageTexture4;\n" +
            "uniform mediump sampler2D inputImageTexture5;\n" +
            "uniform mediump sampler2D inputImageTexture6;\n" +
            "uniform mediump vec4 lipAvg;\n" +
            "uniform mediump vec3 lipTarRGB;\n" +
            "uniform mediump vec3 lipTarRGB2;\n" +
            "uniform mediump float maskScale;\n" +
            "uniform mediump float maskScale2;\n" +
            "uniform mediump vec3 lipTarHSV;\n" +
            "uniform mediump vec3 lipTarHSV2;\n" +
            "uniform mediump vec3 lipLinerTarHSV; \n" + // UNUSED
            "uniform mediump float lipLinerMaskScale;\n" +
            "uniform mediump float lipSmoothing; \n" +
            "uniform mediump float lipSmoothing2; \n" +
            "uniform mediump float oag;\n" +
            "uniform mediump float gamma;\n" +
            "uniform mediump float gamma2;\n" +
            "uniform mediump float sparkle; \n" +
            "uniform mediump vec3 sparkleColor;\n" +
            "uniform mediump float sparkleDensity;\n" +
            "uniform mediump vec4 sparkleTexAvg;\n" +
            "uniform mediump float glossMinThreshold;\n" +
            "uniform mediump float glossMaxThreshold;\n" +
            "uniform mediump float disableDynamicColor; \n" +
            "mediump vec3 hsv2rgb(mediump vec3 c)\n" +
            "{\n" +
            "mediump vec4 K = vec4(1.0, 2.0 / 3.0, 1.0 / 3.0, 3.0);\n" +
            "mediump vec3 p = abs(fract(c.xxx + K.xyz) * 6.0 - K.www);\n" +
            "return c.z * mix(K.xxx, clamp(p - K.xxx, 0.0, 1.0), c.y);\n" +
            "}\n" +
            "mediump vec4 smartColor(mediump vec4 _pixelValue, mediump float _skinValue, mediump vec3 _tarHSV, mediump float _gamma, mediump vec4 _shineMask)\n" +
            "{\n" +
            "mediump vec3 tmphsv = vec3(_tarHSV.r, _tarHSV.g, _skinValue);\n" +
            "mediump vec3 myintermImg = hsv2rgb(tmphsv);\n" +
            "myintermImg = myintermImg * min(_tarHSV.b / lipAvg.a, 1.0);\n" +
            "mediump float cag = (_pixelValue.r + _pixelValue.g + _pixelValue.b)/3.0;\n" +
            "mediump float glossBoost = 1.0 - smoothstep(glossMinThreshold, glossMaxThreshold, cag - oag) * _shineMask.r * _gamma * (cag - oag);\n" +
            "glossBoost = clamp(glossBoost, 0.0, 1.0);\n" +
            "myintermImg = 1.0 - (1.0 - myintermImg) * glossBoost;\n" +
            "return vec4(myintermImg, 1.0);\n" +
            "}\n" +
            "void main()\n" +
            "{\n" +
            "mediump vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" + //the main texture
            "mediump vec4 maskOriginal = texture2D(inputImageTexture2, textureCoordinate2);\n" + //lip mask, alpha channel has the info
            "mediump vec4 mask = vec4(maskOriginal.a, maskOriginal.a, maskOriginal.a, maskOriginal.a);\n" + //spreads the mask alpha over all four channels
            "mediump vec4 blurredLipTexture = texture2D(inputImageTexture3, textureCoordinate3);\n" + //blurred lip texture
            "mask = mask * maskScale; \n" +
            "mask = clamp(mask, 0.0, 1.0);\n" +
            "mediump vec4 smoothLipMask = vec4(maskOriginal.a);\n" + //smoothing weight from the lip mask alpha
            "smoothLipMask = smoothLipMask * lipSmoothing * maskScale;\n" +
            "smoothLipMask = clamp(smoothLipMask, 0.0, 1.0);\n" +
            "mediump vec4 smoothedLip = mix(textureColor, blurredLipTexture, smoothLipMask);\n" +
            "mediump float lipValue = max(smoothedLip.r, max(smoothedLip.g, smoothedLip.b));\n" +
            "mediump vec4 tmp = smartColor(textureColor, lipValue, lipTarHSV, 0.0, mask);\n" +
            "mediump vec4 tmp2 = mix(textureColor, tmp, mask);\n" +
            "gl_FragColor = tmp2; \n" +
            "}\n";

    /**
     * Takes no settings; every uniform value the shader reads must be supplied outside this
     * constructor.
     */
    public GPUImageLipliner() {
        // Hands the liner shader source to the lipstick filter's string-taking constructor.
        super(LIPLINER_FRAGMENT_SHADER);
    }
}
