/*
 * Adds a second image to a one-pass filter: the fragment shader can sample it through the
 * inputImageTexture2 sampler on texture unit 3, using its own texture coordinates. That second
 * image is either a bitmap uploaded by setBitmap or, when none is uploaded, the texture wired into
 * input slot 1. The constructor reserves two inputs and builds default coordinates. onInit looks
 * up the attribute and sampler and uploads a kept bitmap again. setBitmap queues its upload
 * through runOnDraw, so GL work happens on the drawing thread. Before every draw, onDrawArraysPre
 * binds whichever texture applies. mFilterSourceTexture2 is -1 whenever no uploaded texture
 * exists.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.util.Rotation;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

/**
 * Graph filter with a second input on texture unit 3: the bitmap from setBitmap, or else input
 * slot 1.
 */
public class GPUImageTwoInputFilter extends GPUImageFilter {

    /**
     * Passes both coordinate pairs through unchanged; only their xy parts reach the fragment
     * shader.
     */
    private static final String VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "attribute vec4 inputTextureCoordinate2;\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 textureCoordinate2;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
            "}";

    /**
     * Location of inputTextureCoordinate2, read in onInit and used on every draw.
     */
    protected int mFilterSecondTextureCoordinateAttribute;
    /**
     * Location of the inputImageTexture2 sampler. If the fragment shader does not declare it, GL
     * returns -1 and later glUniform1i calls on it are ignored.
     */
    protected int mFilterInputTextureUniform2;
    /**
     * -1 means no uploaded texture, and onDrawArraysPre then falls back to input slot 1.
     */
    protected int mFilterSourceTexture2 = -1;
    /**
     * A direct buffer of 32 bytes, holding eight floats for the four corners. It is rebuilt by
     * setRotation.
     */
    protected ByteBuffer mTexture2CoordinatesBuffer;
    /**
     * Set only on the drawing thread, after an upload succeeds. Kept so that onInit can upload it
     * again, for example after onDestroy.
     */
    protected Bitmap mBitmap;

    /**
     * Uses the default vertex shader, so the fragment shader should read the textureCoordinate2
     * varying.
     */
    public GPUImageTwoInputFilter(String fragmentShader) {
        this(VERTEX_SHADER, fragmentShader);
    }

    public GPUImageTwoInputFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
        // Two inputs, so that slot 1 can feed the second sampler when no bitmap is set.
        mFBOHandler.setInputCapacity(2);
        // Fills mTexture2CoordinatesBuffer before the first draw, because onDrawArraysPre rewinds
        // it without a null check.
        setRotation(Rotation.NORMAL, false, false);
    }

    @Override
    public void onInit() {
        super.onInit();
        mFilterSecondTextureCoordinateAttribute = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate2");
        mFilterInputTextureUniform2 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
        GLES20.glEnableVertexAttribArray(mFilterSecondTextureCoordinateAttribute);
        // After onDestroy, mFilterSourceTexture2 is -1 but mBitmap is still held, so the upload is
        // queued again here.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            setBitmap(mBitmap);
        }
    }

    /**
     * A recycled bitmap is ignored; null drops the texture, so input slot 1 is read again.
     */
    public void setBitmap(final Bitmap bitmap) {
        // A recycled bitmap returns before anything is queued, so the current texture and mBitmap
        // stay as they were.
        if (bitmap != null && bitmap.isRecycled()) {
            return;
        }
        // GL calls need the thread that owns the context, so the swap runs later, from the draw
        // queue.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                mFilterSourceTexture2 = replaceTexture(mFilterSourceTexture2, bitmap, GLES20.GL_TEXTURE3);
                // mBitmap follows the outcome. For null, replaceTexture returns -1 and mBitmap is
                // cleared, so a later onInit uploads nothing.
                mBitmap = mFilterSourceTexture2 == -1 ? null : bitmap;
            }
        });
    }

    /**
     * Deletes the texture held (if any) and uploads the bitmap on the given unit; -1 when there is
     * none to upload.
     */
    static int replaceTexture(int texture, Bitmap bitmap, int unit) {
        // -1 is the "no texture" value, so nothing is deleted on the first upload.
        if (texture != -1) {
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
        }
        // Checked after the deletion, so null or recycled input clears the old texture and leaves
        // no replacement.
        if (bitmap == null || bitmap.isRecycled()) {
            return -1;
        }
        // Makes unit 3 active before loadTexture binds the new texture, so the bind does not
        // disturb another unit. The -1 asks for a new texture name, and false leaves the bitmap
        // unrecycled so it can be uploaded again.
        GLES20.glActiveTexture(unit);
        return OpenGlUtils.loadTexture(bitmap, -1, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(1, new int[]{mFilterSourceTexture2}, 0);
        // Reset so that neither replaceTexture nor onDrawArraysPre uses the deleted name. mBitmap
        // is deliberately kept.
        mFilterSourceTexture2 = -1;
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        // Example: with no bitmap set, mFilterSourceTexture2 is -1, so whatever texture the
        // handler holds in slot 1 is sampled.
        int texture = mFilterSourceTexture2 == -1 ? mFBOHandler.getInputTextureId(1) : mFilterSourceTexture2;
        GLES20.glEnableVertexAttribArray(mFilterSecondTextureCoordinateAttribute);
        // The unit activated here and the value 3 given to the sampler must change together, or
        // the shader samples a different texture.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(mFilterInputTextureUniform2, 3);
        // glVertexAttribPointer reads from the buffer's current position, so the buffer is rewound
        // on each draw.
        mTexture2CoordinatesBuffer.position(0);
        GLES20.glVertexAttribPointer(mFilterSecondTextureCoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0, mTexture2CoordinatesBuffer);
    }

    /**
     * Applies only to the second image's coordinates. The main input's rotation is untouched.
     */
    public void setRotation(final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
        mTexture2CoordinatesBuffer = coordinatesBuffer(rotation, flipHorizontal, flipVertical);
    }

    static ByteBuffer coordinatesBuffer(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        // Eight floats of four bytes each make 32 bytes. Native byte order lets GL read the floats
        // as written.
        ByteBuffer buffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder());
        FloatBuffer floats = buffer.asFloatBuffer();
        floats.put(TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical));
        // Flipping the float view leaves the byte buffer itself at position 0, with its limit at
        // 32.
        floats.flip();
        return buffer;
    }
}
