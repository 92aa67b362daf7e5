/*
 * Feeds GPUImageLashes a flat contour and one eye's tracking points, then checks the strip it
 * reports to the next filter as the region to redraw, in GPU coordinates. resetGrid must send an
 * all-zero region.
 */
package com.selverel.MFELiveMakeup.Filters;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

@RunWith(RobolectricTestRunner.class)
public class GPUImageLashesTest
{
    /**
     * Filled by the next filter's override, which records the region in place of drawing.
     */
    private float[] region;

    @Test
    public void topLashesReachUpFromTheLidAndBoundTheNextRedraw()
    {
        GPUImageLashes lashes = new GPUImageLashes(true, true);
        lashes.setNextFilter(new GPUImageFilter() {
            @Override
            public void setGPUImageFilterRedrawRegion(float[] vertices)
            {
                region = vertices;
            }
        });
        // The contour is flat at row 50 across all 101 columns of a 101x60 image, so 50 rows of
        // the mask lie above it.
        int[] contour = new int[101];
        Arrays.fill(contour, 50);
        lashes.initWithImage(Bitmap.createBitmap(101, 60, Bitmap.Config.ARGB_8888), contour, 0, 100);

        // Left eye (floats 4..11): corners at x 40 and 60 on y 50, top of the lid at y 45.
        float[] points = new float[130];
        float[] eye = {40, 50, 50, 45, 60, 50, 50, 55};
        System.arraycopy(eye, 0, points, 4, 8);
        lashes.updateWithTrackingData(points, 101, 101, 0, 0);

        // Corner to corner is 20 pixels over 100 mask columns, so the 50 rows above the contour
        // reach 10 pixels up from the lid, whose top is at y 45: the strip spans y 50 to 35. In
        // GPU coordinates over 101 pixels, x 40..60 is -0.2..0.2 and y 50..35 is 0..0.3, handed on
        // with y negated.
        assertArrayEquals(new float[]{-0.2f, 0f, 0.2f, 0f, -0.2f, -0.3f, 0.2f, -0.3f}, region, 1e-3f);

        lashes.resetGrid();
        // Zeros are exact, so the tolerance is 0.
        assertArrayEquals(new float[8], region, 0f);
    }
}
