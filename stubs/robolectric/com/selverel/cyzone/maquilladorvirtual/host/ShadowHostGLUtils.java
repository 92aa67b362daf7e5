/*
 * Keeps texture pictures and bindings in static maps that ShadowHostGLES20 and gl() update and
 * read.
 */
package com.selverel.cyzone.maquilladorvirtual.host;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the GPU's memory, as far as a read-back needs it. Each texture keeps the picture
 * uploaded into it; GL draws no shader here, so a draw copies the picture of the texture bound on
 * unit 0 (a filter's input) into the bound framebuffer's texture, or onto the screen. glReadPixels
 * on gl() (and ShadowHostGLES20's) returns the bound framebuffer's picture, scaled to cover the
 * area read (centre-cropped, as GPUImage draws it), bottom row first. ShadowHostGLES20 tells it of
 * the bindings and draws.
 */
@Implements(GLUtils.class)
public class ShadowHostGLUtils
{
    /** A texture's or the screen's (key 0) picture. */
    private static final class Picture
    {
        int[] pixels;
        int width;
        int height;
    }

    private static final Map<Integer, Picture> pictures = new HashMap<>();
    private static final Map<Integer, Integer> boundTextures = new HashMap<>();
    private static final Map<Integer, Integer> framebufferTextures = new HashMap<>();
    private static int activeUnit = GLES20.GL_TEXTURE0;
    private static int framebuffer;

    @Implementation
    protected static void texImage2D(int target, int level, Bitmap bitmap, int border)
    {
        upload(bitmap);
    }

    @Implementation
    protected static void texSubImage2D(int target, int level, int xoffset, int yoffset, Bitmap bitmap)
    {
        // The offsets are ignored and the whole picture is replaced, unlike GLUtils, which updates
        // only the sub-rectangle.
        upload(bitmap);
    }

    private static synchronized void upload(Bitmap bitmap)
    {
        Picture picture = new Picture();
        picture.width = bitmap.getWidth();
        picture.height = bitmap.getHeight();
        picture.pixels = new int[picture.width * picture.height];
        bitmap.getPixels(picture.pixels, 0, picture.width, 0, 0, picture.width, picture.height);
        pictures.put(boundTexture(), picture);
    }

    static synchronized int boundTexture()
    {
        return boundTextures.getOrDefault(activeUnit, 0);
    }

    static synchronized void activeTexture(int unit)
    {
        activeUnit = unit;
    }

    static synchronized void bindTexture(int texture)
    {
        boundTextures.put(activeUnit, texture);
    }

    /** A texture filled from a buffer (or with none) or deleted has no picture. */
    static synchronized void clearTexture(int texture)
    {
        if (texture != 0)
        {
            pictures.remove(texture);
        }
    }

    static synchronized void bindFramebuffer(int id)
    {
        framebuffer = id;
    }

    static synchronized void attachTexture(int texture)
    {
        framebufferTextures.put(framebuffer, texture);
    }

    /** The texture the bound framebuffer draws into; 0 for the screen. */
    private static int target()
    {
        return framebuffer == 0 ? 0 : framebufferTextures.getOrDefault(framebuffer, -1);
    }

    static synchronized void draw()
    {
        Picture input = pictures.get(boundTextures.getOrDefault(GLES20.GL_TEXTURE0, 0));
        if (input != null)
        {
            pictures.put(target(), input);
        }
    }

    /** A GL10 whose calls do nothing, but for glReadPixels and an ES 2.0 version string. */
    static GL10 gl()
    {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
            switch (method.getName())
            {
                case "glGetString":
                    // Gives the same string whatever is asked; real GL10 answers per name.
                    return "OpenGL ES 2.0";
                case "glReadPixels":
                    readPixels((int) args[2], (int) args[3], (int) args[4] == GLES20.GL_RGBA ? 4 : 3, (ByteBuffer) args[6]);
                    return null;
                default:
                    Class<?> type = method.getReturnType();
                    return type == int.class ? (Object) 0 : type == boolean.class ? (Object) false : null;
            }
        });
    }

    static synchronized void readPixels(int width, int height, int channels, ByteBuffer out)
    {
        Picture picture = pictures.get(target());
        if (picture == null)
        {
            // With no picture the buffer is left untouched; real glReadPixels fills it.
            return;
        }
        // E.g. a 100 x 200 picture read at 50 x 50: scale 0.5, left 0, top 50, so the picture's
        // middle 100 x 100 fills the read.
        float scale = Math.max((float) width / picture.width, (float) height / picture.height);
        float left = (picture.width - width / scale) / 2;
        float top = (picture.height - height / scale) / 2;
        for (int row = 0; row < height; row++)
        {
            int y = (int) (top + (height - 1 - row + 0.5f) / scale);
            for (int x = 0; x < width; x++)
            {
                int pixel = picture.pixels[y * picture.width + (int) (left + (x + 0.5f) / scale)];
                out.put((byte) (pixel >> 16)).put((byte) (pixel >> 8)).put((byte) pixel);
                if (channels == 4)
                {
                    out.put((byte) (pixel >>> 24));
                }
            }
        }
    }
}
