/*
 * Replaces the GL thread with posts to the main looper.
 */
package com.selverel.cyzone.maquilladorvirtual.host;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for GLSurfaceView's GL thread, which has no surface to run on here: on the main looper
 * it drives the renderer as a device would. The surface is there while the view is attached, laid
 * out and not paused; the renderer hears of it being created and sized to the view, and draws a
 * frame on each requestRender and on each layout. Its GL10 is ShadowHostGLUtils.gl().
 */
@Implements(GLSurfaceView.class)
public class ShadowHostGLSurfaceView extends ShadowGLSurfaceView
{
    @RealObject
    private GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    private boolean paused;
    private boolean created;
    private boolean drawPending;
    private int surfaceWidth;
    private int surfaceHeight;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer)
    {
        this.renderer = renderer;
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> requestRender());
    }

    /**
     * Ignored: RENDERMODE_CONTINUOUSLY draws no frames on its own here, unlike GLSurfaceView.
     */
    @Implementation
    protected void setRenderMode(int renderMode)
    {
    }

    @Implementation
    protected synchronized void requestRender()
    {
        if (!drawPending)
        {
            drawPending = true;
            new Handler(Looper.getMainLooper()).post(this::draw);
        }
    }

    @Implementation
    @Override
    protected void onPause()
    {
        paused = true;
        created = false;
    }

    @Implementation
    @Override
    protected void onResume()
    {
        paused = false;
        requestRender();
    }

    private void draw()
    {
        synchronized (this)
        {
            drawPending = false;
        }
        if (renderer == null || paused || !view.isAttachedToWindow() || view.getWidth() == 0 || view.getHeight() == 0)
        {
            return;
        }
        GL10 gl = ShadowHostGLUtils.gl();
        if (!created)
        {
            created = true;
            surfaceWidth = 0;
            // The EGLConfig is null here; GLSurfaceView passes the chosen config.
            renderer.onSurfaceCreated(gl, null);
        }
        if (surfaceWidth != view.getWidth() || surfaceHeight != view.getHeight())
        {
            surfaceWidth = view.getWidth();
            surfaceHeight = view.getHeight();
            renderer.onSurfaceChanged(gl, surfaceWidth, surfaceHeight);
        }
        renderer.onDrawFrame(gl);
    }
}
