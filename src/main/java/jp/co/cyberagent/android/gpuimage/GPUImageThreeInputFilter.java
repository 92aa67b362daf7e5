/*
 * Adds a third texture coordinate attribute and sampler to the two-input filter and binds them in
 * onDrawArraysPre on every draw, just before the draw call. setBitmap2 uploads the third texture
 * on the draw thread, and onInit uploads the kept bitmap again, so a new GL context gets it back
 * without another setBitmap2 call.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

import jp.co.cyberagent.android.gpuimage.util.Rotation;

/**
 * Graph filter with a third input on texture unit 4: the bitmap from setBitmap2, or else input
 * slot 2.
 */
public class GPUImageThreeInputFilter extends GPUImageTwoInputFilter {

    /**
     * Passes the three coordinate sets through unchanged for the fragment shader to sample.
     */
    private static final String VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "attribute vec4 inputTextureCoordinate2;\n" +
            "attribute vec4 inputTextureCoordinate3;\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 textureCoordinate2;\n" +
            "varying vec2 textureCoordinate3;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
            "    textureCoordinate3 = inputTextureCoordinate3.xy;\n" +
            "}";

    protected int mFilterThirdTextureCoordinateAttribute;
    protected int mFilterInputTextureUniform3;
    /**
     * -1 means no bitmap texture, so input slot 2 is read instead.
     */
    protected int mFilterSourceTexture3 = -1;
    /**
     * Set in the constructor and by every setRotation2; onDrawArraysPre reads it on each draw.
     */
    protected ByteBuffer mTexture3CoordinatesBuffer;
    /**
     * Kept so onInit can upload it again.
     */
    protected Bitmap mBitmap2;

    public GPUImageThreeInputFilter(String fragmentShader) {
        this(VERTEX_SHADER, fragmentShader);
    }

    public GPUImageThreeInputFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
        // Slots 0 to 2; slot 2 is read only while no bitmap texture is set.
        mFBOHandler.setInputCapacity(3);
        // Default coordinates for the third input, so the buffer exists before the first draw.
        setRotation2(Rotation.NORMAL, false, false);
    }

    @Override
    public void onInit() {
        super.onInit();
        // Looked up after super.onInit, once the program exists.
        mFilterThirdTextureCoordinateAttribute = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate3");
        mFilterInputTextureUniform3 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture3");
        GLES20.glEnableVertexAttribArray(mFilterThirdTextureCoordinateAttribute);
        // A recycled bitmap cannot be uploaded again and is skipped.
        if (mBitmap2 != null && !mBitmap2.isRecycled()) {
            setBitmap2(mBitmap2);
        }
    }

    /**
     * A recycled bitmap is ignored; null drops the texture, so input slot 2 is read again.
     */
    public void setBitmap2(final Bitmap bitmap) {
        // Returns before queuing anything, so a texture set earlier stays.
        if (bitmap != null && bitmap.isRecycled()) {
            return;
        }
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                mFilterSourceTexture3 = replaceTexture(mFilterSourceTexture3, bitmap, GLES20.GL_TEXTURE4);
                // The bitmap is kept only when the returned texture is not -1, so onInit
                // re-uploads nothing after that.
                mBitmap2 = mFilterSourceTexture3 == -1 ? null : bitmap;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(1, new int[]{mFilterSourceTexture3}, 0);
        // Reset so a later draw falls back to input slot 2.
        mFilterSourceTexture3 = -1;
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        // A bitmap texture takes precedence over slot 2.
        int texture = mFilterSourceTexture3 == -1 ? mFBOHandler.getInputTextureId(2) : mFilterSourceTexture3;
        GLES20.glEnableVertexAttribArray(mFilterThirdTextureCoordinateAttribute);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // The sampler gets 4 to match GL_TEXTURE4, the unit just bound.
        GLES20.glUniform1i(mFilterInputTextureUniform3, 4);
        // Reset because the GL binding reads from the buffer's position.
        mTexture3CoordinatesBuffer.position(0);
        GLES20.glVertexAttribPointer(mFilterThirdTextureCoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0, mTexture3CoordinatesBuffer);
    }

    public void setRotation2(final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
        // Takes effect at the next draw.
        mTexture3CoordinatesBuffer = coordinatesBuffer(rotation, flipHorizontal, flipVertical);
    }
}
