package com.selverel.cyzone.maquilladorvirtual.host;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Stand-in for the GPU's screen read-back through GLES20 (the video recorder's), on Robolectric's
 * ShadowGLES20: glReadPixels gives the picture last uploaded as a texture, as ShadowHostGLUtils'
 * GL10 does for captures.
 */
@Implements(GLES20.class)
public class ShadowHostGLES20 extends ShadowGLES20
{
    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels)
    {
        ShadowHostGLUtils.readPixels(width, height, format == GLES20.GL_RGBA ? 4 : 3, (ByteBuffer) pixels);
    }
}
