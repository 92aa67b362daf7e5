package com.selverel.makeup.base.util;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.selverel.geometry.FloatRect;
import com.selverel.utils.AppKeys;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Static helpers for folder listing, rect arithmetic, font metrics and simple numeric mapping.
 */
public class GraphicsUtils {
    private static String TAG = "GeneralUtility";

    /**
     * Returns null, and logs an error, when the folder is missing or empty. An IOException from
     * the lister is rethrown unchecked, without the original cause.
     */
    public static String[] listFolder(String dir) {
        FolderLister lister = new FolderLister(dir);
        String[] names = null;
        try {
            names = lister.listFiles();
        } catch (IOException e) {
            throw new RuntimeException("Could not load files from folder: " + dir);
        }
        if (names == null)
            Log.e(TAG, "could not load " + dir);
        return names;
    }

    /**
     * Matching is on the text after the last dot, lowercased in the US locale, so the extensions
     * passed in must be lowercase and have no dot. A name with no dot is compared as a whole.
     */
    public static String[] listFolderWithExtensions(String dir, String[] extensions) {
        String[] names = listFolder(dir);
        if (names == null)
            return null;

        ArrayList<String> filteredNames = new ArrayList<String>();

        for (String fname : names) {
            // lastIndexOf gives -1 when there is no dot, so the +1 starts the substring at 0 and
            // keeps the whole name.
            String ext = fname.substring(fname.lastIndexOf(".") + 1).toLowerCase(Locale.US);

            for (String validExt : extensions) {
                if (ext.equals(validExt)) {
                    filteredNames.add(fname);
                    break;
                }
            }
        }

        // Returns an empty array, not null, when files exist but none match.
        final String filteredArray[] = new String[filteredNames.size()];
        filteredNames.toArray(filteredArray);

        return filteredArray;
    }

    public static String[] listFullPaths(String dir) {
        String[] names = listFolder(dir);

        if (names == null)
            return null;

        final int len = names.length;

        // Each plain name is replaced with its joined path
        for (int i = 0; i < len; ++i) {
            names[i] = dir + "/" + names[i];
        }

        return names;
    }

    public static String[] listFullPathsWithExtensions(String dir, String[] extensions) {
        String[] names = listFolderWithExtensions(dir, extensions);

        if (names == null)
            return null;

        final int len = names.length;
        // Each plain name is replaced with its joined path
        for (int i = 0; i < len; ++i) {
            names[i] = dir + "/" + names[i];
        }

        return names;
    }

    /** Returns -1 if not found */
    public static int indexOf(String[] haystack, String needle) {
        int i = 0;
        for (String hay : haystack) {
            if (needle.equals(hay)) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    /** Maps a value from its current range to a new range */
    public static int mapRange(int value, int min0, int min1, int max0, int max1) {
        double t = (value - min0) / (double) (max0 - min0);
        return (int) (min1 + t * (max1 - min1));
    }

    /**
     * Ascent is negative in font metrics, so it is negated to add it to descent. The sum is
     * truncated to int.
     */
    public static int getFontHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return (int) (-fm.ascent + fm.descent);
    }

    public static int getFontAscent(Paint paint) {
        return (int) (-paint.getFontMetrics().ascent);
    }

    /** Like Arrays.copyOfRange(src, srcOff, srcOff + length), but returns a float array instead */
    public static float[] toFloatArray(int[] src, int srcOff, int length) {
        float dst[] = new float[length];
        for (int i = 0; i < length; ++i) {
            dst[i] = src[i + srcOff];
        }
        return dst;
    }

    public static RectF toRectF(FloatRect fr) {
        return new RectF(fr.left, fr.top, fr.getRight(), fr.getBottom());
    }

    public static String getString(int resid) {
        return AppKeys.getContext().getResources().getString(resid);
    }

    /** 
     * Get an aspect ratio where a 1:1 bitmap has AR 1 and a 2:1 bitmap has AR 2 
     */
    public static double getAspectRatio(Bitmap bitmap) {
        return bitmap.getWidth() / (double) bitmap.getHeight();
    }

    /**
     * Change the coordinates of a RectF to scale or inflate the rect.
     * Leaves the center point of the rect intact.
     */
    public static void scaleRect(RectF rect, float scale) {
        float dx = rect.width() * (scale - 1) / 2;
        float dy = rect.height() * (scale - 1) / 2;

        rect.left -= dx;
        rect.top -= dy;
        rect.right += dx;
        rect.bottom += dy;
    }

    /**
     * Given two RectFs a and b, writes into out_rect a bounding box that encompasses both a and b. 
     */
    public static void unionRect(RectF rectA, RectF rectB, RectF out_rect) {
        float left, top, right, bottom;

        left = Math.min(rectA.left, rectB.left);
        top = Math.min(rectA.top, rectB.top);
        right = Math.max(rectA.right, rectB.right);
        bottom = Math.max(rectA.bottom, rectB.bottom);

        out_rect.left = left;
        out_rect.top = top;
        out_rect.right = right;
        out_rect.bottom = bottom;
    }

    /** Sets the rect such that it has no width and no height */
    public static void clearRect(Rect rect) {
        rect.left = 0;
        rect.top = 0;
        rect.right = 0;
        rect.bottom = 0;
    }

    /** Sets the rect such that it has no width and no height */
    public static void clearRectF(RectF rect) {
        rect.left = 0;
        rect.top = 0;
        rect.right = 0;
        rect.bottom = 0;
    }

    /** 
     * @return the next multiple of align that is >= value 
     */
    public static int roundUpToMultiple(int align, int value) {
        int error = value % align;

        if (error != 0)
            return value - error + align;
        else
            return value;
    }
}
