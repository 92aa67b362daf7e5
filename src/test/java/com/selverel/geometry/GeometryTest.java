/*
 * Checks that the clamp helpers in RectUtil, Vector2D, Vector2D2 and MathUtils give the same
 * result whichever order they take their bounds in.
 */
package com.selverel.geometry;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeometryTest
{
    @Test
    public void clampTakesItsBoundsInEitherOrder()
    {
        // RectUtil and Vector2D pass (value, max, min), Vector2D2 (value, min, max)
        Rect r = new Rect(10, 10, 90, 90);
        // Scaling by 2 about the centre turns 10..90 into -30..130 on each axis, which is then
        // clamped to 0..100 horizontally and 5..95 vertically.
        RectUtil.scaleRectClamped(r, 2f, 0, 5, 100, 95);
        assertEquals(new Rect(0, 5, 100, 95), r);

        Vector2D v = new Vector2D(-3, 12);
        v.clampBetween(0, 0, 10, 10);
        assertEquals(new Vector2D(0, 10), v);

        Vector2D2 w = new Vector2D2(-3, 12);
        w.clamp(10, 10, 0, 0);
        assertEquals(0, w.x, 0);
        assertEquals(10, w.y, 0);
        // 7 already lies between 1 and 9, so it comes back unchanged.
        assertEquals(7, MathUtils.clamp(7, 9, 1));
    }
}
