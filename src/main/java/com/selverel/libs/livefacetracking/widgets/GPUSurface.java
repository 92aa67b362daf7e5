/*
 * A surface that reports its width and height and accepts a GPUImageFilter.
 */
package com.selverel.libs.livefacetracking.widgets;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public interface GPUSurface {

    int getGPUSurfaceHeight();

    int getGPUSurfaceWidth();

    void setGPUImageFilter(GPUImageFilter filter);

}
