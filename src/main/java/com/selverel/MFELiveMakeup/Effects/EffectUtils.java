package com.selverel.MFELiveMakeup.Effects;

import com.selverel.MFELiveMakeup.Utils.DisplayDimensionsParams;

public class EffectUtils {

    /**
     * Transform display coordinates to inverted gpu vertex space
     *
     * @param displayCoords   Input coordinates
     * @param gpuVertexCoords Output vertices rendered on gpu
     * @param displayXOffset  x offset subtracted from display points (use 0 to just scale)
     * @param displayYOffset  y offset subtracted from display points (use 0 to just scale)
     * @param scaleWidth      width scale of the input coordinates
     * @param scaleHeight     height scale of the input coordinates
     */
    public static void
    transformDisplayCoordsToGPUVertices(float[] displayCoords, float[] gpuVertexCoords, int displayXOffset, int displayYOffset, int scaleWidth, int scaleHeight) {
        // Coordinates are x,y pairs; the output must be at least as long as the input.
        for (int i = 0; i < displayCoords.length; i += 2) {
            // Maps 0..scaleWidth-1 to -1..1. For width 101, x 0 gives -1, x 50 gives 0 and x 100
            // gives 1. A scale of 1 divides by zero.
            gpuVertexCoords[i] =
                    ((((displayCoords[i] - displayXOffset) * 2.0F) - (scaleWidth - 1.0F)) / (scaleWidth - 1.0F));
            // Y is negated so the top row goes to +1, as the GPU vertex y axis points up.
            gpuVertexCoords[i + 1] =
                    -((((displayCoords[i + 1] - displayYOffset) * 2.0F) - (scaleHeight - 1.0F)) / (scaleHeight - 1.0F));
        }
    }

    public static void
    transformDisplayCoordsToGPUVertices(float[] displayCoords, float[] gpuVertexCoords, DisplayDimensionsParams displayDimensions) {

        // With null dimensions the output array is left as it was.
        if (displayDimensions != null) {
            // Float dimensions are rounded to the nearest int before scaling.
            transformDisplayCoordsToGPUVertices(displayCoords, gpuVertexCoords,
                    Math.round(displayDimensions.mXOffset),
                    Math.round(displayDimensions.mYOffset),
                    Math.round(displayDimensions.mNewSurfaceWidth),
                    Math.round(displayDimensions.mNewSurfaceHeight));
        }
    }

    /**
     * Normalize input points to canonical gpu texture space with gpu vertex space y axis inverted
     *
     * @param displayCoords  Input coordinates
     * @param displayXOffset x offset subtracted from display points (use 0 to just scale)
     * @param displayYOffset y offset subtracted from display points (use 0 to just scale)
     * @param scaleWidth     width scale of the input coordinates
     * @param scaleHeight    height scale of the input coordinates
     * @return Output vertices rendered on gpu
     */
    public static float[] transformDisplayCoordsToTextureCenterCrop
    (float[] displayCoords, int displayXOffset, int displayYOffset, int scaleWidth, int scaleHeight) {
        // The output is fixed at 4 points, so input longer than 8 floats overruns it; shorter
        // input leaves the remaining entries at 0.
        float[] textureCoords = new float[8];
        for (int i = 0; i < displayCoords.length; i += 2) {
            textureCoords[i] =
                    ((((displayCoords[i] - displayXOffset) * 2.0F) - (scaleWidth - 1.0F)) / (scaleWidth - 1.0F));
            textureCoords[i + 1] =
                    -((((displayCoords[i + 1] - displayYOffset) * 2.0F) - (scaleHeight - 1.0F)) / (scaleHeight - 1.0F));
        }
        return textureCoords;
    }

    public static float[] transformDisplayCoordsToTextureCenterCrop
            (float[] displayCoords, DisplayDimensionsParams displayDimensions) {
        // Returns null rather than throwing when there are no dimensions.
        return (displayDimensions == null) ?
                null : transformDisplayCoordsToTextureCenterCrop(displayCoords,
                Math.round(displayDimensions.mXOffset),
                Math.round(displayDimensions.mYOffset),
                Math.round(displayDimensions.mNewSurfaceWidth),
                Math.round(displayDimensions.mNewSurfaceHeight));
    }

}
