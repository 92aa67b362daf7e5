/*
 * Uniforms are queued with setUniform and reach the shader at the next draw; the neighbour step is
 * recomputed whenever the surface size or lineSize changes.
 */
package jp.co.cyberagent.android.gpuimage;

import static jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter.SHARPEN_FRAGMENT_SHADER;
import static jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter.SHARPEN_VERTEX_SHADER;

/**
 * GPUImage's sharpen shader as a graph filter: each pixel against its four neighbours lineSize
 * pixels away, weighted by sharpness (0 leaves the image as it is).
 */
public class GPUImageSharpenFilter extends GPUImageFilter {

    /**
     * One pixel until setLineSize.
     */
    private float mLineSize = 1f;

    public GPUImageSharpenFilter() {
        super(SHARPEN_VERTEX_SHADER, SHARPEN_FRAGMENT_SHADER);
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        updateTexelValues();
    }

    /**
     * Pushes the neighbour step, lineSize over the surface size, to the shader.
     */
    public void updateTexelValues() {
        // Before the first onOutputSizeChanged the sizes are zero and nothing is sent; that call
        // sends it later. With lineSize 2 and a width of 1000 the width factor is 0.002.
        if (mDisplayWidth > 0 && mDisplayHeight > 0) {
            setUniform("imageWidthFactor", mLineSize / mDisplayWidth);
            setUniform("imageHeightFactor", mLineSize / mDisplayHeight);
        }
    }

    public void setLineSize(float lineSize) {
        mLineSize = lineSize;
        updateTexelValues();
    }

    public void setSharpness(float sharpness) {
        // Sent at the next draw, while the program is in use.
        setUniform("sharpness", sharpness);
    }
}
