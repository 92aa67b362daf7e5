/*
 * Fills the analysis outputs from landmark boxes over the raw frame bytes, with the bytes per
 * pixel taken as the array length over width times height, and resets every stored colour and eye
 * value to zero.
 */
package com.selverel.cyzone.maquilladorvirtual.host;

import com.selverel.MFELiveCommon.JNIMFESkinColorData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Arrays;

/**
 * Stands in for the native skin colour analysis (MFELiveCommon's vendor library, which can't be
 * had): the frame's colour averaged over the lips and over each cheek (the boxes of their
 * landmarks), the skin as the mean of both cheeks, and the darkest value in each eye's box. The
 * frame is the tracker's, B, G, R order; values are 0 to 255, the fourth of each colour its value
 * (largest channel).
 */
@Implements(JNIMFESkinColorData.class)
public class ShadowJNIMFESkinColorData {
    @RealObject
    private JNIMFESkinColorData data;

    @Implementation
    protected void jniAnalyzeTrackingData(float[] pFacePoints, float[] pDepthEstimations, boolean flipTextureHorizontal, int textureWidth,
                                          int textureHeight, byte[] pixels, float[] lipcolorRGBV, float[] skinColorRGB, float[] leftColorRGB,
                                          float[] rightColorRGB, float[] newEyeData) {
        int channels = pixels.length / (textureWidth * textureHeight);
        average(ShadowGPUImageDrawMakeup.region(0, true, pFacePoints), pixels, textureWidth, textureHeight, channels, lipcolorRGBV);
        average(ShadowGPUImageDrawMakeup.region(1, true, pFacePoints), pixels, textureWidth, textureHeight, channels, leftColorRGB);
        average(ShadowGPUImageDrawMakeup.region(1, false, pFacePoints), pixels, textureWidth, textureHeight, channels, rightColorRGB);
        for (int c = 0; c < 3; c++) {
            skinColorRGB[c] = (leftColorRGB[c] + rightColorRGB[c]) / 2;
        }
        skinColorRGB[3] = Math.max(skinColorRGB[0], Math.max(skinColorRGB[1], skinColorRGB[2]));
        newEyeData[0] = darkest(ShadowGPUImageDrawMakeup.region(4, true, pFacePoints), pixels, textureWidth, textureHeight, channels);
        newEyeData[1] = darkest(ShadowGPUImageDrawMakeup.region(4, false, pFacePoints), pixels, textureWidth, textureHeight, channels);
        newEyeData[2] = skinColorRGB[3];
    }

    @Implementation
    protected void jniResetSkinColorData() {
        for (float[] color : new float[][]{data.lipColorRGBV, data.skinColorRGB, data.leftSkinColorRGB, data.rightSkinColorRGB}) {
            Arrays.fill(color, 0);
        }
        data.leftDarkestEyeV = data.rightDarkestEyeV = data.averageSkinIntensity = 0;
    }

    private static void average(float[] box, byte[] pixels, int width, int height, int channels, float[] rgbv) {
        float[] sum = new float[3];
        int count = 0;
        for (int y = Math.max(0, (int) box[1]); y <= Math.min(height - 1, (int) box[3]); y++) {
            for (int x = Math.max(0, (int) box[0]); x <= Math.min(width - 1, (int) box[2]); x++) {
                int i = (y * width + x) * channels;
                sum[0] += pixels[i + 2] & 0xff;
                sum[1] += pixels[i + 1] & 0xff;
                sum[2] += pixels[i] & 0xff;
                count++;
            }
        }
        for (int c = 0; c < 3; c++) {
            rgbv[c] = count > 0 ? sum[c] / count : 0;
        }
        rgbv[3] = Math.max(rgbv[0], Math.max(rgbv[1], rgbv[2]));
    }

    private static float darkest(float[] box, byte[] pixels, int width, int height, int channels) {
        float darkest = 255;
        for (int y = Math.max(0, (int) box[1]); y <= Math.min(height - 1, (int) box[3]); y++) {
            for (int x = Math.max(0, (int) box[0]); x <= Math.min(width - 1, (int) box[2]); x++) {
                int i = (y * width + x) * channels;
                darkest = Math.min(darkest, Math.max(pixels[i] & 0xff, Math.max(pixels[i + 1] & 0xff, pixels[i + 2] & 0xff)));
            }
        }
        return darkest;
    }
}
