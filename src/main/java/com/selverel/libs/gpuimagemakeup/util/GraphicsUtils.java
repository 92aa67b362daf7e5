/*
 * Static helpers for the makeup code: rotating and mirroring bitmaps, a lazily loaded typeface
 * kept in a static field, in-place arithmetic on RectF bounds, int and array conversions, and a
 * length-prefixed string format for DataOutputStream and DataInputStream. The typeface cache is
 * the only shared state. Every other method works only on its arguments, and the rect methods
 * change the RectF they are given instead of returning a new one. Strings written by writeString
 * are meant to be read back by readString from the same stream layout.
 */
package com.selverel.libs.gpuimagemakeup.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.selverel.geometry.FloatRect;
import com.selverel.utils.AppKeys;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GraphicsUtils
{
    static String TAG = GraphicsUtils.class.getSimpleName();
    private static Typeface cachedTypeface = null;

    /**
     * Rotates about the origin, and createBitmap sizes the result to the rotated bounds, so a 90
     * degree turn of a 200x100 bitmap gives a 100x200 bitmap.
     */
    public static Bitmap rotateBitmap(Bitmap bmp, float rot_angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(rot_angle);

        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }

    public static Bitmap flipBitmapHorizontally(Bitmap bmp)
    {
        Matrix matrix = new Matrix();

        // Scaling x by -1 mirrors pixels into negative x, and translating by the width moves them
        // back into 0..width.
        matrix.setScale(-1, 1);
        matrix.postTranslate(bmp.getWidth(), 0);
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }

    public static Typeface loadTypeface()
    {
        // Only the first call reads the font asset; later calls return the cached object.
        if  (cachedTypeface == null)
        {
            Typeface t = Typeface.createFromAsset( AppKeys.getAssetManager(), "Fonts/raleway_regular.ttf");

            // make sure we always set cachedTypeface to something, we don't want to run this logic again
            // if the FS fails us
            cachedTypeface = (t == null) ? Typeface.DEFAULT : t;
        }
        
        return cachedTypeface;
    }

    /**
     * Returns the index of the first element equal to key, or -1. Null entries are skipped because
     * equals is called on key, so key itself must not be null.
     */
    public static int indexOfString(String[] list, String key)
    {
        int i = 0;

        for (String s : list)
        {
            if  (key.equals(s))
                return i;
            i++;
        }

        return -1;
    }

    /**
     * Maps x by its fraction between a1 and b1 onto the span from a2 to b2, and the cast truncates
     * toward zero. For example, x=5, a1=0, b1=10, a2=100 and b2=200 give a ratio of 0.5 and a
     * result of 150.
     */
    public static int mapRange(int x, int a1, int a2, int b1, int b2)
    {
        int diff = x - a1;
        double ratio = (double) diff / (b1 - a1);
        return (int)(a2 + ratio * (b2 - a2));
    }

    /**
     * Copies input[offset] through input[offset+length-1]; that range must lie inside input or the
     * loop throws.
     */
    public static float[] toFloatArray(int[] input, int offset, int length)
    {
        float[] result = new float[length];
        int i = 0;

        for (int k = offset; k < offset + length; k++)
            result[i++] = (float) input[k];

        return result;
    }

    public static RectF toRectF(FloatRect rect)
    {
        return new RectF(rect.left, rect.top, rect.getRight(), rect.getBottom());
    }

    public static String getString2(int id)
    {
        return AppKeys.getContext().getResources().getString(id);
    }

    public static void scaleRect(RectF rect, float scale)
    {
        scaleRectXY(rect, scale, scale);
    }

    /**
     * Grows or shrinks the rect about its centre, with each side moving by half the added size.
     * Width 100 with sx 1.2 moves left and right out by 10 each, giving width 120; factors below 1
     * shrink it.
     */
    public static void scaleRectXY(RectF rect, float sx, float sy)
    {
        float wd2 = (((sx - 1) * rect.width()) / 2);
        float hd2 = (((sy - 1) * rect.height()) / 2);

        rect.left -= wd2;
        rect.top -= hd2;
        rect.right += wd2;
        rect.bottom += hd2;
    }

    /**
     * Unlike scaleRectXY, each side moves by the full (factor - 1) times the size on its axis.
     * Left 1.1 on width 100 moves the left edge out by 10, and a factor of 1 leaves that side
     * fixed.
     */
    public static void expandRect(RectF rect, float left, float top, float right, float bottom)
    {
        float w1 = ((left - 1) * rect.width());
        float h1 = ((top - 1) * rect.height());
        float w2 = ((right - 1) * rect.width());
        float h2 = ((bottom - 1) * rect.height());

        rect.left -= w1;
        rect.top -= h1;
        rect.right += w2;
        rect.bottom += h2;
    }

    /**
     * All four bounds are read before any is written, so result may be a or b itself.
     */
    public static void unionRect(RectF a, RectF b, RectF result)
    {
        float left = Math.min(a.left, b.left);
        float top = Math.min(a.top, b.top);
        float right = Math.max(a.right, b.right);
        float bottom = Math.max(a.bottom, b.bottom);

        result.left = left;
        result.top = top;
        result.right = right;
        result.bottom = bottom;
    }

    public static void clearRect(Rect r)
    {
        r.left = r.right = r.top = r.bottom = 0;
    }

    public static void clearRectF(RectF r)
    {
        r.left = r.right = r.top = r.bottom = 0;
    }

    /**
     * For example, multiple 8 and num 20 give remainder 4 and a result of 24, while an exact
     * multiple comes back unchanged. multiple must not be zero, or % throws ArithmeticException.
     */
    public static int roundUpToMultiple(int multiple, int num)
    {
        int remainder = num % multiple;
        if (remainder != 0)
        {
            num = num - remainder + multiple;
        }
        return num;
    }

    /**
     * Writes an int char count followed by two bytes per char from writeChars. Null and empty
     * strings both write 0, and a null stream writes nothing.
     */
    public static void writeString(DataOutputStream dos, String string) throws IOException
    {
        if  (dos != null)
        {
            if  (TextUtils.isEmpty(string))
            {
                dos.writeInt(0);
            }
            else
            {
                dos.writeInt(string.length());
                dos.writeChars(string);
            }
        }
    }

    /**
     * Reads the layout written by writeString. A count of 0 or less gives null, so an empty string
     * comes back as null, and a null stream also gives null.
     */
    public static String readString(DataInputStream dis) throws IOException
    {
        String result = null;

        if  (dis != null)
        {
            int length = dis.readInt();

            if  (length > 0)
            {
                StringBuilder sb = new StringBuilder(length);

                for (int i = 0; i < length; i++)
                {
                    sb.append(dis.readChar());
                }

                result = sb.toString();
            }
        }

        return result;
    }

    /**
     * points holds interleaved x,y pairs, so its length is expected to be even; x values set left
     * and right, and y values set top and bottom.
     */
    public static RectF boundsOfPoints(float[] points)
    {
        float left = 10000;
        float right = 0;
        float top = 100000;
        float bottom = 0;

        for (int i = 0; i < points.length; i+=2)
        {
            // X
            if  (points[i] < left)
                left = points[i];

            if  (points[i] > right)
                right = points[i];

            // Y
            if  (points[i + 1] > bottom)
                bottom = points[i+1];

            if  (points[i + 1] < top)
                top = points[i + 1];
        }

        return new RectF(left, top, right, bottom);
    }

    /**
     * An empty array returns true.
     */
    public static boolean isAllZero(float[] array) {
        for (int i=0; i<array.length; i++) {
            if (array[i] != 0)
                return false;
        }
        return true;
    }


}
