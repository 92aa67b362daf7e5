/*
 * Chains two shader passes as a filter group, with the first rendering into input slot 0 of the
 * second. On every size change it sets the texelWidthOffset and texelHeightOffset uniforms. The
 * first pass then steps horizontally and the second vertically, each by one texel scaled by the
 * ratio. Example: width 720 and ratio 1.5 give the first pass a step of about 0.00208.
 */
package jp.co.cyberagent.android.gpuimage;

/**
 * Two graph filters in a row, the first feeding the second's input slot 0, each sampling its
 * input at texel offsets: the first across (ratio / width, 0), the second down (0, ratio / height).
 */
public class GPUImageTwoPassFilter extends GPUImageFilterGroup {

    /**
     * 1 means one whole texel per step. Larger values spread the samples further apart.
     */
    private final float mTexelOffsetRatio;

    public GPUImageTwoPassFilter(String firstVertexShader, String firstFragmentShader,
                                 String secondVertexShader, String secondFragmentShader, float texelOffsetRatio) {
        mTexelOffsetRatio = texelOffsetRatio;
        Pass first = new Pass(firstVertexShader, firstFragmentShader);
        Pass second = new Pass(secondVertexShader, secondFragmentShader);
        // Wiring is done before both passes join the group. The addFilter order fixes indexes 0
        // and 1, which onOutputSizeChanged relies on.
        first.addTarget(second, 0);
        addFilter(first);
        addFilter(second);
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        // A zero size would divide into an infinite offset, so offsets keep their old values until
        // the size is positive.
        if (width > 0 && height > 0) {
            ((Pass) mFilters.get(0)).setTexelOffsets(mTexelOffsetRatio / width, 0);
            ((Pass) mFilters.get(1)).setTexelOffsets(0, mTexelOffsetRatio / height);
        }
    }

    private static class Pass extends GPUImageFilter {

        Pass(String vertexShader, String fragmentShader) {
            super(vertexShader, fragmentShader);
        }

        /**
         * Both uniforms are always written, so a zero sets that direction to no step.
         */
        void setTexelOffsets(float widthOffset, float heightOffset) {
            setUniform("texelWidthOffset", widthOffset);
            setUniform("texelHeightOffset", heightOffset);
        }
    }
}
