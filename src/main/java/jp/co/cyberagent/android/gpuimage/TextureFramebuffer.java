/*
 * Wraps a GL framebuffer with a fixed-size texture attached as its color buffer, along with the
 * EGL context it was made in and a reference count. FramebufferHandler adds and removes
 * references, and FramebufferPool matches framebuffers for reuse by size and context. The
 * constructor makes GL calls and reads the current context, so it must run on a thread with a
 * current GL context.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

public class TextureFramebuffer {

    static final String TAG = TextureFramebuffer.class.getSimpleName();

    private int textureId;
    private int framebufferId;
    private int width;
    private int height;

    /**
     * Starts at 0; each holder adds one, and FramebufferHandler hands the framebuffer back to the
     * pool when the count returns to 0.
     */
    private int referenceCount;

    private boolean isTemporary;

    EGLContext eglContext;

    public TextureFramebuffer(int directWidth, int directHeight) {
        this(directWidth, directHeight, true);
    }

    public TextureFramebuffer(int directWidth, int directHeight, boolean isTemporary) {
        framebufferId = OpenGlUtils.createFramebuffer();
        textureId = OpenGlUtils.createTexture(directWidth, directHeight);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);
        // Rebinds the default framebuffer so that creating this one does not redirect whatever
        // draws next.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        this.width = directWidth;
        this.height = directHeight;

        referenceCount = 0;
        this.isTemporary = isTemporary;
        eglContext = ((EGL10) EGLContext.getEGL()).eglGetCurrentContext();
    }

    public void activate() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        OpenGlUtils.checkFramebufferStatus();
        // Only sets the clear color to transparent black; nothing is cleared here.
        GLES20.glClearColor(0f, 0f, 0f, 0f);
    }

    public int getTextureId() {
        return textureId;
    }

    public boolean matchesSize(int otherWidth, int otherHeight) {
        return this.width == otherWidth && this.height == otherHeight;
    }

    public boolean matchesContext(EGLContext otherContext) {
        return this.eglContext.equals(otherContext);
    }

    public int addReference() {
        return ++referenceCount;
    }

    public int removeReference() {
        // Dropping below zero means more releases than holds, and throws.
        if (--referenceCount < 0) {
            throw new IllegalStateException("Unbalanced call to removeReference");
        }
        return referenceCount;
    }

    public boolean isTemporaryFramebuffer() {
        return isTemporary;
    }

    public void destroy() {
        // Ids of 0 or less are skipped and deleted ids become -1, so a second destroy call deletes
        // nothing again.
        if (textureId > 0) {
            GLES20.glDeleteTextures(1, new int[] {textureId} , 0);
            textureId = -1;
        }

        if (framebufferId > 0) {
            GLES20.glDeleteFramebuffers(1, new int[] {framebufferId} , 0);
            framebufferId = -1;
        }
    }

    public void logState() {
        logStateLabeled("");
    }

    public void logStateLabeled(String label) {
        Log.d(TAG, String.format("%s FramebufferID:%d TextureID:%d", label, framebufferId, textureId));
    }

}
