/*
 * Picks one of four prebuilt GPUImage shader pairs by radius and runs the same pair in both passes
 * of a two-pass filter.
 */
package jp.co.cyberagent.android.gpuimage;

import static jp.co.cyberagent.android.gpuimage.filter.GPUImageDilationFilter.*;

/**
 * GPUImage's two-pass dilation (the brightest red value within radius pixels, 1 to 4) as graph
 * filters.
 */
public class GPUImageDilationFilter extends GPUImageTwoPassFilter {

    public GPUImageDilationFilter() {
        this(1);
    }

    public GPUImageDilationFilter(int radius) {
        super(vertexShader(radius), fragmentShader(radius), vertexShader(radius), fragmentShader(radius), 1f);
    }

    static String vertexShader(int radius) {
        // A radius of 0 or below uses the radius-1 shaders, and anything above 3 the radius-4
        // ones.
        return radius <= 1 ? VERTEX_SHADER_1 : radius == 2 ? VERTEX_SHADER_2 : radius == 3 ? VERTEX_SHADER_3 : VERTEX_SHADER_4;
    }

    static String fragmentShader(int radius) {
        return radius <= 1 ? FRAGMENT_SHADER_1 : radius == 2 ? FRAGMENT_SHADER_2 : radius == 3 ? FRAGMENT_SHADER_3 : FRAGMENT_SHADER_4;
    }
}
