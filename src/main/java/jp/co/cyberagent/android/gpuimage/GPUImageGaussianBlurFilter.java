/*
 * Runs the same GPUImage Gaussian blur shader pair in both passes, with blurSize handed to the
 * two-pass filter.
 */
package jp.co.cyberagent.android.gpuimage;

import static jp.co.cyberagent.android.gpuimage.filter.GPUImageGaussianBlurFilter.FRAGMENT_SHADER;
import static jp.co.cyberagent.android.gpuimage.filter.GPUImageGaussianBlurFilter.VERTEX_SHADER;

/**
 * GPUImage's two-pass Gaussian blur as graph filters; blurSize scales the sampling step.
 */
public class GPUImageGaussianBlurFilter extends GPUImageTwoPassFilter {

    public GPUImageGaussianBlurFilter(float blurSize) {
        super(VERTEX_SHADER, FRAGMENT_SHADER, VERTEX_SHADER, FRAGMENT_SHADER, blurSize);
    }
}
