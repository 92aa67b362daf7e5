/*
 * Draws a second texture over the input by adding the two colors per channel with no weighting,
 * and places a bitmap-sized quad in normalized device coordinates from pixel offsets.
 */
package com.selverel.MFELiveMakeup.Filters;

import android.graphics.Bitmap;

public class GPUImageBmpPassFilter extends GPUImageDrawMakeup {

    static final String TAG = GPUImageBmpPassFilter.class.getSimpleName();

    private static final String FRAGMENT_SHADER =
            "varying highp vec2 textureCoordinate;\n" +
                    "varying highp vec2 textureCoordinate2;\n" +
                    "uniform highp sampler2D inputImageTexture;\n" +
                    "uniform highp sampler2D inputImageTexture2;\n" +
                    "void main()\n" +
                    "{\n" +
                    "gl_FragColor = texture2D(inputImageTexture , textureCoordinate) + texture2D(inputImageTexture2, textureCoordinate2);\n" +
                    "}\n";

    public GPUImageBmpPassFilter() {
        super(FRAGMENT_SHADER);
    }



    /**
     * Example: a 50x40 bitmap at pos 0,0 in a 100x200 view gives left -1, right 0, top 1, bottom
     * 0.6, pinning it to the top-left corner; the y terms are negated because pixel y grows
     * downward while device y grows upward.
     */
    public void setBitmapCubeVertices(Bitmap bm, float posX, float posY, float vw, float vh) {
        // convert the bitmap's pixel bounds, offset by -pos, to normalized device coordinates
        float bitmapLeft = (-posX * 2.0F - vw) / vw;
        float bitmapRight = ((bm.getWidth() - posX) * 2.0F - vw) / vw;
        float bitmapTop = -(-posY * 2.0F - vh) / vh;
        float bitmapBottom = -((bm.getHeight() - posY) * 2.0F - vh) / vh;

        // Corners run bottom-left, top-left, bottom-right, top-right, the order a four-vertex
        // triangle strip needs.
        final float squareVertices[] = {
                bitmapLeft, bitmapBottom,
                bitmapLeft, bitmapTop,
                bitmapRight, bitmapBottom,
                bitmapRight, bitmapTop
        };

        this.setVertexArray(squareVertices);
    }

}
