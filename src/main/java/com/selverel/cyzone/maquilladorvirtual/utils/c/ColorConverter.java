/*
 * Converts interleaved 8-bit RGB or RGBA pixels into 4:2:0 YUV byte arrays, either planar (Y, then
 * U, then V) or as one Y plane followed by interleaved U/V pairs. Each output is width*height*3/2
 * bytes: one full-resolution Y sample per pixel and one U and V per 2x2 block, taken from its
 * top-left pixel (for even widths) without averaging.
 */
package com.selverel.cyzone.maquilladorvirtual.utils.c;

public class ColorConverter {
    // RGB to YUV420 color conversion
    public static byte[] rgbToI420(byte[] rgb, int inputWidth, int inputHeight) {
        int offsetY = 0;
        // For 4x2 input, Y fills bytes 0-7, U bytes 8-9 and V bytes 10-11.
        int offsetU = inputWidth*inputHeight;
        int offsetV = inputWidth*inputHeight + (inputHeight*inputWidth/4);
        byte[] yuvTmp = new byte[inputWidth*inputHeight*3/2];

        int y, u, v, r, g, b, k, p;
        // p counts pixels across the whole image and is not reset per row; with an even width its
        // parity equals the column's.
        for (k = 0, p = 0; k < inputHeight; k++) {
            for (int j = 0; j < inputWidth; j++, p++) {
                r = rgb[p * 3] & 0xFF;
                g = rgb[p * 3 + 1] & 0xFF;
                b = rgb[p * 3 + 2] & 0xFF;

                // Fixed-point math adds 128 and shifts right by 8 to round: black gives Y 16,
                // white gives (56228 >> 8) + 16 = 235, and gray inputs give U and V of 128.
                y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;

                // Clamping keeps each value in 0..255 before the byte cast.
                yuvTmp[offsetY++] = (byte) ((y < 0) ? 0 : ((y > 255) ? 255 : y));
                // Only even rows and even p write chroma, giving one sample per 2x2 block.
                if (k % 2 == 0 && p % 2 == 0) {
                    yuvTmp[offsetU++] = (byte) ((u < 0) ? 0 : ((u > 255) ? 255 : u));
                    yuvTmp[offsetV++] = (byte) ((v < 0) ? 0 : ((v > 255) ? 255 : v));
                }
            }
        }

        return yuvTmp;
    }

    // RGB to NV12 color conversion
    public static byte[] rgbToNv12(byte[] rgb, int inputWidth, int inputHeight) {
        int offsetY = 0;
        int offsetU = inputWidth*inputHeight;
        // After the Y plane, U goes to even offsets and V to the odd offset that follows each one,
        // so both offsets step by 2.
        int offsetV = inputWidth*inputHeight + 1;
        byte[] yuvTmp = new byte[inputWidth*inputHeight*3/2];

        int y, u, v, r, g, b, k, p;
        for (k = 0, p = 0; k < inputHeight; k++) {
            for (int j = 0; j < inputWidth; j++, p++) {
                r = rgb[p * 3] & 0xFF;
                g = rgb[p * 3 + 1] & 0xFF;
                b = rgb[p * 3 + 2] & 0xFF;

                y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;

                yuvTmp[offsetY++] = (byte) ((y < 0) ? 0 : ((y > 255) ? 255 : y));
                if (k % 2 == 0 && p % 2 == 0) {
                    yuvTmp[offsetU] = (byte) ((u < 0) ? 0 : ((u > 255) ? 255 : u));
                    yuvTmp[offsetV] = (byte) ((v < 0) ? 0 : ((v > 255) ? 255 : v));
                    offsetU += 2;
                    offsetV += 2;
                }
            }
        }

        return yuvTmp;
    }

    // RGBA to NV12 color conversion
    public static byte[] rgbaToNv12(byte[] rgba, int inputWidth, int inputHeight) {
        int offsetY = 0;
        int offsetU = inputWidth*inputHeight;
        int offsetV = inputWidth*inputHeight + 1;
        byte[] yuvTmp = new byte[inputWidth*inputHeight*3/2];

        int y, u, v, r, g, b, k, p;
        for (k = 0, p = 0; k < inputHeight; k++) {
            for (int j = 0; j < inputWidth; j++, p++) {
                // The fourth byte of each pixel, alpha, is skipped.
                r = rgba[p * 4] & 0xFF;
                g = rgba[p * 4 + 1] & 0xFF;
                b = rgba[p * 4 + 2] & 0xFF;

                y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;

                yuvTmp[offsetY++] = (byte) ((y < 0) ? 0 : ((y > 255) ? 255 : y));
                if (k % 2 == 0 && p % 2 == 0) {
                    yuvTmp[offsetU] = (byte) ((u < 0) ? 0 : ((u > 255) ? 255 : u));
                    yuvTmp[offsetV] = (byte) ((v < 0) ? 0 : ((v > 255) ? 255 : v));
                    offsetU += 2;
                    offsetV += 2;
                }
            }
        }

        return yuvTmp;
    }
}
