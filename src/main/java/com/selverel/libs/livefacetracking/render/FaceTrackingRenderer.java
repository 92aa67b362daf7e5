/*
 * A thin front for FrameRenderer: it sets up the GL view for OpenGL ES 2.0 with that renderer, and
 * forwards the camera and filter changes to it.
 */
package com.selverel.libs.livefacetracking.render;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Joins the GL view, the camera and the filter to the frame renderer that draws.
 */
public class FaceTrackingRenderer {

    private final FrameRenderer frameRenderer;

    /**
     * The frame renderer already holds the first filter; the context is the view's.
     */
    public FaceTrackingRenderer(Context context, FrameRenderer frameRenderer, GPUImageFilter filter) {
        this.frameRenderer = frameRenderer;
    }

    public void setGLSurfaceView(GLSurfaceView view) {
        // GLSurfaceView requires the client version to be set before setRenderer, which throws if
        // the order is reversed.
        view.setEGLContextClientVersion(2);
        view.setRenderer(frameRenderer);
    }

    public void setUpCamera(Camera camera) {
        frameRenderer.setUpSurfaceTexture(camera);
    }

    public void setFilter(GPUImageFilter filter) {
        frameRenderer.setFilter(filter);
    }
}
