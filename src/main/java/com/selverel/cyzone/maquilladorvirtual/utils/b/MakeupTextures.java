/*
 * Builds two fixed 64x64 RGBA images once, at class load, and passes either one to
 * TextureUploader.upload on request. The coarse image paints a 4x4 grid of 16-pixel PALETTE cells,
 * with its first and last pixels forced to opaque white. The fine image fills each 32x32 quadrant
 * with a checkerboard of 1-, 2-, 4- or 8-pixel cells. Color channels are stored premultiplied by
 * alpha.
 */
package com.selverel.cyzone.maquilladorvirtual.utils.b;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MakeupTextures {
    private static final int CLEAR = 0x00000000;
    /**
     * Red sits in the low byte and alpha in the top byte; pixels are written low byte first, so
     * memory holds R, G, B, A.
     */
    private static final int RED_CHANNEL = 0x000000ff;
    private static final int GREEN_CHANNEL = 0x0000ff00;
    private static final int BLUE_CHANNEL = 0x00ff0000;
    private static final int MAGENTA = BLUE_CHANNEL | RED_CHANNEL;
    private static final int CYAN = GREEN_CHANNEL | RED_CHANNEL;
    private static final int YELLOW = BLUE_CHANNEL | GREEN_CHANNEL;
    private static final int WHITE = RED_CHANNEL | GREEN_CHANNEL | BLUE_CHANNEL;
    private static final int OPAQUE_BLACK = 0xff000000;
    /**
     * As alpha, SIGN_BIT gives 128 of 255 and BIT_30 gives 64; palette entries with neither, such
     * as bare GREEN_CHANNEL, premultiply to all-zero bytes.
     */
    private static final int SIGN_BIT = 0x80000000;
    private static final int BIT_30 = 0x40000000;

    private static final int ZERO = 0x00000000;

    private static final int TEXTURE_SIZE = 64;

    private static final int RGBA_FORMAT = 0x1908;
    private static final int BYTES_PER_PIXEL = 4;

    // one color per 16x16 cell of the coarse texture, row by row in a 4x4 grid
    private static final int[] PALETTE = {
            OPAQUE_BLACK | RED_CHANNEL, OPAQUE_BLACK | CYAN, OPAQUE_BLACK | GREEN_CHANNEL, OPAQUE_BLACK | MAGENTA,
            OPAQUE_BLACK | WHITE, BIT_30 | RED_CHANNEL, BIT_30 | GREEN_CHANNEL, OPAQUE_BLACK | CYAN,
            OPAQUE_BLACK | MAGENTA, GREEN_CHANNEL, SIGN_BIT | RED_CHANNEL, OPAQUE_BLACK,
            OPAQUE_BLACK | YELLOW, OPAQUE_BLACK | MAGENTA, OPAQUE_BLACK | YELLOW, OPAQUE_BLACK | BLUE_CHANNEL
    };

    /**
     * Static fields initialize in textual order, so these must stay below PALETTE, which
     * createCoarseTexture reads.
     */
    private static final ByteBuffer coarseTexture = createCoarseTexture();
    private static final ByteBuffer fineTexture = createFineTexture();

    public enum DetailLevel {
        COARSE,
        FINE
    }

    /**
     * Each call uploads the same buffer built at class load. A null detailLevel throws
     * NullPointerException from the switch.
     */
    public static int loadTexture(DetailLevel detailLevel) {
        final ByteBuffer byteBuffer;
        switch(detailLevel) {
            case COARSE:
                byteBuffer = coarseTexture;
                break;
            case FINE:
                byteBuffer = fineTexture;
                break;
            default:
                throw new RuntimeException("unknown image");
        }
        return TextureUploader.upload(byteBuffer, TEXTURE_SIZE, TEXTURE_SIZE, RGBA_FORMAT);
    }

    private static ByteBuffer createCoarseTexture() {
        final byte[] pixels = new byte[TEXTURE_SIZE * TEXTURE_SIZE * BYTES_PER_PIXEL];
        for (int i = 0; i < pixels.length; i += BYTES_PER_PIXEL) {
            int pixel = i / BYTES_PER_PIXEL;
            // Row and column are each divided by 16 to find the grid cell: pixel 1000 is row 15,
            // column 40, so cell (0, 2), palette index 2, opaque green.
            int palettePixelY = (pixel / TEXTURE_SIZE) / 16;
            int palettePixelX = (pixel % TEXTURE_SIZE) / 16;
            int paletteColorIndex = palettePixelY * 4 + palettePixelX;
            int color = PALETTE[paletteColorIndex];

            // first and last pixels are opaque white
            if (i == 0) color = OPAQUE_BLACK | WHITE;
            else if (i == pixels.length - BYTES_PER_PIXEL) color = OPAQUE_BLACK | WHITE;

            // premultiply color channels by alpha
            float alpha = ((color >> 24) & 0xff) / 255f;
            // With alpha 128/255, red 255 becomes about 128 after truncation; values above 127
            // wrap negative in the byte cast but keep their bit pattern.
            pixels[i + 0] = (byte)(((color) & 0xff) * alpha);
            pixels[i + 1] = (byte)(((color >> 8) & 0xff) * alpha);
            pixels[i + 2] = (byte)(((color >> 16) & 0xff) * alpha);
            pixels[i + 3] = (byte)((color >> 24) & 0xff);
        }
        final ByteBuffer byteBuffer = ByteBuffer.allocateDirect(pixels.length);
        // put leaves the position at the end; rewinding it to 0 lets a reader that uses the
        // position see all the bytes.
        byteBuffer.put(pixels);
        ((Buffer) byteBuffer).position(0);
        return byteBuffer;
    }

    private static ByteBuffer createFineTexture() {
        final byte[] pixels = new byte[TEXTURE_SIZE * TEXTURE_SIZE * BYTES_PER_PIXEL];
        // The four calls cover each 32x32 quadrant exactly once, so every byte is written.
        fillCheckerRegion(pixels, 0, 0, TEXTURE_SIZE / 2, TEXTURE_SIZE / 2, OPAQUE_BLACK | RED_CHANNEL, OPAQUE_BLACK | BLUE_CHANNEL, 0x01);
        fillCheckerRegion(pixels, TEXTURE_SIZE / 2, TEXTURE_SIZE / 2, TEXTURE_SIZE, TEXTURE_SIZE, OPAQUE_BLACK | RED_CHANNEL, OPAQUE_BLACK | GREEN_CHANNEL, 0x02);
        fillCheckerRegion(pixels, 0, TEXTURE_SIZE / 2, TEXTURE_SIZE / 2, TEXTURE_SIZE, OPAQUE_BLACK | BLUE_CHANNEL, OPAQUE_BLACK | GREEN_CHANNEL, 0x04);
        fillCheckerRegion(pixels, TEXTURE_SIZE / 2, 0, TEXTURE_SIZE, TEXTURE_SIZE / 2, OPAQUE_BLACK | WHITE, OPAQUE_BLACK, 0x08);
        final ByteBuffer byteBuffer = ByteBuffer.allocateDirect(pixels.length);
        byteBuffer.put(pixels);
        ((Buffer) byteBuffer).position(0);
        return byteBuffer;
    }

    private static void fillCheckerRegion(byte[] pixels, int startX, int startY, int endX, int endY,
                                          int primaryColor, int secondaryColor, int maskBits) {
        for (int y = startY; y < endY; y++) {
            final int yIndex = y * TEXTURE_SIZE * BYTES_PER_PIXEL;
            for (int x = startX; x < endX; x++) {
                int pixelIndex = yIndex + x * BYTES_PER_PIXEL;
                // A pixel is primary when x and y agree on the masked bit: with mask 0x02, x = 1,
                // y = 0 gives primary and x = 2, y = 0 gives secondary, so cells are 2 pixels
                // wide.
                int color = ((x & maskBits) ^ (y & maskBits)) == 0
                        ? primaryColor : secondaryColor;
                // premultiply color channels by alpha
                float alpha = ((color >> 24) & 0xff) / 255f;
                pixels[pixelIndex++] = (byte)(((color) & 0xff) * alpha);
                pixels[pixelIndex++] = (byte)(((color >> 8) & 0xff) * alpha);
                pixels[pixelIndex++] = (byte)(((color >> 16) & 0xff) * alpha);
                pixels[pixelIndex] = (byte)((color >> 24) & 0xff);
            }
        }
    }
}
