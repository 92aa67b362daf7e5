package com.selverel.cyzone.maquilladorvirtual.host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;

import com.selverel.MFELiveMakeup.Filters.GPUImageDrawMakeup;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProcedure;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProduct;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the native mask engine behind GPUImageDrawMakeup (MFELiveMakeup's vendor library,
 * which can't be had): each mask is one quad, the box of the landmarks of its face region in frame
 * coordinates, with the whole mask image on it; static masks are the procedure's asset paths, and
 * loading action 0 sets the product's colour (tarRGB, tarHSV) and strength (maskScale) in the
 * shader. Dynamic masks have no size, so they draw nothing.
 */
@Implements(GPUImageDrawMakeup.class)
public class ShadowGPUImageDrawMakeup {
    // Landmark point indices (x at 2i, y at 2i + 1) in the layout VPointsHelper reads
    private static final int[] LIPS = range(10, 20);
    private static final int[][] EYES = {range(2, 6), range(6, 10)};
    private static final int[][] BROWS = {range(52, 55), range(55, 58)};
    private static final int[][] CHEEKS = {{5, 10, 44}, {9, 14, 50}};
    private static final int[] FACE = range(43, 58);

    @RealObject
    private GPUImageDrawMakeup filter;
    private float[] points;

    private static int[] range(int from, int to) {
        int[] indices = new int[to - from];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = from + i;
        }
        return indices;
    }

    /**
     * Box of a mask type's region as {left, top, right, bottom}: lips (0, lipliner 6), cheeks
     * (blush 1, concealer 8), eye and brow (eyeshadow 2), eye (eyeliner 4), brow (9), else the face.
     */
    static float[] region(int type, boolean isLeft, float[] points) {
        int side = isLeft ? 0 : 1;
        switch (type) {
            case 0:
            case 6:
                return box(points, LIPS);
            case 1:
            case 8:
                return box(points, CHEEKS[side]);
            case 2:
                float[] eye = box(points, EYES[side]);
                float[] brow = box(points, BROWS[side]);
                return new float[]{Math.min(eye[0], brow[0]), brow[1], Math.max(eye[2], brow[2]), eye[3]};
            case 4:
                return box(points, EYES[side]);
            case 9:
                return box(points, BROWS[side]);
            default:
                return box(points, FACE);
        }
    }

    private static float[] box(float[] points, int[] indices) {
        float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int i : indices) {
            box[0] = Math.min(box[0], points[i * 2]);
            box[1] = Math.min(box[1], points[i * 2 + 1]);
            box[2] = Math.max(box[2], points[i * 2]);
            box[3] = Math.max(box[3], points[i * 2 + 1]);
        }
        return box;
    }

    private MFEMakeupProcedure procedure() {
        return ReflectionHelpers.getField(filter, "mProcedure");
    }

    private String staticMask(int actionIndex) {
        MFEMakeupProcedure procedure = procedure();
        return procedure == null ? null : ((ShadowMFEMakeupProcedure) Shadow.extract(procedure)).getStaticMask(actionIndex);
    }

    @Implementation
    protected void jniUpdateWithTrackingData(float[] trackingData, float[] trackingState, boolean isPortrait, int trackingDataWidth, int trackingDataHeight) {
        points = trackingData.clone();
    }

    @Implementation
    protected void jniGetMaskGridDimensions(int actionIndex, int[] width, int[] height) {
        width[0] = 2;
        height[0] = 2;
    }

    @Implementation
    protected void jniGetMaskVertices(int actionIndex, int w, int h, float[] maskVertices) {
        MFEMakeupProcedure procedure = procedure();
        if (points == null || procedure == null) {
            return;
        }
        float[] box = region(procedure.mask.type, procedure.mask.isLeft, points);
        float[] quad = {box[0], box[1], box[2], box[1], box[0], box[3], box[2], box[3]};
        System.arraycopy(quad, 0, maskVertices, 0, quad.length);
    }

    @Implementation
    protected void jniGetMaskIndices(int actionIndex, int w, int h, int[] indices) {
        System.arraycopy(new int[]{0, 2, 1, 3}, 0, indices, 0, 4);
    }

    @Implementation
    protected void jniGetMaskTextureCoordinates(int actionIndex, float[] textureCoords, int w, int h, boolean useNativeBitmapSize, float xOffset,
                                                float yOffset, float surfaceWidth, float surfaceHeight, float[] vertices) {
        System.arraycopy(new float[]{0, 0, 1, 0, 0, 1, 1, 1}, 0, textureCoords, 0, 8);
    }

    @Implementation
    protected boolean jniIsStaticMask(int actionIndex) {
        return staticMask(actionIndex) != null;
    }

    /**
     * Runs on the draw thread with the filter's program in use.
     */
    @Implementation
    protected String jniLoadActionsToGL(int actionIndex, Bitmap bm) {
        MFEMakeupProcedure procedure = procedure();
        MFEMakeupProduct[] products = procedure == null ? null : ReflectionHelpers.getField(procedure, "mProducts");
        if (actionIndex == 0 && products != null && products[0] != null) {
            MFEMakeupProduct product = products[0];
            float[] hsv = new float[3];
            Color.RGBToHSV(product._colR, product._colG, product._colB, hsv);
            GLES20.glUniform3f(ReflectionHelpers.getField(filter, "mTarRGBLocation"), product._colR / 255f, product._colG / 255f, product._colB / 255f);
            GLES20.glUniform3f(ReflectionHelpers.getField(filter, "mTarHSVLocation"), hsv[0] / 360f, hsv[1], hsv[2]);
            GLES20.glUniform1f(GLES20.glGetUniformLocation(filter.getProgram(), "maskScale"), product._intensity);
        }
        return staticMask(actionIndex);
    }
}
