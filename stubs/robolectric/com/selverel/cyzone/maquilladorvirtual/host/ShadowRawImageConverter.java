package com.selverel.cyzone.maquilladorvirtual.host;

import android.graphics.Bitmap;

import com.selverel.libs.livefacetracking.utils.RawImageConverter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library selverel_livefacetracking behind RawImageConverter: the same
 * pixel work (NV21 to BGR, camera orientation, flips, transposes, scaling, channel order) in Java.
 */
@Implements(RawImageConverter.class)
public class ShadowRawImageConverter
{
    /** Source pixel index for destination pixel (x, y). */
    interface Source
    {
        int at(int x, int y);
    }

    static void map(int dstWidth, int dstHeight, byte[] src, byte[] dst, int channels, Source source)
    {
        for (int y = 0; y < dstHeight; y++)
        {
            for (int x = 0; x < dstWidth; x++)
            {
                System.arraycopy(src, source.at(x, y) * channels, dst, (y * dstWidth + x) * channels, channels);
            }
        }
    }

    /** Copies each pixel's channels in the order given; -1 puts an opaque alpha. */
    static void reorder(int pixels, byte[] src, int srcChannels, byte[] dst, int... order)
    {
        for (int i = 0; i < pixels; i++)
        {
            for (int c = 0; c < order.length; c++)
            {
                dst[i * order.length + c] = order[c] < 0 ? (byte) 0xFF : src[i * srcChannels + order[c]];
            }
        }
    }

    /**
     * Camera orientation: code 0..7 is CameraUtils.Rotation's; odd codes mirror first, then the
     * image turns (code / 2) * 90 degrees counter-clockwise (the display rotation the camera's
     * orientation asks for). A turned image swaps width and height.
     */
    static void orient(final int w, final int h, byte[] src, byte[] dst, int code, boolean transposed, int channels)
    {
        final boolean flip = code % 2 == 1;
        final int turns = code / 2;
        map(transposed ? h : w, transposed ? w : h, src, dst, channels, (x, y) -> {
            int x1 = turns == 0 ? x : turns == 1 ? w - 1 - y : turns == 2 ? w - 1 - x : y;
            int y1 = turns == 0 ? y : turns == 1 ? x : turns == 2 ? h - 1 - y : h - 1 - x;
            return y1 * w + (flip ? w - 1 - x1 : x1);
        });
    }

    static void nv21ToBgr(int w, int h, byte[] nv21, byte[] out, int channels)
    {
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                int c = (nv21[y * w + x] & 0xFF) - 16;
                int uv = w * h + (y / 2) * w + (x / 2) * 2;
                int v = (nv21[uv] & 0xFF) - 128;
                int u = (nv21[uv + 1] & 0xFF) - 128;
                int i = (y * w + x) * channels;
                out[i] = clamp((298 * c + 516 * u + 128) >> 8);
                out[i + 1] = clamp((298 * c - 100 * u - 208 * v + 128) >> 8);
                out[i + 2] = clamp((298 * c + 409 * v + 128) >> 8);
                if (channels == 4)
                {
                    out[i + 3] = (byte) 0xFF;
                }
            }
        }
    }

    static byte clamp(int value)
    {
        return (byte) Math.max(0, Math.min(255, value));
    }

    static void flip(int w, int h, byte[] data, int dir, int channels)
    {
        byte[] src = data.clone();
        map(w, h, src, data, channels, (x, y) -> (dir == 1 ? y : h - 1 - y) * w + (dir == 0 ? x : w - 1 - x));
    }

    static void scale(int ws, int hs, byte[] src, int wd, int hd, byte[] dst, int channels)
    {
        map(wd, hd, src, dst, channels, (x, y) -> (int) ((long) y * hs / hd) * ws + (int) ((long) x * ws / wd));
    }

    static void toBitmap(byte[] data, Bitmap bitmap, int channels)
    {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        for (int i = 0; i < pixels.length; i++)
        {
            int alpha = channels == 4 ? data[i * 4 + 3] & 0xFF : 0xFF;
            pixels[i] = alpha << 24 | (data[i * channels] & 0xFF) << 16 | (data[i * channels + 1] & 0xFF) << 8 | data[i * channels + 2] & 0xFF;
        }
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Implementation
    protected static void jniConvertNV21YUV4202BGR(int width, int height, byte[] nv21Data, byte[] bgrData)
    {
        nv21ToBgr(width, height, nv21Data, bgrData, 3);
    }

    @Implementation
    protected static void jniConvertNV21YUV4202BGRA(int width, int height, byte[] nv21Data, byte[] bgraData)
    {
        nv21ToBgr(width, height, nv21Data, bgraData, 4);
    }

    @Implementation
    protected static void jniAdjust8Bit3ChannelCameraOrientation(int inputWidth, int inputHeight, byte[] srcData, byte[] dstData, int inputRotation, boolean outputTransposed)
    {
        orient(inputWidth, inputHeight, srcData, dstData, inputRotation, outputTransposed, 3);
    }

    @Implementation
    protected static void jniTranspose8Bit3ChannelImage(int width, int height, byte[] src, byte[] dst)
    {
        map(height, width, src, dst, 3, (x, y) -> x * width + y);
    }

    @Implementation
    protected static void jniTranspose8Bit4ChannelImage(int width, int height, byte[] src, byte[] dst)
    {
        map(height, width, src, dst, 4, (x, y) -> x * width + y);
    }

    /** dir 0 flips the rows, 1 the columns, -1 both. */
    @Implementation
    protected static void jniFlip8Bit3ChannelImageInPlace(int width, int height, byte[] data, int dir)
    {
        flip(width, height, data, dir, 3);
    }

    @Implementation
    protected static void jniFlip8Bit4ChannelImageInPlace(int width, int height, byte[] data, int dir)
    {
        flip(width, height, data, dir, 4);
    }

    @Implementation
    protected static void jniScale8Bit3ChannelImage(int widthSrc, int heightSrc, byte[] src, int widthDst, int heightDst, byte[] dst)
    {
        scale(widthSrc, heightSrc, src, widthDst, heightDst, dst, 3);
    }

    @Implementation
    protected static void jniScale8Bit4ChannelImage(int widthSrc, int heightSrc, byte[] src, int widthDst, int heightDst, byte[] dst)
    {
        scale(widthSrc, heightSrc, src, widthDst, heightDst, dst, 4);
    }

    @Implementation
    protected static void jniConvertBGR2RGB(int width, int height, byte[] bgrData, byte[] rgbData)
    {
        reorder(width * height, bgrData, 3, rgbData, 2, 1, 0);
    }

    @Implementation
    protected static void jniConvertBGRA2RGB(int width, int height, byte[] bgraData, byte[] rgbData)
    {
        reorder(width * height, bgraData, 4, rgbData, 2, 1, 0);
    }

    @Implementation
    protected static void jniConvertRGB2BGRA(int width, int height, byte[] rgbData, byte[] bgraData)
    {
        reorder(width * height, rgbData, 3, bgraData, 2, 1, 0, -1);
    }

    /** For Bitmap.copyPixelsFromBuffer, whose ARGB_8888 bytes lie in memory as R, G, B, A. */
    @Implementation
    protected static void jniConvertRGB2ARGB(int width, int height, byte[] rgbData, byte[] argbData)
    {
        reorder(width * height, rgbData, 3, argbData, 0, 1, 2, -1);
    }

    @Implementation
    protected static void jniConvertRGBToARGB888Bitmap(byte[] rgbData, Bitmap argbBitmap)
    {
        toBitmap(rgbData, argbBitmap, 3);
    }

    @Implementation
    protected static void jniConvertRGBAToARGB888Bitmap(byte[] rgbaData, Bitmap argbBitmap)
    {
        toBitmap(rgbaData, argbBitmap, 4);
    }

    @Implementation
    protected static void jniConvertARGB8888BitmapToRGB(Bitmap argbBitmap, byte[] rgbData)
    {
        int[] pixels = new int[argbBitmap.getWidth() * argbBitmap.getHeight()];
        argbBitmap.getPixels(pixels, 0, argbBitmap.getWidth(), 0, 0, argbBitmap.getWidth(), argbBitmap.getHeight());
        for (int i = 0; i < pixels.length; i++)
        {
            rgbData[i * 3] = (byte) (pixels[i] >> 16);
            rgbData[i * 3 + 1] = (byte) (pixels[i] >> 8);
            rgbData[i * 3 + 2] = (byte) pixels[i];
        }
    }
}
