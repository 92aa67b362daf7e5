/*
 * Forwards GLES20 bindings, draws and reads to ShadowHostGLUtils' shared state.
 */
package com.selverel.cyzone.maquilladorvirtual.host;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Stand-in for the GPU through GLES20, on Robolectric's ShadowGLES20: texture and framebuffer
 * bindings and draws go to ShadowHostGLUtils, which keeps each texture's picture, and glReadPixels
 * (the video recorder's) gives the bound framebuffer's picture, as ShadowHostGLUtils' GL10 does
 * for captures.
 */
@Implements(GLES20.class)
public class ShadowHostGLES20 extends ShadowGLES20
{
    @Implementation
    protected static void glActiveTexture(int texture)
    {
        ShadowHostGLUtils.activeTexture(texture);
    }

    @Implementation
    protected static void glBindTexture(int target, int texture)
    {
        // The target is ignored, so each unit has one binding for every target, where real GLES20
        // keeps one per target.
        ShadowHostGLUtils.bindTexture(texture);
    }

    @Implementation
    protected static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels)
    {
        ShadowHostGLUtils.clearTexture(ShadowHostGLUtils.boundTexture());
    }

    @Implementation
    protected static void glDeleteTextures(int n, int[] textures, int offset)
    {
        for (int i = 0; i < n; i++)
        {
            ShadowHostGLUtils.clearTexture(textures[offset + i]);
        }
    }

    @Implementation
    protected static void glBindFramebuffer(int target, int framebuffer)
    {
        ShadowHostGLUtils.bindFramebuffer(framebuffer);
    }

    @Implementation
    protected static void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level)
    {
        ShadowHostGLUtils.attachTexture(texture);
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count)
    {
        ShadowHostGLUtils.draw();
    }

    @Implementation
    protected static void glDrawElements(int mode, int count, int type, Buffer indices)
    {
        ShadowHostGLUtils.draw();
    }

    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels)
    {
        // x and y are ignored; real GLES20 reads from that corner.
        ShadowHostGLUtils.readPixels(width, height, format == GLES20.GL_RGBA ? 4 : 3, (ByteBuffer) pixels);
    }
}
