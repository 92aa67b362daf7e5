/*
 * Adds helpers for creating framebuffers, creating blank textures and checking framebuffer status
 * on top of the util OpenGlUtils. A caller generates a framebuffer and a texture of the output
 * size, binds and attaches them itself, and then checks the status while the framebuffer is still
 * bound.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;
import android.util.Log;

/**
 * GPUImage's OpenGlUtils with the framebuffer helpers TextureFramebuffer uses.
 */
public class OpenGlUtils extends jp.co.cyberagent.android.gpuimage.util.OpenGlUtils {

    static final String TAG = OpenGlUtils.class.getSimpleName();

    /**
     * Only generates a name. Binding and attaching a texture are left to the caller.
     */
    public static int createFramebuffer() {
        int[] framebuffers = new int[1];
        GLES20.glGenFramebuffers(1, framebuffers, 0);
        return framebuffers[0];
    }

    /**
     * An RGBA texture of the given size with no content, linear filtering and clamped edges.
     */
    public static int createTexture(int width, int height) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        // Null data allocates storage without uploading pixels, so the content is undefined until
        // something renders into it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        // Clamped edges and no mipmaps are what GLES 2.0 requires before a texture whose size is
        // not a power of two can be sampled.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Unbinds so that later texture calls cannot change this texture by accident.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return textures[0];
    }

    /**
     * Logs a bound framebuffer that is not complete.
     */
    public static void checkFramebufferStatus() {
        // Reads the status of whatever framebuffer is bound now, so the caller must call this
        // while its own framebuffer is bound. Failure is only logged, and the caller carries on.
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Log.w(TAG, "Framebuffer incomplete: 0x" + Integer.toHexString(status));
        }
    }
}
