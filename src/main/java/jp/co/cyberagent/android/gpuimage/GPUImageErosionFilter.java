/*
 * Reuses the dilation shaders, turning the maximum into a minimum by editing the fragment shader's
 * text.
 */
package jp.co.cyberagent.android.gpuimage;

/**
 * Two-pass erosion (the darkest red value within radius pixels, 1 to 4) as graph filters: the
 * dilation shaders taking the minimum.
 */
public class GPUImageErosionFilter extends GPUImageTwoPassFilter {

    public GPUImageErosionFilter() {
        this(1);
    }

    public GPUImageErosionFilter(int radius) {
        super(GPUImageDilationFilter.vertexShader(radius), fragmentShader(radius),
                GPUImageDilationFilter.vertexShader(radius), fragmentShader(radius), 1f);
    }

    private static String fragmentShader(int radius) {
        // Every "max(" in the shader text becomes "min(", so the result relies on max( appearing
        // there only for that choice.
        return GPUImageDilationFilter.fragmentShader(radius).replace("max(", "min(");
    }
}
