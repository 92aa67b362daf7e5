/*
 * Extends the base filter with a fourth texture input, sampled as inputImageTexture4 on texture
 * unit 5 with its own coordinate attribute. The texture comes from an uploaded bitmap when one
 * exists, otherwise from slot 3 of the framebuffer handler, which the constructor sizes to four
 * slots. setBitmap only queues the upload with runOnDraw, so the GL work happens on the render
 * thread at the next draw. onInit replays it after the program is rebuilt, and onDestroy deletes
 * the texture but keeps the bitmap so a later init can upload it again.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.util.Rotation;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

// Filter that binds a texture from a bitmap (or from the chain) as its fourth input
public class BitmapTextureFilter extends GPUImageFilter {

    private static final String VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "attribute vec4 inputTextureCoordinate2;\n" +
            "attribute vec4 inputTextureCoordinate3;\n" +
            "attribute vec4 inputTextureCoordinate4;\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 textureCoordinate2;\n" +
            "varying vec2 textureCoordinate3;\n" +
            "varying vec2 textureCoordinate4;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
            "    textureCoordinate3 = inputTextureCoordinate3.xy;\n" +
            "    textureCoordinate4 = inputTextureCoordinate4.xy;\n" +
            "}";

    /**
     * Attribute and uniform handles are looked up in onInit from the linked program and are only
     * valid after init.
     */
    protected int textureCoordinate4Location;
    protected int inputImageTexture4Location;

    protected ByteBuffer textureCoordinateBuffer;
    protected Bitmap bitmap;
    /**
     * Added to GL_TEXTURE0, so the bitmap texture is bound on unit 5 both during upload and during
     * drawing.
     */
    protected final int textureUnit = 5;
    /**
     * -1 means no bitmap texture is on the GPU, which makes onDrawArraysPre fall back to the chain
     * input.
     */
    protected int bitmapTextureId = -1;

    public BitmapTextureFilter(final String fragmentShader) {
        this(VERTEX_SHADER, fragmentShader);
    }

    /**
     * @param vertexShader   Vertex shader implementation, the texture coordinates system should remain the same, otherwise reimplement setRotationAndFlip
     * @param fragmentShader Fragment shader implementation
     */
    public BitmapTextureFilter(final String vertexShader, final String fragmentShader) {
        super(vertexShader, fragmentShader);
        // Four slots let an upstream filter feed index 3 through addTarget; without them
        // setInputFramebuffer at index 3 would fail.
        mFBOHandler.setInputCapacity(4);
        // Fills the coordinate buffer up front so the first draw never finds it null.
        setRotationAndFlip(Rotation.NORMAL, false, false);
    }

    @Override
    public void onInit() {
        super.onInit();
        textureCoordinate4Location = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate4");
        inputImageTexture4Location = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture4");
        // Enable and set the texture coordinates
        GLES20.glEnableVertexAttribArray(textureCoordinate4Location);

        // A bitmap kept from before a re-init is uploaded again; a recycled one is skipped because
        // it can no longer be read.
        if (bitmap != null && !bitmap.isRecycled()) {
            setBitmap(bitmap);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("GPUImageFilter", "onDestroy " + this.getClass().getSimpleName() + " starts");
        GLES20.glDeleteTextures(1, new int[]{bitmapTextureId}, 0);
        bitmapTextureId = -1;
        Log.d("GPUImageFilter", "onDestroy " + this.getClass().getSimpleName() + " done");
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        // The bitmap texture wins over the chain texture; when both exist the chain one is ignored
        // and only logged.
        int textureId = bitmapTextureId;
        if (textureId == -1) {
            textureId = mFBOHandler.getInputTextureId(3);
        } else if (mFBOHandler.getInputTextureId(3) != -1) {
            Log.d(TAG, "There are two texture ids. One from bitmap and another from the chain.");
        }
        // Enable and set the texture coordinates
        GLES20.glEnableVertexAttribArray(textureCoordinate4Location);
        // Bind the fourth input texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Points the sampler at texture unit 5, the same unit bound just above.
        GLES20.glUniform1i(inputImageTexture4Location, textureUnit);
        // glVertexAttribPointer reads from the buffer's current position, so the buffer is rewound
        // to the first vertex.
        textureCoordinateBuffer.position(0);
        GLES20.glVertexAttribPointer(textureCoordinate4Location, 2, GLES20.GL_FLOAT, false, 0, textureCoordinateBuffer);
    }

    public void setBitmap(final Bitmap bitmap) {
        // A recycled bitmap is ignored and nothing is queued; null is queued and ends up removing
        // the current texture.
        if (bitmap == null || !bitmap.isRecycled()) {
            runOnDraw(new Runnable() {

                @Override
                public void run() {
                    // The earlier texture is freed before the new bitmap replaces it, so repeated
                    // calls do not keep old textures alive.
                    if (bitmapTextureId != -1) {
                        GLES20.glDeleteTextures(1, new int[]{bitmapTextureId}, 0);
                        bitmapTextureId = -1;
                        BitmapTextureFilter.this.bitmap = null;
                    }
                    BitmapTextureFilter.this.bitmap = bitmap;
                    if (BitmapTextureFilter.this.bitmap == null || BitmapTextureFilter.this.bitmap.isRecycled()) {
                        BitmapTextureFilter.this.bitmap = null;
                        return;
                    }
                    if (bitmapTextureId == -1) {
                        // The upload happens with unit 5 active, the same unit onDrawArraysPre
                        // binds for drawing.
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureUnit);
                        bitmapTextureId = OpenGlUtils.loadTexture(BitmapTextureFilter.this.bitmap, -1, false);

                    }
                }
            });
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Recycles the bitmap and forgets it but leaves bitmapTextureId as is, so the uploaded texture
     * keeps being drawn until setBitmap or onDestroy replaces it.
     */
    public void recycleBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    public void setRotationAndFlip(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {

        // Eight floats, an (s, t) pair for each of the four corners, which fills the 32 bytes
        // allocated below at 4 bytes per float.
        float textureData[] = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);

        ByteBuffer textureBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder());
        FloatBuffer textureBufferIndex = textureBuffer.asFloatBuffer();

        textureBufferIndex.put(textureData);
        textureBufferIndex.flip();

        // A new buffer is swapped in rather than the old one overwritten; the ByteBuffer itself is
        // kept because writing through its float view leaves its own position at 0.
        textureCoordinateBuffer = textureBuffer;
    }
}
