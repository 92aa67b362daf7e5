/*
 * Adds a fifth sampled input to the four-input makeup filter: its vertex shader forwards five
 * coordinate attributes as varyings, and this class supplies the fifth set and its texture. The
 * coordinates start as an eight-float array that is rotated, flipped, replaced by action index or
 * derived from vertex positions, then copied into a direct FloatBuffer and uploaded to their own
 * GL array buffer whenever coordinates are set up. At draw time texture unit 6 gets either the
 * uploaded bitmap texture or, lacking one, the FBO handler's texture for input index 4.
 * GL-touching setters are deferred with runOnDraw, and onInit allocates the buffer that
 * onInitialized then fills.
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

public class GPUImageDrawMakeupFiveInputFilter extends GPUImageDrawMakeupFourInputFilter {

    /**
     * Forwards the five .xy pairs unchanged; the fifth sampler is looked up in onInit as
     * inputImageTexture5.
     */
    private static final String VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "attribute vec4 inputTextureCoordinate2;\n"
            + "attribute vec4 inputTextureCoordinate3;\n"
            + "attribute vec4 inputTextureCoordinate4;\n"
            + "attribute vec4 inputTextureCoordinate5;\n"
            + "varying vec2 textureCoordinate;\n"
            + "varying vec2 textureCoordinate2;\n"
            + "varying vec2 textureCoordinate3;\n"
            + "varying vec2 textureCoordinate4;\n"
            + "varying vec2 textureCoordinate5;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "    textureCoordinate2 = inputTextureCoordinate2.xy;\n"
            + "    textureCoordinate3 = inputTextureCoordinate3.xy;\n"
            + "    textureCoordinate4 = inputTextureCoordinate4.xy;\n"
            + "    textureCoordinate5 = inputTextureCoordinate5.xy;\n"
            + "}";

    protected int mFilterFifthTextureCoordinateAttribute;
    protected int mFilterInputTextureUniform5;
    /**
     * Holding -1 means no bitmap texture exists, so onDrawArraysPre binds the FBO handler's input
     * 4 instead.
     */
    protected int mFilterSourceTexture5 = -1;
    protected int[] mTexture5BufferReference = new int[1];
    /**
     * Four vertices times an s,t pair each, stored in the orientation named by mTexture5Rotation
     * and its flip flags.
     */
    protected float[] mTexture5BufferArray;
    protected Bitmap mBitmap4;
    /**
     * Tracks the orientation already applied to mTexture5BufferArray, which setRotation4 uses as
     * its starting point.
     */
    protected Rotation mTexture5Rotation = Rotation.NORMAL;
    protected boolean mTexture5FlipHorizontal = false;
    protected boolean mTexture5FlipVertical = false;
    /**
     * Agrees with GL_TEXTURE6 and the sampler value 6 used when loading and binding this input.
     */
    protected final int FIFTH_TEXTURE_UNIT = 6;
    protected FloatBuffer mTexture5Buffer;

    public GPUImageDrawMakeupFiveInputFilter(final String vertexShader, final String fragmentShader) {
        super(vertexShader, fragmentShader);
        // Five inputs, so the zero-based index 4 read in onDrawArraysPre is the last one.
        mFBOHandler.setInputCapacity(5);
        mTexture5BufferArray = new float[8];
        // Deferred through runOnDraw, so the orientation is applied on a later draw pass.
        setRotation4(Rotation.NORMAL, false, false);
    }

    public GPUImageDrawMakeupFiveInputFilter(final String fragmentShader) {
        this(VERTEX_SHADER, fragmentShader);
    }

    @Override
    public void onInit() {
        // getProgram must return a linked program before the lookups below, hence the superclass
        // call comes first.
        super.onInit();

        GLES20.glGenBuffers(1, mTexture5BufferReference, 0);

        mFilterFifthTextureCoordinateAttribute = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate5");
        mFilterInputTextureUniform5 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture5");

        GLES20.glEnableVertexAttribArray(mFilterFifthTextureCoordinateAttribute);

        // 8 floats at 4 bytes each give a 32-byte direct buffer in native byte order.
        mTexture5Buffer = ByteBuffer.allocateDirect(mTexture5BufferArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

        // A bitmap kept from before is passed back through setBitmap4 so its texture is rebuilt on
        // the next draw pass.
        if (mBitmap4 != null && !mBitmap4.isRecycled()) {
            setBitmap4(mBitmap4);
        }
    }

    @Override
    public void onInitialized() {
        super.onInitialized();

        // Fills the buffer created in onInit; it would still be null if onInit had not run.
        setTexture5Buffer();
    }

    public void setBitmap4(final Bitmap bitmap) {
        // A recycled bitmap is ignored, while null goes through and removes the bitmap texture.
        if (bitmap == null || !bitmap.isRecycled()) {
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    // Deletes the previous texture so replacing the bitmap does not leave an
                    // unused texture behind.
                    if (mFilterSourceTexture5 != -1) {
                        GLES20.glDeleteTextures(1, new int[]{mFilterSourceTexture5}, 0);
                        mFilterSourceTexture5 = -1;

                        mBitmap4 = null;
                    }

                    mBitmap4 = bitmap;
                    if (mBitmap4 != null && !mBitmap4.isRecycled()) {
                        if (mFilterSourceTexture5 == -1) {
                            GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
                            // With -1 OpenGlUtils generates a fresh texture, and false keeps the
                            // bitmap alive for a later upload.
                            mFilterSourceTexture5 = OpenGlUtils.loadTexture(mBitmap4, -1, false);
                        }
                    } else {
                        mBitmap4 = null;
                    }
                }
            });
        }
    }

    public Bitmap getBitmap4() { return mBitmap4; }

    /**
     * Recycles the pixels only; the existing GL texture keeps being drawn until it is deleted
     * elsewhere.
     */
    public void recycleBitmap4() {
        if (mBitmap4 != null && !mBitmap4.isRecycled()) {
            mBitmap4.recycle();
            mBitmap4 = null;
        }
    }

    /**
     * Reallocates when the array length no longer matches, e.g. 8 floats to 16 means a 64-byte
     * buffer; flip sets position 0 and the limit to the float count.
     */
    protected void setTexture5Buffer() {
        if (mTexture5Buffer.capacity() != mTexture5BufferArray.length) {
            mTexture5Buffer = ByteBuffer.allocateDirect(mTexture5BufferArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        mTexture5Buffer.clear();
        mTexture5Buffer.put(mTexture5BufferArray);
        mTexture5Buffer.flip();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After the superclass cleanup, this input's texture and array buffer are deleted and the
        // id returns to -1.
        GLES20.glDeleteTextures(1, new int[]{ mFilterSourceTexture5 }, 0);
        mFilterSourceTexture5 = -1;

        GLES20.glDeleteBuffers(1, mTexture5BufferReference, 0);
    }

    @Override
    protected void setupGLTextureCoordinates() {
        super.setupGLTextureCoordinates();

        // Byte size for glBufferData: 8 floats times 4 bytes is 32.
        int size5 = mTexture5Buffer.capacity() * 4;

        mTexture5Buffer.position(0);
        // Binding first matters: both the data upload and the attribute pointer's offset 0 apply
        // to the currently bound GL_ARRAY_BUFFER.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mTexture5BufferReference[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, size5, mTexture5Buffer, GLES20.GL_DYNAMIC_DRAW);

        GLES20.glEnableVertexAttribArray(mFilterFifthTextureCoordinateAttribute);
        // Each vertex reads two consecutive floats from offset 0 of the uploaded buffer.
        GLES20.glVertexAttribPointer(mFilterFifthTextureCoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0, 0);
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();

        // Without a bitmap texture, use the FBO output for this input
        int textureId5 = mFilterSourceTexture5;
        if (textureId5 == -1) {
            textureId5 = mFBOHandler.getInputTextureId(4);
        } else if (mFBOHandler.getInputTextureId(4) != -1) {
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId5);
        // Passes the unit number 6 to the sampler, matching the GL_TEXTURE6 unit bound above.
        GLES20.glUniform1i(mFilterInputTextureUniform5, 6);
    }

    public void setRotation4(final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (mTexture5BufferArray != null) {
                    // Rotates the array from its recorded orientation to the new one before
                    // storing the new state; reversing that order would apply the change on top of
                    // the wrong baseline.
                    mTexture5BufferArray = TextureRotationUtilAddon.getRotatedTextureArray(
                            mTexture5BufferArray,
                            mTexture5Rotation,
                            mTexture5FlipHorizontal,
                            mTexture5FlipVertical,
                            rotation,
                            flipHorizontal,
                            flipVertical
                    );
                    setTexture5Buffer();
                }
                mTexture5Rotation = rotation;
                mTexture5FlipHorizontal = flipHorizontal;
                mTexture5FlipVertical = flipVertical;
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
                // Reads x,y pairs, so the array length must be even; e.g. vertex (1,-1) gives
                // texture coordinate (1,1) and (-1,1) gives (0,0).
                for (int i = 0; i < vArray.length; i += 2) {
                    texCoords[i+0] = (vArray[i+0]+1)/2;
                    texCoords[i+1] = (-vArray[i+1]+1)/2;
                }

                // Starts from NORMAL because the derived coordinates carry no rotation, then
                // applies the stored rotation and flips without changing those fields.
                mTexture5BufferArray = TextureRotationUtilAddon.getRotatedTextureArray(
                        texCoords, Rotation.NORMAL, false, false,
                        mTexture5Rotation, mTexture5FlipHorizontal, mTexture5FlipVertical);

                setTexture5Buffer();
            }
        });
    }

    @Override
    public void setTextureArrayAtIndex(final int actionIndex, final float[] tArray) {
        super.setTextureArrayAtIndex(actionIndex, tArray);
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Action index 3 is the only one that updates this fifth input; any other index
                // leaves its coordinates as they are.
                switch (actionIndex) {
                    case 3:
                        mTexture5BufferArray = tArray.clone();
                        setTexture5Buffer();
                        break;
                }
            }
        });
    }
}
