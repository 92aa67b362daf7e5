/*
 * Extends the seven-input makeup filter with an eighth sampled input, so the shader draws with
 * eight textures, each with its own coordinate stream. The vertex shader passes eight coordinate
 * attributes straight through as varyings. The eighth input's coordinates live in a float array
 * that is rotated or flipped, copied into a direct FloatBuffer and uploaded to a GL array buffer
 * on each coordinate setup. The sampled texture is a bitmap uploaded on unit 9 or, when none is
 * loaded, the FBO handler's texture for input index 7; setters defer their GL work through
 * runOnDraw, and onInit must precede onInitialized, which fills the buffer onInit allocates.
 */
package com.selverel.MFELiveMakeup.Filters;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.selverel.MFELiveMakeup.Utils.TextureRotationUtilAddon;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.util.Rotation;

public class GPUImageDrawMakeupEightInputFilter extends GPUImageDrawMakeupSevenInputFilter {

    /**
     * Copies each of the eight .xy pairs through unchanged; the eighth sampler the fragment shader
     * reads is looked up in onInit under the name inputImageTexture8.
     */
    private static final String VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "attribute vec4 inputTextureCoordinate2;\n"
            + "attribute vec4 inputTextureCoordinate3;\n"
            + "attribute vec4 inputTextureCoordinate4;\n"
            + "attribute vec4 inputTextureCoordinate5;\n"
            + "attribute vec4 inputTextureCoordinate6;\n"
            + "attribute vec4 inputTextureCoordinate7;\n"
            + "attribute vec4 inputTextureCoordinate8;\n"
            + "varying vec2 textureCoordinate;\n"
            + "varying vec2 textureCoordinate2;\n"
            + "varying vec2 textureCoordinate3;\n"
            + "varying vec2 textureCoordinate4;\n"
            + "varying vec2 textureCoordinate5;\n"
            + "varying vec2 textureCoordinate6;\n"
            + "varying vec2 textureCoordinate7;\n"
            + "varying vec2 textureCoordinate8;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "    textureCoordinate2 = inputTextureCoordinate2.xy;\n"
            + "    textureCoordinate3 = inputTextureCoordinate3.xy;\n"
            + "    textureCoordinate4 = inputTextureCoordinate4.xy;\n"
            + "    textureCoordinate5 = inputTextureCoordinate5.xy;\n"
            + "    textureCoordinate6 = inputTextureCoordinate6.xy;\n"
            + "    textureCoordinate7 = inputTextureCoordinate7.xy;\n"
            + "    textureCoordinate8 = inputTextureCoordinate8.xy;\n"
            + "}";

    protected int mFilterEighthTextureCoordinateAttribute;
    protected int mFilterInputTextureUniform8;
    /**
     * A value of -1 means no bitmap texture is loaded, and onDrawArraysPre then samples the FBO
     * handler's input 7 instead.
     */
    protected int mFilterSourceTexture8 = -1;
    protected int[] mTexture8BufferReference = new int[1];
    /**
     * Eight floats, an s,t pair for each of four vertices, held in the orientation recorded by
     * mTexture8Rotation and the two flip flags.
     */
    protected float[] mTexture8BufferArray;
    protected Bitmap mBitmap7;
    /**
     * These record the orientation the array currently holds, so setRotation7 converts from it
     * rather than from NORMAL.
     */
    protected Rotation mTexture8Rotation = Rotation.NORMAL;
    protected boolean mTexture8FlipHorizontal = false;
    protected boolean mTexture8FlipVertical = false;
    /**
     * Matches the GL_TEXTURE9 unit and the sampler value 9 used in onDrawArraysPre and setBitmap7.
     */
    protected final int EIGHTH_TEXTURE_UNIT = 9;
    protected FloatBuffer mTexture8Buffer;

    public GPUImageDrawMakeupEightInputFilter(final String vertexShader, final String fragmentShader) {
        super(vertexShader, fragmentShader);
        // Sets the FBO handler to eight inputs, in line with the zero-based index 7 read in
        // onDrawArraysPre.
        mFBOHandler.setInputCapacity(8);
        mTexture8BufferArray = new float[8];
        // Queues the starting orientation; the runnable runs on a later draw pass, not during
        // construction.
        setRotation7(Rotation.NORMAL, false, false);
    }

    public GPUImageDrawMakeupEightInputFilter(final String fragmentShader) {
        // Uses the eight-coordinate pass-through vertex shader above.
        this(VERTEX_SHADER, fragmentShader);
    }

    @Override
    public void onInit() {
        // The program must exist before the attribute and uniform lookups below, so the superclass
        // setup runs first.
        super.onInit();

        GLES20.glGenBuffers(1, mTexture8BufferReference, 0);

        mFilterEighthTextureCoordinateAttribute = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate8");
        mFilterInputTextureUniform8 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture8");

        GLES20.glEnableVertexAttribArray(mFilterEighthTextureCoordinateAttribute);

        // Direct, native-order storage that GL can read; sized in bytes, so 8 floats need 32.
        mTexture8Buffer = ByteBuffer.allocateDirect(mTexture8BufferArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

        // A bitmap already held is handed back to setBitmap7 so a texture is created for it on the
        // next draw pass.
        if (mBitmap7 != null && !mBitmap7.isRecycled()) {
            setBitmap7(mBitmap7);
        }
    }

    @Override
    public void onInitialized() {
        super.onInitialized();

        // Copies the coordinate array into the buffer allocated in onInit; before onInit that
        // buffer is still null.
        setTexture8Buffer();
    }

    public void setBitmap7(final Bitmap bitmap) {
        // Only a recycled bitmap is rejected outright; null is accepted, clears the input and
        // leaves onDrawArraysPre on the FBO texture.
        if (bitmap == null || !bitmap.isRecycled()) {
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    // Frees any earlier bitmap texture first, so this input holds at most one
                    // texture at a time.
                    if (mFilterSourceTexture8 != -1) {
                        GLES20.glDeleteTextures(1, new int[]{mFilterSourceTexture8}, 0);
                        mFilterSourceTexture8 = -1;

                        mBitmap7 = null;
                    }

                    mBitmap7 = bitmap;
                    if (mBitmap7 != null && !mBitmap7.isRecycled()) {
                        if (mFilterSourceTexture8 == -1) {
                            GLES20.glActiveTexture(GLES20.GL_TEXTURE9);
                            // The -1 asks OpenGlUtils for a new texture name and false leaves the
                            // bitmap unrecycled, so mBitmap7 can be uploaded again from onInit.
                            mFilterSourceTexture8 = OpenGlUtils.loadTexture(mBitmap7, -1, false);
                        }
                    } else {
                        mBitmap7 = null;
                    }
                }
            });
        }
    }

    public Bitmap getBitmap7() { return mBitmap7; }

    /**
     * Frees only the bitmap's pixels; the GL texture stays until setBitmap7 or onDestroy deletes
     * it.
     */
    public void recycleBitmap7() {
        if (mBitmap7 != null && !mBitmap7.isRecycled()) {
            mBitmap7.recycle();
            mBitmap7 = null;
        }
    }

    /**
     * Reallocates only when the array length changed, e.g. a 12-float array gets a 48-byte buffer
     * in place of the 32-byte one; clear, put and flip then leave position 0 and the limit at the
     * array length.
     */
    protected void setTexture8Buffer() {
        if (mTexture8Buffer.capacity() != mTexture8BufferArray.length) {
            mTexture8Buffer = ByteBuffer.allocateDirect(mTexture8BufferArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        mTexture8Buffer.clear();
        mTexture8Buffer.put(mTexture8BufferArray);
        mTexture8Buffer.flip();
    }

    @Override
    public void onDestroy() {
        // The superclass cleanup runs first, then this input's texture and coordinate buffer are
        // released and the id reset to -1.
        super.onDestroy();
        GLES20.glDeleteTextures(1, new int[]{ mFilterSourceTexture8 }, 0);
        mFilterSourceTexture8 = -1;

        GLES20.glDeleteBuffers(1, mTexture8BufferReference, 0);
    }

    @Override
    protected void setupGLTextureCoordinates() {
        super.setupGLTextureCoordinates();

        // glBufferData takes a byte count: 8 floats give 32.
        int size8 = mTexture8Buffer.capacity() * 4;

        mTexture8Buffer.position(0);
        // The buffer must be bound before glBufferData and glVertexAttribPointer, because the
        // pointer's offset 0 refers to the bound array buffer rather than client memory.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mTexture8BufferReference[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, size8, mTexture8Buffer, GLES20.GL_DYNAMIC_DRAW);

        GLES20.glEnableVertexAttribArray(mFilterEighthTextureCoordinateAttribute);
        // Two floats per vertex, tightly packed with stride 0, read as s,t.
        GLES20.glVertexAttribPointer(mFilterEighthTextureCoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0, 0);
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();

        // Without a bitmap texture, use the FBO output for this input
        int textureId8 = mFilterSourceTexture8;
        if (textureId8 == -1) {
            textureId8 = mFBOHandler.getInputTextureId(7);
        } else if (mFBOHandler.getInputTextureId(7) != -1) {
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE9);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId8);
        // The sampler uniform takes the unit index 9, not the GL_TEXTURE9 enum, and must match the
        // unit activated just above.
        GLES20.glUniform1i(mFilterInputTextureUniform8, 9);
    }

    public void setRotation7(final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (mTexture8BufferArray != null) {
                    // Converts from the orientation last applied to the requested one; the fields
                    // are updated only afterwards, so the next call starts from what the array
                    // really holds.
                    mTexture8BufferArray = TextureRotationUtilAddon.getRotatedTextureArray(
                            mTexture8BufferArray,
                            mTexture8Rotation,
                            mTexture8FlipHorizontal,
                            mTexture8FlipVertical,
                            rotation,
                            flipHorizontal,
                            flipVertical
                    );
                    setTexture8Buffer();
                }
                mTexture8Rotation = rotation;
                mTexture8FlipHorizontal = flipHorizontal;
                mTexture8FlipVertical = flipVertical;
            }
        });
    }

    @Override
    public void setVertexArray(final float[] vArray) {
        super.setVertexArray(vArray);
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Map vertex positions from [-1, 1] to texture coordinates in [0, 1] with y flipped
                float texCoords[] = vArray.clone();
                // Steps through x,y pairs, so vArray needs an even length; e.g. vertex (-1,-1)
                // becomes (0,1) and (1,1) becomes (1,0).
                for (int i = 0; i < vArray.length; i += 2) {
                    texCoords[i+0] = (vArray[i+0]+1)/2;
                    texCoords[i+1] = (-vArray[i+1]+1)/2;
                }

                // The derived coordinates are in NORMAL orientation, so they are turned into the
                // stored rotation and flips while the state fields stay as they are.
                mTexture8BufferArray = TextureRotationUtilAddon.getRotatedTextureArray(
                        texCoords, Rotation.NORMAL, false, false,
                        mTexture8Rotation, mTexture8FlipHorizontal, mTexture8FlipVertical);

                setTexture8Buffer();
            }
        });
    }

    @Override
    public void setTextureArrayAtIndex(final int actionIndex, final float[] tArray) {
        super.setTextureArrayAtIndex(actionIndex, tArray);
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Only action index 6 feeds this eighth input; the clone keeps later edits to the
                // caller's array out of the buffer.
                switch (actionIndex) {
                    case 6:
                        mTexture8BufferArray = tArray.clone();
                        setTexture8Buffer();
                        break;
                }
            }
        });
    }
}
