package com.selverel.cyzone.maquilladorvirtual.host;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the GPU's memory, as far as a read-back needs it: GL draws nothing here, so the
 * picture last uploaded as a texture stands for the screen. glReadPixels on gl() returns it,
 * scaled to cover the area read (centre-cropped, as GPUImage draws it), bottom row first.
 */
@Implements(GLUtils.class)
public class ShadowHostGLUtils
{
    private static int[] texture;
    private static int textureWidth;
    private static int textureHeight;

    @Implementation
    protected static void texImage2D(int target, int level, Bitmap bitmap, int border)
    {
        upload(bitmap);
    }

    @Implementation
    protected static void texSubImage2D(int target, int level, int xoffset, int yoffset, Bitmap bitmap)
    {
        upload(bitmap);
    }

    private static synchronized void upload(Bitmap bitmap)
    {
        textureWidth = bitmap.getWidth();
        textureHeight = bitmap.getHeight();
        texture = new int[textureWidth * textureHeight];
        bitmap.getPixels(texture, 0, textureWidth, 0, 0, textureWidth, textureHeight);
    }

    /** A GL10 whose calls do nothing, but for glReadPixels and an ES 2.0 version string. */
    static GL10 gl()
    {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
            switch (method.getName())
            {
                case "glGetString":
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
        if (texture == null)
        {
            return;
        }
        float scale = Math.max((float) width / textureWidth, (float) height / textureHeight);
        float left = (textureWidth - width / scale) / 2;
        float top = (textureHeight - height / scale) / 2;
        for (int row = 0; row < height; row++)
        {
            int y = (int) (top + (height - 1 - row + 0.5f) / scale);
            for (int x = 0; x < width; x++)
            {
                int pixel = texture[y * textureWidth + (int) (left + (x + 0.5f) / scale)];
                out.put((byte) (pixel >> 16)).put((byte) (pixel >> 8)).put((byte) pixel);
                if (channels == 4)
                {
                    out.put((byte) (pixel >>> 24));
                }
            }
        }
    }
}
