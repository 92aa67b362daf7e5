package com.selverel.libs.gpuimagemakeup.util;

/**
 * Describes a source frame scaled to fit inside a container, with the offsets that center it.
 */
public class AspectFit
{

    // dimensions of source frame by axis [WIDTH/HEIGHT]
    public final float   srcWidth;

    public final float   srcHeight;

    //dimensions of scaled source frame
    public final float   scaledWidth;

    public final float   scaledHeight;

    //offsets of scaled frame
    public final float   offsetX;

    public final float   offsetY;

    public AspectFit( float srcWidth, float srcHeight, float scaledWidth, float scaledHeight,
        float offsetX, float offsetY )
    {
        this.srcWidth = srcWidth;
        this.srcHeight = srcHeight;
        this.scaledWidth = scaledWidth;
        this.scaledHeight = scaledHeight;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * For the given container frame dimensions, AspectFit computes the
     * expected frame, centered within the container.
     * @param containerWidth width of the container
     * @param containerHeight height of the container
     * @param srcWidth width of the source frame
     * @param srcHeight height of the source frame
     * @return AspectFit object describing the fit
     */
    public static AspectFit computeAspectFit( int containerWidth, int containerHeight,
        int srcWidth, int srcHeight )
    {
        float conW = containerWidth; // the container
        float conH = containerHeight;
        // The longer source side is treated as height and the shorter as width, whatever the real
        // orientation.
        float fW = Math.max( srcHeight, srcWidth ); // longer side of the source frame
        float fH = Math.min( srcWidth, srcHeight );

        // The smaller ratio keeps the whole frame inside the container on both axes.
        float ratio = Math.min( conW / fH, conH / fW ); // unified container:frame ratio
        float fRatioedW = fH * ratio; // fit dims
        float fRatioedH = fW * ratio;
        // Offsets center the fitted frame, e.g. a 1000x1000 container and 400x300 source give
        // ratio 2.5, fit 750x1000, offsets 125 and 0.
        float fX = ( conW - fRatioedW ) / 2f;
        float fY = ( conH - fRatioedH ) / 2f;

        // The srcWidth and srcHeight passed here are the reordered short and long sides.
        return new AspectFit( fH, fW, fRatioedW, fRatioedH, fX, fY );
    }

}
