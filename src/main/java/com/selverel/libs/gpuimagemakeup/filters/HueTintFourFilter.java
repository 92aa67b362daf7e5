/*
 * Applies the same brightness-preserving tint shader as HueTintFilter, but over four passes
 * handled as two pairs. In blend mode, getPassIndices returns passes 2 and 0, and in the other
 * mode it returns passes 3 and 1. setEnabled toggles each pair with one flag. setSkinParams gives
 * one pass in each pair the larger intensity and the other pass a single slider value, then
 * uploads the normalised skin, tint and HSV uniforms.
 */
package com.selverel.libs.gpuimagemakeup.filters;

import android.graphics.Color;

import com.selverel.libs.gpuimagemakeup.filter.ChainedSlotFilter;

import java.nio.FloatBuffer;

public class HueTintFourFilter extends ChainedSlotFilter {

    static final String TAG = HueTintFourFilter.class.getSimpleName();

    public static final int INDEX_0 = 0;
    public static final int INDEX_1 = 1;
    public static final int INDEX_2 = 2;
    public static final int INDEX_3 = 3;

    /**
     * The output takes the hue and saturation from tarHSV and the value from the pixel's brightest
     * channel. It is mixed over the input per channel by the mask, multiplied by maskScale and
     * clamped to 0–1.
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

    public HueTintFourFilter() {
        super(FRAGMENT_SHADER);
    }

    @Override
    protected int[] getPassIndices(boolean blendMode) {
        // Each mode returns two passes, so enabledA drives passes 2 and 0 together and enabledB
        // drives passes 3 and 1.
        return blendMode ? new int[]{INDEX_2, INDEX_0} : new int[]{INDEX_3, INDEX_1};
    }

    @Override
    protected void applySlotUniforms(int slot) {
    }

    @Override
    protected int getSlotCount() {
        return 4;
    }

    @Override
    public void setEnabled(boolean enabledA, boolean enabledB) {
        // Every one of the four passes is covered by exactly one of the two flags, each stored as
        // 1 or 0.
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
        // The 0–255 inputs are scaled to 0–1, and the fourth skin component is the brightest
        // channel: skin (200, 150, 100) gives (0.784, 0.588, 0.392, 0.784).
        skinAvg[0] = skinR/255f;
        skinAvg[1] = skinG/255f;
        skinAvg[2] = skinB/255f;
        skinAvg[3] = Math.max(Math.max(skinR, skinG), skinB)/255f;
        tarRGB[0] = tintR/255f;
        tarRGB[1] = tintG/255f;
        tarRGB[2] = tintB/255f;
        // Dividing by 765 (3 × 255) gives the channel mean in 0–1, which is about 0.588 for the
        // example skin.
        skinGray = (skinR + skinG + skinB)/765f;
        this.oag = oag;
        this.maskScale = maskScale;

        // Passes 2 and 3 share max(intensity1, intensity2), pass 0 gets intensity1 and pass 1 gets
        // intensity2. With 0.3 and 0.7, the blend pair (2, 0) runs at 0.7 and 0.3, and the other
        // pair (3, 1) runs at 0.7 and 0.7.
        float workingSlotA = Math.max(intensity2, intensity1);
        passes.get(INDEX_2).intensity = workingSlotA;
        passes.get(INDEX_3).intensity = workingSlotA;
        float workingSlotB = intensity1;
        passes.get(INDEX_0).intensity = workingSlotB;
        float workingSlotB2 = intensity2;
        passes.get(INDEX_1).intensity = workingSlotB2;

        // RGBToHSV gets truncated ints and returns hue in degrees, which is rescaled to 0–1 for
        // the shader's hsv2rgb. The uniforms are uploaded only after every array has been filled.
        Color.RGBToHSV((int)tintR, (int)tintG, (int)tintB, tarHSV);
        tarHSV[0] = tarHSV[0]/360f;
        setFloatVec4(skinAvgLocation, skinAvg);
        setFloatVec3(tarRGBLocation, tarRGB);
        setFloatVec3(tarHSVLocation, tarHSV);
        setFloat(skinGrayLocation, skinGray);
        setFloat(oagLocation, oag);
        setFloat(maskScaleLocation, maskScale);
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, boolean drawFlag) {
        super.onDraw(textureId, cubeBuffer, textureBuffer, drawFlag);
    }

}
