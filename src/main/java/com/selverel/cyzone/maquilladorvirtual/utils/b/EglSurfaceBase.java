/*
 * Holds at most one EGL surface, built on an EglCore's display and config. A subclass calls
 * createWindowSurface or createOffscreenSurface, and both pass the result through check, so a
 * failed creation throws with the hex EGL error code and never stores EGL_NO_SURFACE.
 * releaseEglSurface destroys the surface and resets the field.
 */
package com.selverel.cyzone.maquilladorvirtual.utils.b;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

/**
 * One EGL surface made on an EglCore's display and config.
 */
public class EglSurfaceBase {
    protected EglCore eglCore;
    /**
     * EGL_NO_SURFACE until one of the create methods succeeds, and again after releaseEglSurface.
     */
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    protected EglSurfaceBase(EglCore eglCore) {
        this.eglCore = eglCore;
    }

    /**
     * Creates a window surface on a Surface or SurfaceTexture.
     */
    protected void createWindowSurface(Object surface) {
        int[] attributes = {EGL14.EGL_NONE};
        eglSurface = check(EGL14.eglCreateWindowSurface(eglCore.display, eglCore.config, surface, attributes, 0));
    }

    /**
     * Creates an off-screen pbuffer surface of the given size.
     */
    protected void createOffscreenSurface(int width, int height) {
        // The pbuffer size goes in as attribute pairs, and the list must end with EGL_NONE; for
        // example, 64 x 32 gives {WIDTH, 64, HEIGHT, 32, NONE}.
        int[] attributes = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        eglSurface = check(EGL14.eglCreatePbufferSurface(eglCore.display, eglCore.config, attributes, 0));
    }

    /**
     * Destroys the EGL surface; the native surface behind it stays.
     */
    protected void releaseEglSurface() {
        EGL14.eglDestroySurface(eglCore.display, eglSurface);
        // Reset so the field no longer holds the handle that was just destroyed.
        eglSurface = EGL14.EGL_NO_SURFACE;
    }

    private static EGLSurface check(EGLSurface surface) {
        if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("EGL surface creation failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        return surface;
    }
}
