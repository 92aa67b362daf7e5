package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

/**
 * Stands in for the device's EGL entry point (android's javax.microedition.khronos.egl.EGLContext,
 * whose EGL is native and which Robolectric can't shadow): one GL context, always current; every
 * other EGL call answers false, 0 or null.
 */
public abstract class EGLContext {

    private static final EGLContext CURRENT = new EGLContext() {
        @Override
        public GL getGL() {
            // Always null here, while Android's EGL context returns a GL wrapper from getGL.
            return null;
        }
    };

    private static final EGL EGL_INSTANCE = new HostEGL();

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();

    private static class HostEGL implements EGL10 {
        /**
         * Returns the same context even when nothing was made current, where Android's EGL gives
         * EGL_NO_CONTEXT.
         */
        public EGLContext eglGetCurrentContext() { return CURRENT; }
        public boolean eglChooseConfig(EGLDisplay d, int[] a, EGLConfig[] c, int n, int[] num) { return false; }
        public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
        public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
        public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
        public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
        public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
        public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
        public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int a, int[] v) { return false; }
        public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int n, int[] num) { return false; }
        public EGLDisplay eglGetCurrentDisplay() { return null; }
        public EGLSurface eglGetCurrentSurface(int r) { return null; }
        public EGLDisplay eglGetDisplay(Object d) { return null; }
        /**
         * Zero here, while real EGL reports the nonzero EGL_SUCCESS when no error is pending.
         */
        public int eglGetError() { return 0; }
        public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
        public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { return false; }
        public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
        public String eglQueryString(EGLDisplay d, int n) { return null; }
        public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
        public boolean eglReleaseThread() { return false; }
        public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglTerminate(EGLDisplay d) { return false; }
        public boolean eglWaitGL() { return false; }
        public boolean eglWaitNative(int e, Object b) { return false; }
    }
}
