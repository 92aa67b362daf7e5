/*
 * Sets up EGL once per instance: it opens and initializes the default display, picks one RGBA8888
 * config that can render with ES 2 to both window and pbuffer surfaces, and creates an ES 2
 * context on that config. EglSurfaceBase reads the display and config fields to build its
 * surfaces, so an EglCore must exist before any surface. Each failure throws a RuntimeException
 * from the constructor, so an instance never exists half built.
 */
package com.selverel.cyzone.maquilladorvirtual.utils.b;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

/**
 * EGL display, config and OpenGL ES 2 context. The surfaces of this package are made on its
 * display with its config.
 */
public class EglCore {
    /**
     * Package-private so EglSurfaceBase can reach the display, config and context directly; the
     * constructor sets all three and nothing here changes them after that.
     */
    EGLDisplay display;
    EGLConfig config;
    EGLContext context;

    /**
     * Opens the default display and creates an RGBA8888 context that suits both window and
     * pbuffer surfaces.
     */
    public EglCore() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The || short-circuits, so eglInitialize is not called on EGL_NO_DISPLAY; it writes the
        // major version into version[0] and the minor into version[1].
        if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // At most one config is asked for, and configs[0] stays null when nothing matches, which
        // the null test catches.
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || configs[0] == null) {
            throw new RuntimeException("no RGBA8888 ES2 EGL config");
        }
        config = configs[0];
        // Client version 2 matches the ES2 renderable bit asked for in the config; EGL_NO_CONTEXT
        // as the share context means no objects are shared with another context.
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
        if (context == null || context == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }
}
