/*
 * Computes how a frame, treated as portrait, fits uniformly inside a surface. The shorter frame
 * side maps to surface width and the longer side to surface height. The static factory returns the
 * scaled size and centring offsets as an immutable value.
 */
package com.selverel.MFELiveMakeup.Utils;

public class DisplayDimensionsParams {
    public final float mDisplayWidth;
    public final float mDisplayHeight;
    public final float mNewSurfaceWidth;
    public final float mNewSurfaceHeight;
    public final float mXOffset;
    public final float mYOffset;

    public DisplayDimensionsParams(float displayWidth, float displayHeight,
                                   float newSurfaceWidth, float newSurfaceHeight,
                                   float xOffset, float yOffset) {
        mDisplayWidth = displayWidth;
        mDisplayHeight = displayHeight;
        mNewSurfaceWidth = newSurfaceWidth;
        mNewSurfaceHeight = newSurfaceHeight;
        mXOffset = xOffset;
        mYOffset = yOffset;
    }

    public static DisplayDimensionsParams getDisplayDims(int _surfaceWidth, int _surfaceHeight, int width, int height) {
        float surfaceHeight = _surfaceHeight;
        float surfaceWidth = _surfaceWidth;

        float max_side = Math.max(height, width);
        float min_side = Math.min(width, height);

        // Fit the buffer, taken in portrait orientation, inside the surface while keeping its aspect ratio
        float factor = Math.min(surfaceWidth / min_side, surfaceHeight / max_side);
        // Example: surface 1080x2340 and frame 1280x720 give min 720 and max 1280. The factor is
        // min(1.5, 1.83)=1.5, so the size is 1080x1920 with offsets 0 and 210.
        float new_surface_width = min_side * factor;
        float new_surface_height = max_side * factor;

        float sxoffset = (surfaceWidth - new_surface_width) / 2;
        float syoffset = (surfaceHeight - new_surface_height) / 2;

        // The display width and height are stored as the min and max sides, so they are in
        // portrait order whatever order the inputs came in.
        return new DisplayDimensionsParams(min_side, max_side, new_surface_width, new_surface_height, sxoffset, syoffset);
    }
}
