/*
 * Converts between Android Bitmaps, packed byte arrays of 3 or 4 channels in RGB, RGBA, BGR or
 * BGRA order, and tracking Frames. The bitmap-to-bytes methods unpack each color int in Java. The
 * bytes-to-bitmap methods check the array size, allocate an ARGB_8888 bitmap through BitmapUtils
 * and hand the bytes to RawImageConverter's native routines, first converting BGR and BGRA data to
 * RGB. The Frame methods dispatch on the frame format, turning camera frames into oriented BGR
 * before they reach those same paths. Invalid input yields null, or for the copy and fill methods
 * leaves the bitmap untouched.
 */
package com.selverel.libs.livefacetracking.utils;

import android.graphics.Bitmap;

import com.selverel.libs.bitmap.BitmapUtils;
import com.selverel.libs.livefacetracking.results.Frame;

import java.nio.ByteBuffer;

public class BitmapConverter {

    /**
     * Reads all pixels as color ints and writes three bytes per pixel, red, green and blue,
     * dropping alpha. A null bitmap yields null. A 2x2 bitmap gives 12 bytes.
     */
    public static byte[] bitmapToRgb(Bitmap srcBitmap) {
        byte[] rgbData = null;

        if (srcBitmap != null) {

            final int RGB_CHANNELS = 3;
            int bitmapWidth = srcBitmap.getWidth();
            int bitmapHeight = srcBitmap.getHeight();
            int [] pixels = new int[bitmapWidth * bitmapHeight];
            // The stride equals the width, so rows land back to back in pixels with no padding,
            // starting with row 0.
            srcBitmap.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);


            rgbData = new byte[bitmapWidth * bitmapHeight*RGB_CHANNELS];
            int byteOffset = 0;
            for(int i = 0; i < bitmapWidth * bitmapHeight; ++i) {
                // The color int is laid out as 0xAARRGGBB, so shifts of 16, 8 and 0 pick red,
                // green and blue. For example, 0xFF336699 gives the bytes 0x33, 0x66 and 0x99.
                rgbData[byteOffset + 0] = (byte) ((pixels[i] >> 16) & 0xFF);
                rgbData[byteOffset + 1] = (byte) ((pixels[i] >> 8) & 0xFF);
                rgbData[byteOffset + 2] = (byte) (pixels[i] & 0xFF);
                byteOffset+=RGB_CHANNELS;
            }

        }

        return rgbData;
    }


    /**
     * Unpacks pixels the same way as bitmapToRgb but keeps alpha as a fourth byte after blue, so
     * each pixel takes 4 bytes. A null bitmap yields null.
     */
    public static byte[] bitmapToRgba(Bitmap srcBitmap) {
        byte[] rgbData = null;

        if (srcBitmap != null) {

            final int RGB_CHANNELS = 4;
            int bitmapWidth = srcBitmap.getWidth();
            int bitmapHeight = srcBitmap.getHeight();
            int [] pixels = new int[bitmapWidth * bitmapHeight];
            srcBitmap.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);

            rgbData = new byte[bitmapWidth * bitmapHeight*RGB_CHANNELS];
            int byteOffset = 0;
            for(int i = 0; i < bitmapWidth * bitmapHeight; ++i) {
                rgbData[byteOffset + 0] = (byte) ((pixels[i] >> 16) & 0xFF); //red
                rgbData[byteOffset + 1] = (byte) ((pixels[i] >> 8) & 0xFF); //green
                rgbData[byteOffset + 2] = (byte) (pixels[i] & 0xFF); //blue
                // Alpha is the top byte, so 0x80112233 stores 0x80 here, after 0x11, 0x22 and
                // 0x33.
                rgbData[byteOffset + 3] = (byte) ((pixels[i] >> 24) & 0xFF); //alpha
                byteOffset+=RGB_CHANNELS;
            }

        }

        return rgbData;
    }


    /**
     * Writes 4 bytes per pixel with blue first and alpha last, the reverse color order of
     * bitmapToRgba. A null bitmap yields null.
     */
    public static byte[] bitmapToBgra(Bitmap srcBitmap) {
        byte[] bgraData = null;

        if (srcBitmap != null) {

            final int BGR_CHANNELS = 4;
            int bitmapWidth = srcBitmap.getWidth();
            int bitmapHeight = srcBitmap.getHeight();
            int [] pixels = new int[bitmapWidth * bitmapHeight];
            srcBitmap.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);

            bgraData = new byte[bitmapWidth * bitmapHeight*BGR_CHANNELS];
            int byteOffset = 0;
            for(int i = 0; i < bitmapWidth * bitmapHeight; ++i) {
                bgraData[byteOffset + 0] = (byte) (pixels[i] & 0xFF); //blue
                bgraData[byteOffset + 1] = (byte) ((pixels[i] >> 8) & 0xFF); //green
                bgraData[byteOffset + 2] = (byte) ((pixels[i] >> 16 ) & 0xFF); //red
                bgraData[byteOffset + 3] = (byte) ((pixels[i] >> 24) & 0xFF); //alpha
                byteOffset+=BGR_CHANNELS;
            }
        }

        return bgraData;
    }


    /**
     * Writes 3 bytes per pixel in blue, green, red order and drops alpha. A null bitmap yields
     * null.
     */
    public static byte[] bitmapToBgr(Bitmap srcBitmap) {
        byte[] bgrData = null;

        if (srcBitmap != null) {

            final int BGR_CHANNELS = 3;
            int bitmapWidth = srcBitmap.getWidth();
            int bitmapHeight = srcBitmap.getHeight();
            int [] pixels = new int[bitmapWidth * bitmapHeight];
            srcBitmap.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);

            bgrData = new byte[bitmapWidth * bitmapHeight*BGR_CHANNELS];
            int byteOffset = 0;
            for(int i = 0; i < bitmapWidth * bitmapHeight; ++i) {
                // The pixel 0xFF336699 becomes 0x99, 0x66 and 0x33 across this line and the next
                // two.
                bgrData[byteOffset + 0] = (byte) (pixels[i] & 0xFF); //blue
                bgrData[byteOffset + 1] = (byte) ((pixels[i] >> 8) & 0xFF); //green
                bgrData[byteOffset + 2] = (byte) ((pixels[i] >> 16 ) & 0xFF); //red
                byteOffset+=BGR_CHANNELS;
            }
        }

        return bgrData;
    }


    /**
     * Returns null unless both sizes are positive and the array holds exactly width*height*4
     * bytes, for example 320 for a 10x8 image. The data passes through an RGB copy, so the input's
     * alpha bytes never reach the bitmap.
     */
    public static Bitmap bgraToBitmap(int imageWidth, int imageHeight, byte[] bgraData) {
        Bitmap newBitmap = null;

        if (imageWidth > 0 && imageHeight > 0 && bgraData != null
                && bgraData.length == (imageWidth*imageHeight*4)) {

            newBitmap =  BitmapUtils.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);

            // Convert to RGB before filling the bitmap
            byte[] rgbData = RawImageConverter.convertBgraToRgb(imageWidth, imageHeight, bgraData);

            // The native routine writes the RGB copy into the newly created bitmap. The bgraData
            // array itself is not changed.
            RawImageConverter.jniConvertRGBToARGB888Bitmap(rgbData, newBitmap);
        }

        return newBitmap;
    }


    /**
     * Requires exactly width*height*3 bytes. The BGR data is reordered into a new RGB array before
     * the native fill, so bgrData stays unchanged.
     */
    public static Bitmap bgrToBitmap(int imageWidth, int imageHeight, byte[] bgrData) {
        Bitmap newBitmap = null;

        if (imageWidth > 0 && imageHeight > 0 && bgrData != null
                && bgrData.length == (imageWidth*imageHeight*3)){

             newBitmap =  BitmapUtils.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);

            byte[] rgbData = RawImageConverter.convertBgrToRgb(imageWidth, imageHeight, bgrData);

            RawImageConverter.jniConvertRGBToARGB888Bitmap(rgbData, newBitmap);
        }

        return newBitmap;
    }


    /**
     * RGBA needs no reordering, so the checked array goes straight to the native routine that
     * fills the new ARGB_8888 bitmap.
     */
    public static Bitmap rgbaToBitmap(int imageWidth, int imageHeight, byte[] rgbaData) {
        Bitmap newBitmap = null;

        if (imageWidth > 0 && imageHeight > 0 && rgbaData != null
                && rgbaData.length == (imageWidth*imageHeight*4)) {

            newBitmap =  BitmapUtils.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
            RawImageConverter.jniConvertRGBAToARGB888Bitmap(rgbaData, newBitmap);
        }

        return newBitmap;
    }


    /**
     * Fills the bitmap in Java one pixel at a time instead of with a native call, and always sets
     * full alpha. It uses the same size checks as rgbToBitmap.
     */
    public static Bitmap rgbToBitmapPixels(int imageWidth, int imageHeight, byte[] rgbData) {
        Bitmap newBitmap = null;

        if (imageWidth > 0 && imageHeight > 0 && rgbData != null
                && rgbData.length == (imageWidth*imageHeight*3)) {

            final int RGB_CHANNELS = 3;
            newBitmap =  BitmapUtils.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);

            int byteOffset = 0;
            // (byte)0xFF widens to the int -1, and -1 << 24 is 0xFF000000, so every pixel is
            // opaque. Pixel i goes to column i%width and row i/width. With width 4, i=6 lands at
            // (2,1).
            for(int i = 0; i < imageWidth * imageHeight; ++i) {

                // Combining RGB elements into an ARGB value
                int combinedPixel = ((byte) 0xFF) << 24 | //Insert Alpha
                        (rgbData[byteOffset + 0] & 0xFF) << 16 |
                        (rgbData[byteOffset + 1] & 0xFF) << 8 |
                        (rgbData[byteOffset + 2] & 0xFF);

                newBitmap.setPixel(i%imageWidth, i/imageWidth, combinedPixel);

                byteOffset += RGB_CHANNELS;
            }

        }

        return newBitmap;
    }


    /**
     * Copies an rgb byte array data into a {@link android.graphics.Bitmap} using the
     * incoming dimensions and the bitmaps dimensions.
     *
     * @param imageWidth the width of the original RGB image
     * @param imageHeight the height of the original RGB image
     * @param rgbData the incoming RGB data to be copied to the bitmap
     * @param resultBitmap the existing previously allocated bitmap to copy the RGB data
     */
    public static void copyRgbToBitmap(int imageWidth, int imageHeight, byte[] rgbData, Bitmap resultBitmap) {

        // Does nothing unless the bitmap's size equals the given size and rgbData holds
        // width*height*3 bytes. No error is reported when a check fails.
        if (imageWidth > 0 && imageHeight > 0 && rgbData != null && resultBitmap != null
                && (resultBitmap.getWidth() == imageWidth && resultBitmap.getHeight() == imageHeight)
                && rgbData.length == (imageWidth*imageHeight*3)) {

            // The native converter expands each 3-byte pixel to 4 bytes, so a 2x2 image grows from
            // 12 to 16 bytes before the raw copy.
            byte[] argbData = RawImageConverter.convertRgbToArgb(imageWidth, imageHeight, rgbData);

            // wrap starts at position 0, so copyPixelsFromBuffer reads from the first converted
            // byte.
            ByteBuffer buffer = ByteBuffer.wrap(argbData);
            resultBitmap.copyPixelsFromBuffer(buffer);

        }
    }


    /**
     * Fills the whole array in one native call, unlike rgbToBitmapPixels, which sets pixels one at
     * a time.
     */
    public static Bitmap rgbToBitmap(int imageWidth, int imageHeight, byte[] rgbData) {
        Bitmap newBitmap = null;

        if (imageWidth > 0 && imageHeight > 0 && rgbData != null
                && rgbData.length == (imageWidth*imageHeight*3)) {

            newBitmap =  BitmapUtils.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
            RawImageConverter.jniConvertRGBToARGB888Bitmap(rgbData, newBitmap);
        }

        return newBitmap;
    }


    // Fills an existing bitmap with RGB data
    public static void fillBitmapFromRgb(Bitmap resultBitmap, int imageWidth, int imageHeight,
                                         byte[] rgbData) {

        // Only the data length is checked against the given size. resultBitmap goes to the native
        // routine as it is.
        if (imageWidth > 0 && imageHeight > 0 && rgbData != null
                && rgbData.length == (imageWidth*imageHeight*3)) {
            RawImageConverter.jniConvertRGBToARGB888Bitmap(rgbData, resultBitmap);
        }
    }


    /**
     * Returns null for a null or invalid frame, for a format outside the five handled here, or
     * when camera orientation fails. Otherwise it returns a new bitmap built from the frame's
     * bytes.
     */
    public static Bitmap frameToBitmap(Frame oriented) {

        Bitmap resultBitmap = null;
        Frame orientedCameraFrame = null;

        if (oriented == null || !oriented.isValid())
            return resultBitmap;


        switch (oriented.format) {
            case FRAME_ANDROID_CAMERA:
                // Converts camera data to BGR and rotates it into a new frame whose width and
                // height may be swapped.
                orientedCameraFrame = RawImageConverter.orientCameraFrame(oriented);
                if (orientedCameraFrame == null || !orientedCameraFrame.isValid()) {
                    return resultBitmap;
                }

            // The camera case has no break and falls into this case with orientedCameraFrame set.
            // A frame that arrives already in BGR still has orientedCameraFrame null, so the input
            // frame is used.
            case FRAME_BGR:
                    if (orientedCameraFrame == null) {
                        orientedCameraFrame = oriented;
                    }
                    resultBitmap = bgrToBitmap(orientedCameraFrame.width, orientedCameraFrame.height,
                            orientedCameraFrame.data);
                    break;
                case FRAME_BGRA:
                    resultBitmap = bgraToBitmap(oriented.width, oriented.height, oriented.data);
                    break;
                case FRAME_RGB:
                    resultBitmap = rgbToBitmap(oriented.width, oriented.height, oriented.data);
                    break;
                case FRAME_RGBA:
                    resultBitmap = rgbaToBitmap(oriented.width, oriented.height, oriented.data);
                    break;
                // Returns null for any other format without touching the frame.
                default:
                    return resultBitmap;

        }

        return resultBitmap;
    }


    /**
     * Works like frameToBitmap but flips the image vertically before building the bitmap. For BGR,
     * BGRA, RGB and RGBA frames the flip happens in place on the caller's frame data, so that
     * frame stays flipped afterwards. Camera frames flip only their oriented copy.
     */
    public static Bitmap frameToBitmapFlipped(Frame oriented) {

        Bitmap resultBitmap = null;
        Frame orientedCameraFrame = null;

        if (oriented == null || !oriented.isValid())
            return resultBitmap;


        switch (oriented.format) {
            case FRAME_ANDROID_CAMERA:
                orientedCameraFrame = RawImageConverter.orientCameraFrame(oriented);
                if (orientedCameraFrame == null || !orientedCameraFrame.isValid()) {
                    return resultBitmap;
                }

            case FRAME_BGR:
                if (orientedCameraFrame == null) {
                    orientedCameraFrame = oriented;
                }

                // The flip runs after orientation, so it uses the rotated width and height.
                RawImageConverter.flipBgrInPlace(orientedCameraFrame.width, orientedCameraFrame.height,
                        orientedCameraFrame.data, RawImageConverter.FlipMode.VERTICAL_FLIP);

                resultBitmap = bgrToBitmap(orientedCameraFrame.width, orientedCameraFrame.height,
                        orientedCameraFrame.data);
                break;
            case FRAME_BGRA:
                RawImageConverter.flipBgraInPlace(oriented.width, oriented.height,
                        oriented.data, RawImageConverter.FlipMode.VERTICAL_FLIP);
                resultBitmap =  bgraToBitmap(oriented.width, oriented.height, oriented.data);
                break;

            case FRAME_RGB:
                // RGB frames use the same 3-channel flip as BGR, and RGBA frames the same
                // 4-channel flip as BGRA.
                RawImageConverter.flipBgrInPlace(oriented.width, oriented.height,
                        oriented.data, RawImageConverter.FlipMode.VERTICAL_FLIP);

                resultBitmap = rgbToBitmap(oriented.width, oriented.height, oriented.data);
                break;
            case FRAME_RGBA:
                RawImageConverter.flipBgraInPlace(oriented.width, oriented.height,
                        oriented.data, RawImageConverter.FlipMode.VERTICAL_FLIP);

                resultBitmap = rgbaToBitmap(oriented.width, oriented.height, oriented.data);
                break;
            // Other formats return null, and their data is not flipped.
            default:
                return resultBitmap;

        }

        return resultBitmap;
    }

}
