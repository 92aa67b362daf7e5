package com.selverel.cyzone.maquilladorvirtual.utils.b;

/**
 * Class for managing dummy EGL surface
 */
public class OffscreenSurface extends EglSurfaceBase {

    /**
     * Create a dummy surface.
     */
    public OffscreenSurface(EglCore eglCore, int width, int height) {
        super(eglCore);
        // The surface exists from construction until release, and its size is fixed here.
        createOffscreenSurface(width, height);
    }

    /**
     * Releases the EGL surface.
     */
    public void release() {
        releaseEglSurface();
    }
}
