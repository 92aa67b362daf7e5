/*
 * Draws an extra overlay texture on texture unit 7 next to the base filter's inputs, with its own
 * texture coordinates fed to the attribute inputTextureCoordinate6. A bitmap passed to setBitmap
 * is uploaded later on the GL thread through runOnDraw, and onInit queues that upload again for a
 * bitmap still held. setRotation or setCoordinates replace the direct buffer of eight coordinate
 * floats, which onDrawArraysPre rewinds and hands to GL before each draw. When no bitmap texture
 * exists, the sixth FBO input is drawn in its place.
 */
package com.selverel.libs.gpuimagemakeup.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import com.selverel.libs.bitmap.Preconditions;
import jp.co.cyberagent.android.gpuimage.util.Rotation;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

/**
 * Can be used as a base for filters which use an additional texture.
 * 6 other texture units are already in use; the shader reads this
 * texture through texture unit 7.
 */
public class TextureOverlayFilter extends BaseFilter {
    /**
     * Passes the position through and forwards the xy of six coordinate attributes to matching
     * varyings; this class itself looks up only inputTextureCoordinate6.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 position;\n" +
                    "attribute vec4 inputTextureCoordinate;\n" +
                    "attribute vec4 inputTextureCoordinate2;\n" +
                    "attribute vec4 inputTextureCoordinate3;\n" +
                    "attribute vec4 inputTextureCoordinate4;\n" +
                    "attribute vec4 inputTextureCoordinate5;\n" +
                    "attribute vec4 inputTextureCoordinate6;\n" +
                    "varying vec2 textureCoordinate;\n" +
                    "varying vec2 textureCoordinate2;\n" +
                    "varying vec2 textureCoordinate3;\n" +
                    "varying vec2 textureCoordinate4;\n" +
                    "varying vec2 textureCoordinate5;\n" +
                    "varying vec2 textureCoordinate6;\n" +
                    "void main()\n" +
                    "{\n" +
                    "    gl_Position = position;\n" +
                    "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                    "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
                    "    textureCoordinate3 = inputTextureCoordinate3.xy;\n" +
                    "    textureCoordinate4 = inputTextureCoordinate4.xy;\n" +
                    "    textureCoordinate5 = inputTextureCoordinate5.xy;\n" +
                    "    textureCoordinate6 = inputTextureCoordinate6.xy;\n" +
                    "}";

    /**
     * Location of the sampler uniform inputImageTexture6, fetched in onInit.
     */
    protected int textureHandle;
    /**
     * onDrawArraysPre activates GL_TEXTURE7 and sets the sampler to 7, so those calls must stay in
     * step with this value.
     */
    protected final int textureUnit;
    protected int coordHandle;
    /**
     * -1 means no texture of its own is loaded; onDrawArraysPre then binds the value of
     * mFBOHandler.getInputTextureId(5) instead.
     */
    protected int textureId = -1;
    /**
     * Native-order direct buffer of four (x,y) pairs, 32 bytes, replaced whole by setRotation and
     * setCoordinates.
     */
    protected ByteBuffer coordBuffer;

    /**
     * Kept after upload so onInit can upload it again; recycleBitmap frees it without touching the
     * GL texture.
     */
    protected Bitmap bitmap;

    public TextureOverlayFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);

        textureUnit = 7;

        // Six FBO inputs, indexes 0 to 5; index 5 is the fallback texture read in onDrawArraysPre.
        mFBOHandler.setInputCapacity(6);

        // Fills coordBuffer with unrotated, unflipped coordinates so a draw before any setter call
        // has data.
        setRotation(Rotation.NORMAL, false, false);
    }

    public TextureOverlayFilter(String fragmentShader) {
        this(VERTEX_SHADER, fragmentShader);
    }

    @Override
    public void onInit() {
        super.onInit();
        // Locations depend on the linked program, so they are fetched only after super.onInit.
        coordHandle = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate6");
        textureHandle = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture6");
        GLES20.glEnableVertexAttribArray(coordHandle);

        // A bitmap set before init, or kept from an earlier init, is queued for upload on the next
        // draw.
        if (bitmap != null && !bitmap.isRecycled()) {
            setBitmap(bitmap);
        }

    }

    public void setBitmap(final Bitmap bitmap) {
        // A recycled bitmap is ignored; null passes and clears the current texture on the next
        // draw.
        if (bitmap == null || !bitmap.isRecycled()) {
            // GL calls must run on the GL thread, so the work is deferred to the next draw.
            runOnDraw(
                    new Runnable() {
                        public void run() {
                            // Deleting the old texture first resets textureId, so the -1 check
                            // below uploads the new bitmap.
                            if (textureId != -1) {
                                int[] textures = new int[1];
                                textures[0] = textureId;
                                GLES20.glDeleteTextures(1, textures, 0);
                                textureId = -1;
                                TextureOverlayFilter.this.bitmap = null;
                            }

                            TextureOverlayFilter.this.bitmap = bitmap;
                            if (TextureOverlayFilter.this.bitmap == null ||
                                    TextureOverlayFilter.this.bitmap.isRecycled()) {
                                TextureOverlayFilter.this.bitmap = null;

                            } else if (textureId == -1) {
                                // Selects unit 7 before upload so the new texture is bound there.
                                GLES20.glActiveTexture(GLES20.GL_TEXTURE7);
                                // -1 asks loadTexture for a new texture name; false keeps the
                                // bitmap unrecycled so it can be uploaded again.
                                textureId = OpenGlUtils.loadTexture(
                                        TextureOverlayFilter.this.bitmap, -1,
                                        false);
                            }
                        }
                    });

        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Frees only the bitmap memory; the GL texture in textureId stays until setBitmap or
     * onDestroy.
     */
    public void recycleBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("GPUImageFilter", "onDestroy " + getClass().getSimpleName() + " starts");
        // delete texture
        int[] textures = new int[1];
        textures[0] = textureId;
        GLES20.glDeleteTextures(1, textures, 0);
        textureId = -1;
        Log.d("GPUImageFilter", "onDestroy " + getClass().getSimpleName() + " done");
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();

        int texture = textureId;

        // without an own texture, fall back to the texture at index 5
        if (textureId == -1) {
            // Example: before the first queued upload runs, textureId is -1 and the draw samples
            // whatever texture the FBO handler holds at input 5.
            texture = mFBOHandler.getInputTextureId(5);
        } else if (mFBOHandler.getInputTextureId(5) != -1) {
        }

        GLES20.glEnableVertexAttribArray(coordHandle);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE7);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);

        GLES20.glUniform1i(textureHandle, 7);

        ((Buffer) coordBuffer).position(0);
        // The position is reset to 0 first because GL reads from the buffer's current position;
        // stride 0 means tightly packed pairs.
        GLES20.glVertexAttribPointer(coordHandle, 2, GLES20.GL_FLOAT, false, 0, coordBuffer);
    }

    public void setRotation(final Rotation rotation,
                            final boolean flipHorizontal, final boolean flipVertical) {

        float[] coords = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);

        // 32 bytes hold 8 floats of 4 bytes; native order lets GL read the floats correctly.
        ByteBuffer bb = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        // Flipping the float view sets its limit to 8, while the byte buffer keeps position 0,
        // which is where GL starts reading.
        fb.put(coords);
        ((Buffer) fb).flip();

        coordBuffer = bb;
    }

    public void setCoordinates(float[] coords) {
        // Requires exactly four (x,y) pairs; the copy means later changes to the caller's array
        // don't reach the buffer.
        Preconditions.check(coords.length == 8, "");

        float[] masterCoords = new float[8];
        System.arraycopy(coords, 0, masterCoords, 0, 8);

        ByteBuffer bb = ByteBuffer.allocateDirect(masterCoords.length * 4).order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(masterCoords);
        ((Buffer) fb).flip();

        coordBuffer = bb;
    }

}
