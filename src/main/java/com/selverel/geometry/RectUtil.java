/*
 * Grows or shrinks Android Rect and RectF bounds in place and converts them to arrays or to each
 * other. Each unclamped method forwards to its clamped form with the widest bounds of its type,
 * and uniform scaling forwards to the per-axis form. As a result, all resizing ends in
 * scaleRectXYClamped, padRectClamped, scaleRectFXYClamped or padRectFClamped. Those methods
 * compute offsets from the current width and height, move the edges, and then pass each edge to
 * MathUtils.clamp with the upper bound before the lower.
 */
package com.selverel.geometry;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Many methods pertaining manipulation of Rects and RectFs. */
public class RectUtil {
    public static void scaleRect(Rect r, float scale) {
        // Integer extremes are passed as bounds, so no int edge can fall outside the given range.
        scaleRectClamped(r, scale, 
                         Integer.MIN_VALUE, Integer.MIN_VALUE, 
                         Integer.MAX_VALUE, Integer.MAX_VALUE);
    }
    
    public static void scaleRectClamped(Rect r, float scale,
                                        int minX, int minY, 
                                        int maxX, int maxY) {
        scaleRectXYClamped(r, scale, scale, minX, minY, maxX, maxY);
    }
    
    public static void scaleRectXY(Rect r, float scaleX, float scaleY) {
        scaleRectXYClamped(r, scaleX, scaleY, 
                           Integer.MIN_VALUE, Integer.MIN_VALUE, 
                           Integer.MAX_VALUE, Integer.MAX_VALUE);
    }
    
    public static void scaleRectXYClamped(Rect r, float scaleX, float scaleY,
                                          int minX, int minY,
                                          int maxX, int maxY) {
        // Half of the growth goes to each side, keeping the center in place. For example, width
        // 100 at scale 1.5 gives xp 25, so left moves out by 25 and right moves out by 25. A scale
        // below 1 gives a negative xp, which shrinks the rect.
        float xp = (scaleX - 1) * r.width() / 2;
        float yp = (scaleY - 1) * r.height() / 2;
        // The int cast truncates toward zero, so -10.6 becomes -10 and 10.6 becomes 10, and odd
        // offsets can leave the rect off-center by one unit.
        r.left = (int) (r.left - xp);
        r.top = (int) (r.top - yp);
        r.right = (int) (r.right + xp);
        r.bottom = (int) (r.bottom + yp);
        // Clamping runs after the growth, so a rect cut by the bounds no longer keeps its center.
        r.left = MathUtils.clamp(r.left, maxX, minX);
        r.top = MathUtils.clamp(r.top, maxY, minY);
        r.right = MathUtils.clamp(r.right, maxX, minX);
        r.bottom = MathUtils.clamp(r.bottom, maxY, minY);
    }
    
    /**
     * Expand each side of the rectangle according to a scale multiplied by the 
     * length of the rectangle's corresponding side. Use scales of 1 for no 
     * expansion. */
    public static void padRect(Rect r,
                               float left, float top, float right, float bottom) {
        padRectClamped(r, left, top, right, bottom, 
                       Integer.MIN_VALUE, Integer.MIN_VALUE, 
                       Integer.MAX_VALUE, Integer.MAX_VALUE);
    }
    
    public static void padRectClamped(Rect r,
                                      float leftPad, float topPad, 
                                      float rightPad, float bottomPad,
                                      int minX, int minY,
                                      int maxX, int maxY) {
        // Unlike scaling, each pad applies the full side length times (pad - 1) to one side only.
        // For example, width 100 with leftPad 1.2 moves left out by 20, while a pad of 1 leaves
        // that side unchanged.
        float xpL = (leftPad - 1) * r.width();
        float ypT = (topPad - 1) * r.height();
        float xpR = (rightPad - 1) * r.width();
        float ypB = (bottomPad - 1) * r.height();
        // All four offsets come from the width and height before any edge moves, so the order of
        // these assignments does not change the result.
        r.left = (int) (r.left - xpL);
        r.top = (int) (r.top - ypT);
        r.right = (int) (r.right + xpR);
        r.bottom = (int) (r.bottom + ypB);
        r.left = MathUtils.clamp(r.left, maxX, minX);
        r.top = MathUtils.clamp(r.top, maxY, minY);
        r.right = MathUtils.clamp(r.right, maxX, minX);
        r.bottom = MathUtils.clamp(r.bottom, maxY, minY);
    }
    
    public static void scaleRectF(RectF r, float scale) {
        // -Float.MAX_VALUE is the most negative finite float, whereas Float.MIN_VALUE is the
        // smallest positive one and would not work as a lower bound.
        scaleRectFClamped(r, scale, 
                          -Float.MAX_VALUE, -Float.MAX_VALUE,
                          Float.MAX_VALUE, Float.MAX_VALUE);
    }
    
    public static void scaleRectFClamped(RectF r, float scale,
                                         float minX, float minY, 
                                         float maxX, float maxY) {
        scaleRectFXYClamped(r, scale, scale, minX, minY, maxX, maxY);
    }
    
    public static void scaleRectFXY(RectF r, float scaleX, float scaleY) {
        scaleRectFXYClamped(r, scaleX, scaleY, 
                            -Float.MAX_VALUE, -Float.MAX_VALUE,
                            Float.MAX_VALUE, Float.MAX_VALUE);
    }
    
    public static void scaleRectFXYClamped(RectF r, float scaleX, float scaleY,
                                           float minX, float minY, 
                                           float maxX, float maxY) {
        // Same centered growth as the int version, but the edges stay in float, so nothing is
        // truncated before clamping.
        float xp = (scaleX - 1) * r.width() / 2;
        float yp = (scaleY - 1) * r.height() / 2;
        r.left -= xp;
        r.top -= yp;
        r.right += xp;
        r.bottom += yp;
        r.left = MathUtils.clamp(r.left, maxX, minX);
        r.top = MathUtils.clamp(r.top, maxY, minY);
        r.right = MathUtils.clamp(r.right, maxX, minX);
        r.bottom = MathUtils.clamp(r.bottom, maxY, minY);
    }
    
    public static void padRectF(RectF r, float leftPad, float topPad, float rightPad, float bottomPad) {
        padRectFClamped(r, leftPad, topPad, rightPad, bottomPad, 
                        -Float.MAX_VALUE, -Float.MAX_VALUE, 
                        Float.MAX_VALUE, Float.MAX_VALUE);
    }
    
    public static void padRectFClamped(RectF r,
                                       float leftPad, float topPad, 
                                       float rightPad, float bottomPad,
                                       float minX, float minY,
                                       float maxX, float maxY) {
        // As with the int version, the offsets are taken from the original size, so a pad of 0
        // pulls that side in by a full width or height.
        float xpL = (leftPad - 1) * r.width();
        float ypT = (topPad - 1) * r.height();
        float xpR = (rightPad - 1) * r.width();
        float ypB = (bottomPad - 1) * r.height();
        r.left -= xpL;
        r.top -= ypT;
        r.right += xpR;
        r.bottom += ypB;
        r.left = MathUtils.clamp(r.left, maxX, minX);
        r.top = MathUtils.clamp(r.top, maxY, minY);
        r.right = MathUtils.clamp(r.right, maxX, minX);
        r.bottom = MathUtils.clamp(r.bottom, maxY, minY);
    }
    
    public static void clearRect(Rect r) {
        r.left = r.top = r.right = r.bottom = 0;
    }
    
    public static void clearRectF(RectF r) {
        r.left = r.top = r.right = r.bottom = 0;
    }
    
    public static int[] toIntArray(Rect rect) {
        return new int[]{rect.left, rect.top, rect.right, rect.bottom};
    }
    
    /**
     * Each coordinate truncates toward zero, so -1.7 gives -1 and 2.9 gives 2.
     */
    public static int[] truncToIntArray(RectF rect) {
        return new int[]{(int) rect.left, (int) rect.top, 
                         (int) rect.right, (int) rect.bottom};
    }
    
    public static float[] toFloatArray(Rect rect) {
        return new float[]{rect.left, rect.top, rect.right, rect.bottom};
    }
    
    public static float[] toFloatArrayF(RectF rect) {
        return new float[]{rect.left, rect.top, rect.right, rect.bottom};
    }
    
    public static void toRectTruncated(RectF from, Rect to) {
        to.left = (int) from.left;
        to.top = (int) from.top;
        to.right = (int) from.right;
        to.bottom = (int) from.bottom;
    }
    
    public static void toRectRounded(RectF from, Rect to) {
        // Math.round on a float rounds halves upward, so 2.5 gives 3 and -2.5 gives -2, whereas
        // toRectTruncated would give 2 and -2.
        to.left = Math.round(from.left);
        to.top = Math.round(from.top);
        to.right = Math.round(from.right);
        to.bottom = Math.round(from.bottom);
    }
}
