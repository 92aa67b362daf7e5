/*
 * Wraps native routines for raw 8-bit images: channel reordering among RGB, BGR, BGRA and ARGB,
 * NV21 camera decoding, transposition, flipping, scaling and camera orientation. Converters that
 * return a new array check the input length against width*height*channels and return null on a
 * mismatch. The Into variants write into the caller's arrays and do nothing on a mismatch. The
 * camera, transpose, flip and scale wrappers check nothing and rely on the caller's sizes. The
 * static initializer loads the native library and registers the methods before any native call can
 * run.
 */
package com.selverel.libs.livefacetracking.utils;

import android.graphics.Bitmap;

import com.selverel.libs.livefacetracking.results.Frame;
import com.selverel.libs.livefacetracking.results.Frame.FrameFormat;

public class RawImageConverter {

    /**
     * Called once from the static block, after loadLibrary, so the native bindings exist before
     * their first use.
     */
    private static native void registerNatives();


    /**
     * A 2x2 image needs exactly 12 input bytes and gets a 16-byte result. Null or any other length
     * returns null.
     */
    public static byte[] convertRgbToArgb(int width, int height, byte[] rgbData) {

        byte[] argbData = null;
        if (rgbData != null && rgbData.length == width*height*3) {

            final int ARGB_CHANNELS = 4;
            argbData = new byte[width * height * ARGB_CHANNELS];

            jniConvertRGB2ARGB(width, height, rgbData, argbData);
        }
        return argbData;
    }


    /**
     * Uses the same length rule as convertRgbToArgb and writes 4-byte BGRA pixels into a new
     * array.
     */
    public static byte[] convertRgbToBgra(int width, int height, byte[] rgbData) {

        byte[] bgraData = null;
        if (rgbData != null && rgbData.length == width*height*3) {

            final int BGRA_CHANNELS = 4;
            bgraData = new byte[width * height * BGRA_CHANNELS];

            RawImageConverter.jniConvertRGB2BGRA(width, height, rgbData, bgraData);
        }
        return bgraData;
    }


    /**
     * Reuses a BGRA array owned by the caller. Both arrays must have exactly the sizes for width
     * and height, or bgraData is left untouched.
     */
    public static void convertRgbToBgraInto(int width, int height, byte[] rgbData, byte[] bgraData) {

        if (rgbData != null && bgraData != null
                && rgbData.length == width*height*3
                && bgraData.length == width*height*4) {

            RawImageConverter.jniConvertRGB2BGRA(width, height, rgbData, bgraData);
        }
    }


    /**
     * Input and output both use 3 bytes per pixel. Null or a wrong length returns null.
     */
    public static byte[] convertBgrToRgb(int width, int height, byte[] bgrData) {

        byte[] rgbData = null;
        if (bgrData != null && bgrData.length == width*height*3) {

            final int RGB_CHANNELS = 3;
            rgbData = new byte[width * height * RGB_CHANNELS];

            jniConvertBGR2RGB(width, height, bgrData, rgbData);
        }
        return rgbData;
    }


    /**
     * Writes into the caller's RGB array only when both arrays hold exactly width*height*3 bytes.
     */
    public static void convertBgrToRgbInto(int width, int height, byte[] bgrData, byte[] rgbData) {

        if (bgrData != null && rgbData != null
                && bgrData.length == width*height*3
                && rgbData.length == width*height*3) {

            jniConvertBGR2RGB(width, height, bgrData, rgbData);
        }
    }


    /**
     * Takes 4 bytes in and gives 3 out per pixel, so a 2x2 image goes from 16 bytes to 12. The
     * alpha bytes have no place in the result.
     */
    public static byte[] convertBgraToRgb(int width, int height, byte[] bgraData) {

        byte[] rgbData = null;
        if (bgraData != null && bgraData.length == width*height*4) {

            final int RGB_CHANNELS = 3;
            rgbData = new byte[width * height * RGB_CHANNELS];

            jniConvertBGRA2RGB(width, height, bgraData, rgbData);
        }
        return rgbData;
    }


    public static void convertBgraToRgbInto(int width, int height, byte[] bgraData, byte[] rgbData) {

        if (bgraData != null && rgbData != null
                && bgraData.length == width*height*4
                && rgbData.length == width*height*3) {

            jniConvertBGRA2RGB(width, height, bgraData, rgbData);
        }
    }


    /**
     * Decodes the NV21 data to BGR, then rotates or transposes it into a new frame according to
     * the frame's orientation. The frame and its orientation must be non-null. The result keeps
     * the input's format tag even though its data is BGR, which is why frameToBitmap routes it
     * into its BGR case.
     */
    public static Frame orientCameraFrame(Frame cameraFrame) {

        int cameraFrameWidth = cameraFrame.width;
        int cameraFrameHeight = cameraFrame.height;
        byte[] nv21Data = cameraFrame.data;
        FrameFormat cameraFormat = cameraFrame.format;

        byte[] bgrData = RawImageConverter.nv21ToBgr(cameraFrameWidth, cameraFrameHeight, nv21Data);

        // The byte count is the same for any orientation, because a transpose swaps width and
        // height without changing their product.
        byte[] orientedBgrData = new byte[cameraFrameWidth*cameraFrameHeight*3];

        RawImageConverter.jniAdjust8Bit3ChannelCameraOrientation(
                cameraFrameWidth, cameraFrameHeight, bgrData, orientedBgrData,
                cameraFrame.orientation.getRotation(), cameraFrame.orientation.isTransposed());

        // Adjust width and height for rotation
        int orientedFrameWidth = cameraFrame.orientation.isTransposed() ? cameraFrameHeight : cameraFrameWidth;
        // For example, a transposed 640x480 frame comes out as 480x640.
        int orientedFrameHeight = cameraFrame.orientation.isTransposed() ? cameraFrameWidth : cameraFrameHeight;

        Frame orientedCameraFrame = new Frame(orientedFrameWidth, orientedFrameHeight, orientedBgrData, cameraFormat);

        return orientedCameraFrame;
    }


    // Converts the NV21 frame into backBuffer, then writes the oriented BGR result into dstOrientedCameraFrame
    public static void orientCameraFrameInto(Frame cameraFrame, Frame dstOrientedCameraFrame, byte[] backBuffer) {

        // A null destination stops the call before anything is read from cameraFrame.
        if (dstOrientedCameraFrame == null) {
            return;
        }

        int cameraFrameWidth = cameraFrame.width;
        int cameraFrameHeight = cameraFrame.height;
        byte[] nv21Data = cameraFrame.data;
        FrameFormat cameraFormat = cameraFrame.format;

        // Reallocates only when the destination array is missing or the wrong size, so repeated
        // calls with the same dimensions reuse one array.
        if (dstOrientedCameraFrame.data == null
                || dstOrientedCameraFrame.data.length != cameraFrameWidth*cameraFrameHeight*3) {

            dstOrientedCameraFrame.data = new byte[cameraFrameWidth*cameraFrameHeight*3];
        }

        // backBuffer receives the intermediate BGR image and must hold width*height*3 bytes. Its
        // size is not checked here.
        RawImageConverter.nv21ToBgrInto(cameraFrameWidth, cameraFrameHeight, nv21Data, backBuffer);

        RawImageConverter.jniAdjust8Bit3ChannelCameraOrientation(
                cameraFrameWidth, cameraFrameHeight, backBuffer, dstOrientedCameraFrame.data,
                cameraFrame.orientation.getRotation(), cameraFrame.orientation.isTransposed());

        // Adjust width and height for rotation
        dstOrientedCameraFrame.width = cameraFrame.orientation.isTransposed() ? cameraFrameHeight : cameraFrameWidth;
        // The caller's frame is updated in place, with the dimensions set after the data.
        dstOrientedCameraFrame.height = cameraFrame.orientation.isTransposed() ? cameraFrameWidth : cameraFrameHeight;

    }


    /**
     * Decodes NV21 to BGRA, transposes it so width and height swap, then flips both axes in place.
     * It returns a new frame that keeps the input's format tag.
     */
    public static Frame rotateCameraFrame(Frame cameraFrame) {

        int cameraFrameWidth = cameraFrame.width;
        int cameraFrameHeight = cameraFrame.height;
        byte[] nv21Data = cameraFrame.data;
        FrameFormat cameraFormat = cameraFrame.format;

        byte[] bgraFrameData = RawImageConverter.nv21ToBgra(cameraFrameWidth, cameraFrameHeight, nv21Data);
        // The transposed image swaps width and height
        int transposedWidth = cameraFrameHeight;
        int transposedHeight = cameraFrameWidth;

        // Allocate image data sized for a transposed image
        byte[] transposedBgraData = new byte[transposedWidth*transposedHeight*4];

        // The transposed array has the same byte count as the source, so allocating it with the
        // swapped sizes gives a buffer of the right length.
        RawImageConverter.jniTranspose8Bit4ChannelImage(cameraFrameWidth, cameraFrameHeight, bgraFrameData, transposedBgraData);

        // Flip horizontally and vertically
        RawImageConverter.jniFlip8Bit4ChannelImageInPlace(cameraFrameWidth, cameraFrameHeight,
                transposedBgraData, RawImageConverter.FlipMode.VERTICAL_AND_HORIZONTAL_FLIP.flipCode);

        Frame rotatedCameraFrame = new Frame(transposedWidth, transposedHeight, transposedBgraData, cameraFormat);

        return rotatedCameraFrame;
    }


    /**
     * Passes straight through to the native orientation routine. outputData must already be
     * allocated.
     */
    public static void adjustCameraOrientation(int inputWidth, int inputHeight, byte[] inputData, byte[] outputData,
                                         int inputRotation, boolean outputTransposed) {

        jniAdjust8Bit3ChannelCameraOrientation(inputWidth, inputHeight, inputData, outputData, inputRotation, outputTransposed);
    }


    /**
     * Writes into the caller's array without checking any sizes.
     */
    public static void nv21ToBgrInto(int width, int height, byte[] nv21Data, byte[] bgrDataResult) {
        jniConvertNV21YUV4202BGR(width, height, nv21Data, bgrDataResult);
    }


    /**
     * Allocates 3 bytes per pixel, for example 921600 bytes for 640x480. nv21Data is passed on
     * without a size check.
     */
    public static byte[] nv21ToBgr(int width, int height, byte[] nv21Data) {
        final int BGR_CHANNELS = 3;
        byte[] bgrFrameData = new byte[width * height * BGR_CHANNELS];

        jniConvertNV21YUV4202BGR(width, height, nv21Data, bgrFrameData);

        return bgrFrameData;
    }


    /**
     * Works like nv21ToBgr but with 4 bytes per pixel.
     */
    public static byte[] nv21ToBgra(int width, int height, byte[] nv21Data) {
        final int BGRA_CHANNELS = 4;
        byte[] bgraFrameData = new byte[width * height * BGRA_CHANNELS];

        jniConvertNV21YUV4202BGRA(width, height, nv21Data, bgraFrameData);

        return bgraFrameData;
    }


    /**
     * The result has the same length as the input and is read as a height-by-width image.
     */
    public static byte[] transposeBgra(int width, int height, byte[] bgraData) {
        final int BGRA_CHANNELS = 4;
        byte[] bgraTransposed = new byte[width * height * BGRA_CHANNELS];

        jniTranspose8Bit4ChannelImage(width, height, bgraData, bgraTransposed);

        return bgraTransposed;
    }


    public static byte[] transposeBgr(int width, int height, byte[] bgrData) {
        final int BGR_CHANNELS = 3;
        byte[] bgrTransposed = new byte[width * height * BGR_CHANNELS];

        jniTranspose8Bit3ChannelImage(width, height, bgrData, bgrTransposed);

        return bgrTransposed;
    }


    /**
     * Flips in place, passing the enum's flipCode to the native routine.
     */
    public static void flipBgraInPlace(int width, int height, byte[] bgraData, FlipMode flipMode) {
        jniFlip8Bit4ChannelImageInPlace(width, height, bgraData, flipMode.flipCode);
    }


    public static void flipBgrInPlace(int width, int height, byte[] bgrData, FlipMode flipMode) {
        jniFlip8Bit3ChannelImageInPlace(width, height, bgrData, flipMode.flipCode);
    }


    /**
     * The caller allocates bgrDataDst for the destination size, widthDst*heightDst*3 bytes.
     */
    public static void scaleBgr(int widthSrc, int heightSrc, byte[] bgrDataSrc, int widthDst, int heightDst, byte[] bgrDataDst) {
        jniScale8Bit3ChannelImage(widthSrc, heightSrc, bgrDataSrc, widthDst, heightDst, bgrDataDst);
    }


    public static void scaleBgra(int widthSrc, int heightSrc, byte[] bgraDataSrc, int widthDst, int heightDst, byte[] bgraDataDst) {
        jniScale8Bit4ChannelImage(widthSrc, heightSrc, bgraDataSrc, widthDst, heightDst, bgraDataDst);
    }


    /**
     * Each constant carries the integer code that the native flip routines receive.
     */
    public enum FlipMode {
        VERTICAL_FLIP(0), HORIZONTAL_FLIP(1), VERTICAL_AND_HORIZONTAL_FLIP(-1);

        int flipCode;

        FlipMode(int flipCode) {
            this.flipCode = flipCode;
        }
    }


    //JNI Functions
    private static native void jniTranspose8Bit3ChannelImage(int width, int height, byte[] bgrDataSrc, byte[] bgrDataTransposed);

    private static native void jniTranspose8Bit4ChannelImage(int width, int height, byte[] bgraDataSrc, byte[] bgraDataTransposed);

    private static native void jniFlip8Bit3ChannelImageInPlace(int width, int height, byte[] bgrData, int dir);

    private static native void jniFlip8Bit4ChannelImageInPlace(int width, int height, byte[] bgraData, int dir);

    private static native void jniConvertNV21YUV4202BGR(int width, int height, byte[] nv21Data, byte[] bgrData);

    private static native void jniConvertNV21YUV4202BGRA(int width, int height, byte[] nv21Data, byte[] bgraData);

    private static native void jniConvertBGRA2RGB(int width, int height, byte[] bgraData, byte[] rgbData);

    /**
     * Public, unlike most of the natives, so BitmapConverter can fill bitmaps directly.
     */
    public static native void jniConvertRGBAToARGB888Bitmap(byte[] rgbaData, Bitmap argbBitmap);

    public static native void jniConvertRGBToARGB888Bitmap(byte[] rgbData, Bitmap argbBitmap);

    public static native void jniConvertARGB8888BitmapToRGB(Bitmap argbBitmap, byte[] rgbData);

    private static native void jniConvertBGR2RGB(int width, int height, byte[] bgrData, byte[] rgbData);

    private static native void jniConvertRGB2BGRA(int width, int height, byte[] rgbData, byte[] bgraData);

    private static native void jniConvertRGB2ARGB(int width, int height, byte[] rgbData, byte[] argbData);

    private static native void jniScale8Bit3ChannelImage(int widthSrc, int heightSrc, byte[] bgrDataSrc, int widthDst, int heightDst, byte[] bgrDataDst);

    private static native void jniScale8Bit4ChannelImage(int widthSrc, int heightSrc, byte[] bgraDataSrc, int widthDst, int heightDst, byte[] bgraDataDst);

    private static native void jniAdjust8Bit3ChannelCameraOrientation(int inputWidth, int inputHeight, byte[] srcData, byte[] dstData, int inputRotation, boolean outputTransposed);


    static {
        // Loading must come before registerNatives, because that method is itself native and needs
        // the library present.
        System.loadLibrary("selverel_livefacetracking"); // Load native library
        registerNatives(); // Register JNI methods
    }

}
