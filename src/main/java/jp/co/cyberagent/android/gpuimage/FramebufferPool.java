/*
 * Process-wide cache of TextureFramebuffer objects, split into those handed out (active) and those
 * returned and free for reuse (cached). obtain moves a framebuffer into active, reusing a cached
 * one of the same size made in the current EGL context, and release moves it back. The pool never
 * deletes GL objects itself; releaseAll and releaseForContext only drop list entries. All methods
 * that change the lists are synchronized.
 */
package jp.co.cyberagent.android.gpuimage;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

public class FramebufferPool {

    static final String TAG = FramebufferPool.class.getSimpleName();

    private static FramebufferPool instance;

    /**
     * A framebuffer sits in at most one of these lists; release throws when that would be broken.
     */
    List<TextureFramebuffer> cachedFramebuffers;
    List<TextureFramebuffer> activeFramebuffers;

    /**
     * Counts every framebuffer built and is never decremented; it only feeds the log line.
     */
    private long totalCreated = 0;

    private FramebufferPool() {
        cachedFramebuffers = new ArrayList<TextureFramebuffer>();
        activeFramebuffers = new ArrayList<TextureFramebuffer>();
    }

    /**
     * The instance is created lazily on first call.
     */
    public static FramebufferPool getInstance() {
        if (instance == null) {
            instance = new FramebufferPool();
        }

        return instance;
    }

    public synchronized TextureFramebuffer obtain(int directWidth, int directHeight) {
        TextureFramebuffer framebuffer = null;
        // Framebuffers belong to the context they were made in, so only those from the calling
        // thread's current context are candidates.
        EGLContext currentContext = ((EGL10) EGLContext.getEGL()).eglGetCurrentContext();
        for (TextureFramebuffer cachedFramebuffer : this.cachedFramebuffers) {
            if (cachedFramebuffer.matchesSize(directWidth, directHeight) && cachedFramebuffer.matchesContext(currentContext)) {
                framebuffer = cachedFramebuffer;
                // remove from cached Framebuffers
                cachedFramebuffers.remove(framebuffer);
                break;
            }
        }
        if (framebuffer == null) {
            // Must run on a thread with a current GL context, because the constructor creates GL
            // objects.
            framebuffer = new TextureFramebuffer(directWidth, directHeight);
            totalCreated++;
            logState();
        }
        activeFramebuffers.add(framebuffer);

        return framebuffer;
    }

    public synchronized void release(TextureFramebuffer framebuffer) {
        if (!activeFramebuffers.contains(framebuffer)) {
            throw new RuntimeException("Could not find the returned frame buffer in the list of active textures");
        }
        if (cachedFramebuffers.contains(framebuffer)) {
            throw new RuntimeException("Found returned frame buffer in the list of cached textures");
        }

        // Reference counts are not checked here, so callers release only once the count reaches 0.
        activeFramebuffers.remove(framebuffer);
        cachedFramebuffers.add(framebuffer);
    }

    public synchronized void releaseAll() {
        logStateLabeled("Before detach all:");
        activeFramebuffers.clear();
        cachedFramebuffers.clear();
        logStateLabeled("After detach all:");
    }

    public synchronized void releaseForContext(EGLContext eglContext) {
        logStateLabeled("Before detach:");
        // Only cached entries are scanned; active framebuffers of that context stay listed.
        for (int i = 0; i < cachedFramebuffers.size(); i++) {
            TextureFramebuffer framebuffer = cachedFramebuffers.get(i);
            if (framebuffer.matchesContext(eglContext)) {
                cachedFramebuffers.remove(i);
                // Steps back so the element that shifted into slot i is not skipped.
                i--;
            }
        }
        logStateLabeled("After detach:");
    }

    public void logState() {
        logStateLabeled("");
    }

    public void logStateLabeled(String label) {
        Log.d(TAG, String.format("%s Active = %d, Cached = %d, Total = %d", label, activeFramebuffers.size(), cachedFramebuffers.size(), totalCreated));
    }

}
