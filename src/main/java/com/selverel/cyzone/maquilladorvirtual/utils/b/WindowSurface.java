package com.selverel.cyzone.maquilladorvirtual.utils.b;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * EGL window surface.
 */
public class WindowSurface extends EglSurfaceBase {
    private Surface surface;
    private boolean releaseSurface;

    /**
     * Associates an EGL surface with the native surface.
     * <p>
     * If releaseSurface is true, the surface will be released from WindowSurface.release.
     */
    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        super(eglCore);
        createWindowSurface(surface);
        // Only this constructor keeps the Surface. The SurfaceTexture one leaves it null, so
        // release frees nothing native and setEglCore throws.
        this.surface = surface;
        this.releaseSurface = releaseSurface;
    }

    /**
     * Associates an EGL surface with the native SurfaceTexture.
     */
    public WindowSurface(EglCore eglCore, SurfaceTexture surfaceTexture) {
        super(eglCore);
        createWindowSurface(surfaceTexture);
    }

    /**
     * Releases any resources associated with the EGL surface and native surface.
     */
    public void release() {
        releaseEglSurface();
        if (surface != null) {
            // The native surface is freed only when the caller handed over ownership. The field is
            // cleared either way, so a second release skips it.
            if (releaseSurface) surface.release();
            surface = null;
        }
    }

    /**
     * Recreate the EGLSurface, using the new EglCore.
     */
    public void setEglCore(EglCore newEglCore) {
        if (surface == null) {
            throw new RuntimeException("not yet implemented for SurfaceTexture");
        }
        eglCore = newEglCore;   // switch to new context
        createWindowSurface(surface);     // create new surface
    }
}
