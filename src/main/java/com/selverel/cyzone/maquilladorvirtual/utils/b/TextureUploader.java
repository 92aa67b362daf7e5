/*
 * Creates one 2D texture in the GL context that is current on the calling thread, fills it from a
 * pixel buffer and returns its name, which the caller then owns. Every call goes to GLES20, so a
 * context, such as one from EglCore with a surface made current, must be bound first.
 */
package com.selverel.cyzone.maquilladorvirtual.utils.b;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * Uploads pixel buffers into new textures of the current GL context.
 */
public class TextureUploader {

    /**
     * Creates a texture from width x height pixels of one byte per channel in the given GL format
     * (e.g. GL_RGBA) and returns its name. Sampling is nearest, edges clamp.
     */
    public static int upload(ByteBuffer pixels, int width, int height, int format) {
        final int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        // Binding first makes the parameter and image calls below act on the new texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        // Nearest filtering without mipmaps lets a single base level be complete, so no mipmap
        // generation is needed.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // format serves as both the internal and the pixel format, so they always match; pixels
        // must hold width*height*channels bytes, for example 4 x 2 GL_RGBA needs 32.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format,
                GLES20.GL_UNSIGNED_BYTE, pixels);
        // Unbinding leaves texture 0 bound, so later texture calls cannot alter this one by
        // accident.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return textures[0];
    }
}
