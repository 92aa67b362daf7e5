/*
 * Chains a dilation filter followed by an erosion filter in one group; the int constructor passes
 * its argument to both, and the other constructor uses their default constructors.
 */
package jp.co.cyberagent.android.gpuimage;

public class DualFilterGroup extends GPUImageFilterGroup
{

    public DualFilterGroup()
    {
        addFilter(new GPUImageDilationFilter());
        addFilter(new GPUImageErosionFilter());
    }

    public DualFilterGroup(int threads)
    {
        addFilter(new GPUImageDilationFilter(threads));
        addFilter(new GPUImageErosionFilter(threads));
    }
}
