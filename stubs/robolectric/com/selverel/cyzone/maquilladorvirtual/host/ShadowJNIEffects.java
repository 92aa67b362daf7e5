/*
 * Computes the vendor routines in Java: a homography from eight linear equations solved by
 * elimination, green point overlays drawn on a cleared bitmap, and crop colour averages optionally
 * weighted by a mask's alpha.
 */
package com.selverel.cyzone.maquilladorvirtual.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import com.selverel.MFELiveMakeup.Utils.nativelink.JNIEffects;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native image routines behind MFELiveMakeup's JNIEffects (a vendor library that
 * can't be had): the perspective transform and the colour averages computed in Java.
 */
@Implements(JNIEffects.class)
public class ShadowJNIEffects {

    /**
     * Solves the homography that takes the 4 corners of fromQuad onto those of toQuad and maps
     * each point of in through it; a degenerate quad leaves the points as they are.
     */
    @Implementation
    protected static void jniPerspectiveTransform(float[] fromQuad, float[] toQuad, float[] in, float[] out, int n) {
        double[][] a = new double[8][9];
        for (int i = 0; i < 4; i++) {
            double x = fromQuad[i * 2], y = fromQuad[i * 2 + 1], u = toQuad[i * 2], v = toQuad[i * 2 + 1];
            a[i * 2] = new double[]{x, y, 1, 0, 0, 0, -x * u, -y * u, u};
            a[i * 2 + 1] = new double[]{0, 0, 0, x, y, 1, -x * v, -y * v, v};
        }
        double[] h = solve(a);
        for (int i = 0; i + 1 < n; i += 2) {
            if (h == null) {
                out[i] = in[i];
                out[i + 1] = in[i + 1];
                continue;
            }
            double w = h[6] * in[i] + h[7] * in[i + 1] + 1;
            out[i] = (float) ((h[0] * in[i] + h[1] * in[i + 1] + h[2]) / w);
            out[i + 1] = (float) ((h[3] * in[i] + h[4] * in[i + 1] + h[5]) / w);
        }
    }

    /**
     * Gaussian elimination with partial pivoting of an 8 x 9 augmented matrix; null when singular.
     */
    private static double[] solve(double[][] a) {
        int size = a.length;
        for (int col = 0; col < size; col++) {
            int pivot = col;
            for (int row = col + 1; row < size; row++) {
                if (Math.abs(a[row][col]) > Math.abs(a[pivot][col])) {
                    pivot = row;
                }
            }
            if (Math.abs(a[pivot][col]) < 1e-12) {
                return null;
            }
            double[] swap = a[col];
            a[col] = a[pivot];
            a[pivot] = swap;
            for (int row = 0; row < size; row++) {
                if (row != col) {
                    double factor = a[row][col] / a[col][col];
                    for (int k = col; k <= size; k++) {
                        a[row][k] -= factor * a[col][k];
                    }
                }
            }
        }
        double[] result = new double[size];
        for (int i = 0; i < size; i++) {
            result[i] = a[i][size] / a[i][i];
        }
        return result;
    }

    @Implementation
    protected static void jniOverlayPoints(Bitmap bitmap, float[] points, int xOffset, int yOffset) {
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Paint paint = new Paint();
        paint.setColor(Color.GREEN);
        for (int i = 0; i + 1 < points.length; i += 2) {
            canvas.drawCircle(points[i] - xOffset, points[i + 1] - yOffset, 2f, paint);
        }
    }

    @Implementation
    protected static void jniGetCropRGBAverage(Bitmap source, int[] cropVec, int[] result) {
        average(source, null, cropVec, result);
    }

    @Implementation
    protected static void jniGetRGBAverageWithMask(Bitmap source, Bitmap mask, int[] cropVec, int[] result) {
        average(source, mask, cropVec, result);
    }

    /**
     * Averages R, G, B over the crop (clipped to the bitmap), each pixel weighted by the mask's
     * alpha when there is a mask; result[3], when present, gets the average weight.
     */
    private static void average(Bitmap source, Bitmap mask, int[] crop, int[] result) {
        int left = Math.max(0, crop[0]);
        int top = Math.max(0, crop[1]);
        int right = Math.min(source.getWidth(), crop[2]);
        int bottom = Math.min(source.getHeight(), crop[3]);
        double r = 0, g = 0, b = 0, weight = 0;
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int pixel = source.getPixel(x, y);
                double w = mask == null ? 1 : Color.alpha(mask.getPixel(x, y)) / 255.0;
                r += Color.red(pixel) * w;
                g += Color.green(pixel) * w;
                b += Color.blue(pixel) * w;
                weight += w;
                count++;
            }
        }
        if (weight > 0) {
            result[0] = (int) Math.round(r / weight);
            result[1] = (int) Math.round(g / weight);
            result[2] = (int) Math.round(b / weight);
        }
        if (result.length > 3 && count > 0) {
            result[3] = (int) Math.round(255 * weight / count);
        }
    }
}
