/*
 * Immutable rectangle inside the unit square: each coordinate is clamped to 0..1, and if an edge
 * pair ends up inverted the whole rectangle falls back to the full unit square.
 */
package com.selverel.libs.gpuimagemakeup.util;

public class UnitRect
{
    public static final float MIN_X = 0;
    public static final float MAX_X = 1;
    public static final float MIN_Y = 0;
    public static final float MAX_Y = 1;

    public final float left;
    public final float right;
    public final float top;
    public final float bottom;

    public UnitRect()
    {
        left =  MIN_X;
        right = MAX_X;
        top =   MIN_Y;
        bottom = MAX_Y;
    }

    public UnitRect(float left, float right, float top, float bottom)
    {
        // Clamping happens before the order test. Left 1.2 and right 0.5 become 1 and 0.5, which
        // is inverted, so the full 0..1 rect is used; equal edges are kept as a zero-width rect.
        float clampedLeft = Math.max(MIN_X, Math.min(MAX_X, left));
        float clampedRight = Math.max(MIN_X, Math.min(MAX_X, right));
        float clampedTop = Math.max(MIN_Y, Math.min(MAX_Y, top));
        float clampedBottom = Math.max(MIN_Y, Math.min(MAX_Y, bottom));

        // if right < left or bottom < top -> reset unit rectangle
        if  ((clampedRight < clampedLeft) || (clampedBottom < clampedTop))
        {
            this.left =  MIN_X;
            this.right = MAX_X;
            this.top =   MIN_Y;
            this.bottom = MAX_Y;
        }
        else
        {
            this.left = clampedLeft;
            this.right = clampedRight;
            this.top = clampedTop;
            this.bottom = clampedBottom;
        }
    }
}
