/*
 * Public mutable left, top, width and height, with right, bottom and centre worked out on each
 * call rather than stored. setFromPoints replaces the box with the tightest one around an array of
 * Vector2D, expandToPoints widens the current box to cover more points, and copyToRectF hands the
 * result to an Android RectF as left, top, right, bottom.
 */
package com.selverel.geometry;

import android.graphics.RectF;

/**
 * A rectangle kept as its left/top corner and its size, most often the bounding box of a set of
 * points.
 */
public class FloatRect {
    public float left;
    public float top;
    public float width;
    public float height;

    public FloatRect() {
    }

    /**
     * The bounding box of the points.
     */
    public FloatRect(Vector2D[] points) {
        setFromPoints(points);
    }

    public float getRight() {
        return left + width;
    }

    public float getBottom() {
        return top + height;
    }

    public float getCenterX() {
        return left + width / 2;
    }

    public float getCenterY() {
        return top + height / 2;
    }

    /**
     * Sets this rectangle to the bounding box of the points.
     */
    public void setFromPoints(Vector2D[] points) {
        // Starting at plus and minus infinity lets the first point set all four edges; an empty
        // array leaves left and top infinite and width and height negative infinity.
        left = top = Float.POSITIVE_INFINITY;
        float right = Float.NEGATIVE_INFINITY;
        float bottom = Float.NEGATIVE_INFINITY;
        for (Vector2D p : points) {
            // For example, points (1, 5) and (4, 2) give left 1, top 2, right 4 and bottom 5, so
            // width and height are both 3.
            left = Math.min(left, p.x);
            top = Math.min(top, p.y);
            right = Math.max(right, p.x);
            bottom = Math.max(bottom, p.y);
        }
        width = right - left;
        height = bottom - top;
    }

    /**
     * Grows this rectangle just enough to hold the points as well.
     */
    public void expandToPoints(Vector2D[] points) {
        // The current edges are the starting bounds, so the box never shrinks; on a default-built
        // rectangle, which is all zeros, the origin is always included.
        float right = getRight();
        float bottom = getBottom();
        for (Vector2D p : points) {
            left = Math.min(left, p.x);
            top = Math.min(top, p.y);
            right = Math.max(right, p.x);
            bottom = Math.max(bottom, p.y);
        }
        width = right - left;
        height = bottom - top;
    }

    public void copyToRectF(RectF out) {
        out.set(left, top, getRight(), getBottom());
    }
}
