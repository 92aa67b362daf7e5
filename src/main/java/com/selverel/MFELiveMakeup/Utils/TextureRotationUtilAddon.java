/*
 * Static helpers for four-vertex coordinate arrays of eight floats, one x,y pair per vertex.
 * rotate reorders the vertices for a Rotation, flipVerticesVertical negates every y,
 * rotateVertices applies that flip for ROTATION_180, and getRotatedTextureArray maps texture
 * coordinates from one rotation and mirroring setup to another through a native perspective
 * transform. None of them keeps state.
 */
package com.selverel.MFELiveMakeup.Utils;

import com.selverel.MFELiveMakeup.Utils.nativelink.JNIEffects;
import com.selverel.libs.livefacetracking.gl.TextureRotationUtil;

import jp.co.cyberagent.android.gpuimage.util.Rotation;

public class TextureRotationUtilAddon {

    /**
     * NORMAL clones the whole input at any length; the other rotations need at least 8 floats and
     * return 8. Output vertices are input vertices 1,3,0,2 for ROTATION_270, 3,2,1,0 for
     * ROTATION_180 and 2,0,3,1 for ROTATION_90; any other value returns eight zeros.
     */
    public static float[] rotate(Rotation rotation, float[] dataIn) {
        float[] dataOut = new float[8];
        switch (rotation) {
            case NORMAL:
                dataOut = dataIn.clone();
                break;
            case ROTATION_270:
                dataOut[0] = dataIn[2];
                dataOut[1] = dataIn[3];
                dataOut[2] = dataIn[6];
                dataOut[3] = dataIn[7];
                dataOut[4] = dataIn[0];
                dataOut[5] = dataIn[1];
                dataOut[6] = dataIn[4];
                dataOut[7] = dataIn[5];
                break;
            case ROTATION_180:
                dataOut[0] = dataIn[6];
                dataOut[1] = dataIn[7];
                dataOut[2] = dataIn[4];
                dataOut[3] = dataIn[5];
                dataOut[4] = dataIn[2];
                dataOut[5] = dataIn[3];
                dataOut[6] = dataIn[0];
                dataOut[7] = dataIn[1];
                break;
            case ROTATION_90:
                dataOut[0] = dataIn[4];
                dataOut[1] = dataIn[5];
                dataOut[2] = dataIn[0];
                dataOut[3] = dataIn[1];
                dataOut[4] = dataIn[6];
                dataOut[5] = dataIn[7];
                dataOut[6] = dataIn[2];
                dataOut[7] = dataIn[3];
                break;
            default:
                break;
        }
        return dataOut;
    }

    /**
     * Keeps even (x) entries and negates odd (y) ones at any length, so {1, 2, 3, -4} becomes {1,
     * -2, 3, 4}.
     */
    public static float[] flipVerticesVertical(float[] dataIn) {
        float[] flippedVectices = new float[dataIn.length];
        for (int i = 0; i < flippedVectices.length; i++) {
            if (i % 2 ==0) {
                flippedVectices[i] = dataIn[i];
            }
            else {
                flippedVectices[i] = -dataIn[i];
            }
        }
        return flippedVectices;
    }

    /**
     * Only ROTATION_180 builds the result from dataIn; every other case returns a new
     * eight-element array of zeros.
     */
    public static float[] rotateVertices(Rotation rotation, float[] dataIn) {
        float[] dataOut = new float[8];
        switch (rotation) {
            default:
            case NORMAL:
                break;
            case ROTATION_270:
                break;
            case ROTATION_180:
                dataOut = TextureRotationUtilAddon.flipVerticesVertical(dataIn);
                break;
            case ROTATION_90:
                break;
        }
        return dataOut;
    }

    public static float[] getRotatedTextureArray(float[] texArray, Rotation fromRot, boolean fromMirrorX, boolean fromMirrorY, Rotation toRot, boolean toMirrorX, boolean toMirrorY) {
        float[] outTex;
        // A matching rotation with both mirror flags equal returns a plain copy without the native
        // call. Otherwise the two corner sets from TextureRotationUtil.getRotation define the
        // mapping, and outTex starts as a copy of the input before the native call gets both
        // arrays and their length.
        if (fromRot == toRot && fromMirrorX == toMirrorX && fromMirrorY == toMirrorY) {
            outTex = texArray.clone();
        }
        else {
            float[] fromRect = TextureRotationUtil.getRotation(fromRot, fromMirrorX, fromMirrorY);
            float[] toRect = TextureRotationUtil.getRotation(toRot, toMirrorX, toMirrorY);
            float[] inTex = texArray.clone();
            outTex = inTex.clone();
            JNIEffects.jniPerspectiveTransform(fromRect, toRect, inTex, outTex, inTex.length);
        }
        return outTex;
    }
}
