/*
 * Recolours masked pixels toward a tint while keeping each pixel's own brightness, using one
 * shader across six passes of a ChainedSlotFilter. setSkinParams normalises the skin and tint
 * colours, converts the tint to HSV, gives each pass an intensity and uploads the uniforms.
 * setEnabled switches the passes picked by getPassIndices on or off. In the shader, the pixel's
 * brightest channel becomes the HSV value, the tint supplies hue and saturation, and the result is
 * blended over the input by the scaled, clamped mask.
 */
package com.selverel.libs.gpuimagemakeup.filters;

import android.graphics.Color;

import com.selverel.libs.gpuimagemakeup.filter.ChainedSlotFilter;

import java.nio.FloatBuffer;

public class HueTintFilter extends ChainedSlotFilter {

    static final String TAG = HueTintFilter.class.getSimpleName();

    public static final int INDEX_0 = 0;
    public static final int INDEX_1 = 1;
    public static final int INDEX_2 = 2;
    public static final int INDEX_3 = 3;
    public static final int INDEX_4 = 4;
    public static final int INDEX_5 = 5;

    /**
     * Example: tint hue 0 with saturation 1 and pixel (0.8, 0.6, 0.5) give skinValue 0.8, and
     * hsv2rgb returns (0.8, 0, 0). A mask channel of 0.5 with maskScale 1 then gives (0.8, 0.3,
     * 0.25). The mix runs per channel, and a maskScale above 1 pushes weaker mask areas to full
     * tint.
     */
    private final static String FRAGMENT_SHADER =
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
                    "mediump float skinValue = max(textureColor.r, max(textureColor.g, textureColor.b));\n" +
                    "mediump vec3 tmphsv = vec3(tarHSV.r, tarHSV.g, skinValue);\n" +
                    "mediump vec3 myintermImg = hsv2rgb(tmphsv);\n" +
                    "mask = mask * maskScale; \n" +
                    "mask = clamp(mask, 0.0, 1.0);\n" +
                    "mediump vec4 tmp = vec4(myintermImg, 1.0);\n" +
                    "gl_FragColor = mix(textureColor, tmp, mask);\n" +
                    "}\n" +
                    "else{\n" +
                    "\tgl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "}\n" +
                    "}\n";

    public HueTintFilter() {
        super(FRAGMENT_SHADER);
    }

    @Override
    protected int[] getPassIndices(boolean blendMode) {
        // Blend mode picks only pass 2 and the other mode only pass 3, so setEnabled never changes
        // passes 0, 1, 4 or 5.
        return blendMode ? new int[]{2} : new int[]{3};
    }

    @Override
    protected void applySlotUniforms(int slot) {
    }

    @Override
    protected int getSlotCount() {
        return 6;
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, boolean drawFlag) {
        super.onDraw(textureId, cubeBuffer, textureBuffer, drawFlag);
    }

    @Override
    public void setEnabled(boolean enabledA, boolean enabledB) {
        // Each flag is stored on its passes as the int 1 or 0.
        int sliderEnabledVal = enabledA ? 1 : 0;
        for (int i : getPassIndices(true)) {
            passes.get(i).enabled = sliderEnabledVal;
        }
        sliderEnabledVal = enabledB ? 1 : 0;
        for (int i : getPassIndices(false)) {
            passes.get(i).enabled = sliderEnabledVal;
        }
    }

    @Override
    public void setSkinParams(float skinR, float skinG, float skinB,
                              float tintR, float tintG, float tintB,
                              float maskScale, float intensity1, float intensity2, float oag) {
        // Skin arrives in 0–255 and is scaled to 0–1, with the brightest channel in the fourth
        // slot: skin (200, 150, 100) gives (0.784, 0.588, 0.392, 0.784).
        skinAvg[0] = skinR/255f;
        skinAvg[1] = skinG/255f;
        skinAvg[2] = skinB/255f;
        skinAvg[3] = Math.max(Math.max(skinR, skinG), skinB)/255f;
        tarRGB[0] = tintR/255f;
        tarRGB[1] = tintG/255f;
        tarRGB[2] = tintB/255f;
        // This is the channel mean on a 0–1 scale, because 765 is 3 × 255; the example skin gives
        // 450 / 765 ≈ 0.588.
        skinGray = (skinR + skinG + skinB)/765f;
        this.oag = oag;
        this.maskScale = maskScale;

        // Passes 0–3 take the larger intensity, pass 4 takes intensity1 and pass 5 takes
        // intensity2. With 0.3 and 0.7 that is 0.7, then 0.3, then 0.7. passes must hold at least
        // six entries.
        float hueAdjustedIntensitySlotA = Math.max(intensity1, intensity2) / 1.0f;
        passes.get(INDEX_0).intensity = hueAdjustedIntensitySlotA;
        passes.get(INDEX_1).intensity = hueAdjustedIntensitySlotA;

        float intensityworkingSlotA = Math.max(intensity1, intensity2);
        passes.get(INDEX_2).intensity = intensityworkingSlotA;
        passes.get(INDEX_3).intensity = intensityworkingSlotA;

        float intensityworkingSlotB1 = intensity1;
        passes.get(INDEX_4).intensity = intensityworkingSlotB1;
        float intensityworkingSlotB2 = intensity2;
        passes.get(INDEX_5).intensity = intensityworkingSlotB2;

        // The tint is truncated to ints for RGBToHSV, which returns hue in degrees. Dividing by
        // 360 gives the 0–1 hue that hsv2rgb expects, so blue (0, 0, 255) ends at 0.667.
        Color.RGBToHSV((int)tintR, (int)tintG, (int)tintB, tarHSV);
        tarHSV[0] = tarHSV[0]/360f;
        setFloatVec4(skinAvgLocation, skinAvg);
        setFloatVec3(tarRGBLocation, tarRGB);
        setFloatVec3(tarHSVLocation, tarHSV);
        setFloat(skinGrayLocation, skinGray);
        setFloat(oagLocation, oag);
        setFloat(maskScaleLocation, maskScale);

    }

}
