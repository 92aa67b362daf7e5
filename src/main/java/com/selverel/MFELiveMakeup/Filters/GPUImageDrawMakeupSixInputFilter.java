/*
 * Keeps the coordinates and texture for one extra input beside the five inherited ones. That
 * input's texture is a bitmap uploaded by setBitmap5 or, when none is set, the texture in FBO slot
 * 5. Its coordinates live in mTexture6BufferArray. setRotation5, setVertexArray and
 * setTextureArrayAtIndex(4, ...) rebuild that array on the draw queue. setTexture6Buffer then
 * copies it into mTexture6Buffer, and setupGLTextureCoordinates uploads that buffer to the VBO on
 * every draw. The three orientation fields record the orientation the current array already has,
 * and every rebuild rotates relative to them.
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

/**
 * Adds a sixth input to the five-input makeup filter; that input is sampled from texture unit 7,
 * and its coordinates live in their own vertex buffer.
 */
public class GPUImageDrawMakeupSixInputFilter extends GPUImageDrawMakeupFiveInputFilter {

    /**
     * Each of the six coordinate attributes passes its xy straight through, so every input can be
     * sampled at its own place across the same quad.
     */
    private static final String VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "attribute vec4 inputTextureCoordinate2;\n"
            + "attribute vec4 inputTextureCoordinate3;\n"
            + "attribute vec4 inputTextureCoordinate4;\n"
            + "attribute vec4 inputTextureCoordinate5;\n"
            + "attribute vec4 inputTextureCoordinate6;\n"
            + "varying vec2 textureCoordinate;\n"
            + "varying vec2 textureCoordinate2;\n"
            + "varying vec2 textureCoordinate3;\n"
            + "varying vec2 textureCoordinate4;\n"
            + "varying vec2 textureCoordinate5;\n"
            + "varying vec2 textureCoordinate6;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "    textureCoordinate2 = inputTextureCoordinate2.xy;\n"
            + "    textureCoordinate3 = inputTextureCoordinate3.xy;\n"
            + "    textureCoordinate4 = inputTextureCoordinate4.xy;\n"
            + "    textureCoordinate5 = inputTextureCoordinate5.xy;\n"
            + "    textureCoordinate6 = inputTextureCoordinate6.xy;\n"
            + "}";

    /**
     * Location of inputTextureCoordinate6 in the linked program, looked up in onInit.
     */
    protected int mFilterSixthTextureCoordinateAttribute;
    /**
     * Location of the inputImageTexture6 sampler, set to unit 7 on every draw.
     */
    protected int mFilterInputTextureUniform6;
    /**
     * GL texture made from mBitmap5. -1 means there is none, and onDrawArraysPre then falls back
     * to FBO slot 5.
     */
    protected int mFilterSourceTexture6 = -1;
    /**
     * VBO name, generated in onInit and deleted in onDestroy.
     */
    protected int[] mTexture6BufferReference = new int[1];
    /**
     * Texture coordinates for the sixth input as (x, y) pairs. They are replaced only inside
     * queued draw tasks.
     */
    protected float[] mTexture6BufferArray;
    /**
     * Bitmap behind mFilterSourceTexture6. setBitmap5 sets it on the draw thread, and
     * recycleBitmap5 clears it.
     */
    protected Bitmap mBitmap5;
    /**
     * Orientation that mTexture6BufferArray currently has. setRotation5 converts from this
     * orientation to the new one.
     */
    protected Rotation mTexture6Rotation = Rotation.NORMAL;
    protected boolean mTexture6FlipHorizontal = false;
    protected boolean mTexture6FlipVertical = false;
    /**
     * Must stay in step with the GL_TEXTURE7 calls and the uniform value 7 below; the constant
     * itself is not read here.
     */
    protected final int SIXTH_TEXTURE_UNIT = 7;
    /**
     * Direct, native-order copy of mTexture6BufferArray that setupGLTextureCoordinates uploads.
     */
    protected FloatBuffer mTexture6Buffer;

    public GPUImageDrawMakeupSixInputFilter(final String vertexShader, final String fragmentShader) {
        super(vertexShader, fragmentShader);
        // Raises the FBO handler's capacity to six inputs, so that slot 5 exists for the fallback
        // in onDrawArraysPre.
        mFBOHandler.setInputCapacity(6);
        // Eight floats hold four (x, y) pairs, one per quad corner, read two components per
        // vertex.
        mTexture6BufferArray = new float[8];
        // This runs on the draw queue, so the array is still zeros until the queued runnables run.
        setRotation5(Rotation.NORMAL, false, false);
    }

    public GPUImageDrawMakeupSixInputFilter(final String fragmentShader) {
        // The one-argument form always uses the six-coordinate vertex shader above.
        this(VERTEX_SHADER, fragmentShader);
    }

    @Override
    public void onInit() {
        // The parent links the program first, and getProgram() must be valid before the lookups
        // below.
        super.onInit();

        GLES20.glGenBuffers(1, mTexture6BufferReference, 0);

        mFilterSixthTextureCoordinateAttribute = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate6");
        mFilterInputTextureUniform6 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture6");

        // Enabled here once, and enabled again on every draw in setupGLTextureCoordinates.
        GLES20.glEnableVertexAttribArray(mFilterSixthTextureCoordinateAttribute);

        // Four bytes per float in native order, so eight floats take 32 bytes.
        mTexture6Buffer = ByteBuffer.allocateDirect(mTexture6BufferArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

        // A bitmap set before the GL program existed is uploaded once initialization runs.
        if (mBitmap5 != null && !mBitmap5.isRecycled()) {
            // setBitmap5 only queues the upload. It runs with the next draw's pending tasks, once
            // the GL context is current.
            setBitmap5(mBitmap5);
        }
    }

    @Override
    public void onInitialized() {
        super.onInitialized();

        // Fills mTexture6Buffer from whatever array is current, so the VBO has data before any
        // coordinate setter has run.
        setTexture6Buffer();
    }

    /**
     * Queues the swap because texture calls must run on the GL thread. A recycled bitmap is
     * dropped right away.
     */
    public void setBitmap5(final Bitmap bitmap) {
        // A recycled bitmap is ignored, while null clears the current input texture.
        if (bitmap == null || !bitmap.isRecycled()) {
            // The runnable captures the bitmap as it was passed. Bitmaps set before init are
            // re-queued by onInit.
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    // The previous texture is deleted before the new one is uploaded, so no GL
                    // texture is left behind.
                    if (mFilterSourceTexture6 != -1) {
                        GLES20.glDeleteTextures(1, new int[]{mFilterSourceTexture6}, 0);
                        mFilterSourceTexture6 = -1;

                        mBitmap5 = null;
                    }

                    mBitmap5 = bitmap;
                    if (mBitmap5 != null && !mBitmap5.isRecycled()) {
                        // This is always -1 at this point because of the delete above, so every
                        // accepted bitmap gets a fresh texture.
                        if (mFilterSourceTexture6 == -1) {
                            // Unit 7 is made active first so the upload does not change the
                            // bindings of other inputs.
                            GLES20.glActiveTexture(GLES20.GL_TEXTURE7);
                            // -1 asks for a new texture id, and false leaves the bitmap
                            // unrecycled, so getBitmap5 and onInit can still use it.
                            mFilterSourceTexture6 = OpenGlUtils.loadTexture(mBitmap5, -1, false);
                        }
                    } else {
                        mBitmap5 = null;
                    }
                }
            });
        }
    }

    public Bitmap getBitmap5() { return mBitmap5; }

    public void recycleBitmap5() {
        // The GL texture is kept until the next setBitmap5 or onDestroy.
        if (mBitmap5 != null && !mBitmap5.isRecycled()) {
            // Recycles on the caller's thread. Nulling the field keeps onInit from uploading a
            // recycled bitmap.
            mBitmap5.recycle();
            mBitmap5 = null;
        }
    }

    protected void setTexture6Buffer() {
        // The buffer is reallocated only when the coordinate array length changes.
        if (mTexture6Buffer.capacity() != mTexture6BufferArray.length) {
            mTexture6Buffer = ByteBuffer.allocateDirect(mTexture6BufferArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        // clear, put, then flip leave position 0 and limit equal to the array length, ready for
        // reading.
        mTexture6Buffer.clear();
        mTexture6Buffer.put(mTexture6BufferArray);
        mTexture6Buffer.flip();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(1, new int[]{ mFilterSourceTexture6 }, 0);
        mFilterSourceTexture6 = -1;

        GLES20.glDeleteBuffers(1, mTexture6BufferReference, 0);
    }

    @Override
    protected void setupGLTextureCoordinates() {
        // The parent binds the coordinates of the first five inputs, and the sixth is added after
        // them.
        super.setupGLTextureCoordinates();

        // The size is in bytes: 8 floats times 4 bytes gives 32.
        int size6 = mTexture6Buffer.capacity() * 4;

        // glBufferData reads from the buffer's position, so it is rewound before each upload.
        mTexture6Buffer.position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mTexture6BufferReference[0]);
        // GL_DYNAMIC_DRAW suits data that is re-sent on every draw.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, size6, mTexture6Buffer, GLES20.GL_DYNAMIC_DRAW);

        GLES20.glEnableVertexAttribArray(mFilterSixthTextureCoordinateAttribute);
        // The offset is 0 into the VBO bound just above.
        GLES20.glVertexAttribPointer(mFilterSixthTextureCoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0, 0);
    }

    @Override
    protected void onDrawArraysPre() {
        // The parent binds its own inputs first. Unit 7 is left for this one.
        super.onDrawArraysPre();

        // Without a bitmap texture, use the FBO output for this input
        int textureId6 = mFilterSourceTexture6;
        if (textureId6 == -1) {
            // The FBO slot is the input number minus one, so input 6 reads slot 5.
            textureId6 = mFBOHandler.getInputTextureId(5);
        } else if (mFBOHandler.getInputTextureId(5) != -1) {
        }
        // Unit 7 is activated before binding so that the bind does not replace the texture on
        // another input's unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE7);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId6);
        // The sampler uniform takes the unit number 7, not the GL_TEXTURE7 enum.
        GLES20.glUniform1i(mFilterInputTextureUniform6, 7);
    }

    /**
     * The arguments give an absolute orientation, not a delta. Calling this twice with the same
     * values leaves the array unchanged.
     */
    public void setRotation5(final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // The array could be null only if a subclass cleared it. The orientation below is
                // still recorded in that case.
                if (mTexture6BufferArray != null) {
                    // The array is rotated from the stored orientation to the new one, so repeated
                    // calls do not compound.
                    mTexture6BufferArray = TextureRotationUtilAddon.getRotatedTextureArray(
                            mTexture6BufferArray,
                            mTexture6Rotation,
                            mTexture6FlipHorizontal,
                            mTexture6FlipVertical,
                            rotation,
                            flipHorizontal,
                            flipVertical
                    );
                    setTexture6Buffer();
                }
                // The orientation is stored even without an array, so later arrays are rotated to
                // it.
                mTexture6Rotation = rotation;
                mTexture6FlipHorizontal = flipHorizontal;
                mTexture6FlipVertical = flipVertical;
            }
        });
    }

    @Override
    public void setVertexArray(final float[] vArray) {
        // The parent updates the vertices and its own inputs. This override derives the sixth
        // input's coordinates from the same vertices.
        super.setVertexArray(vArray);
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Map vertex positions from [-1, 1] to texture coordinates in [0, 1] with y flipped
                float texCoords[] = vArray.clone();
                for (int i = 0; i < vArray.length; i += 2) {
                    // x goes from [-1, 1] to [0, 1], so -1 maps to 0, 0 maps to 0.5 and 1 maps to
                    // 1.
                    texCoords[i+0] = (vArray[i+0]+1)/2;
                    // Flips y. For example, vertex (-1, 1) maps to (0, 0), and (1, -1) maps to (1,
                    // 1).
                    texCoords[i+1] = (-vArray[i+1]+1)/2;
                }

                // The derived coordinates start out NORMAL and are turned to the stored
                // orientation, so an earlier setRotation5 still applies.
                mTexture6BufferArray = TextureRotationUtilAddon.getRotatedTextureArray(
                        texCoords, Rotation.NORMAL, false, false,
                        mTexture6Rotation, mTexture6FlipHorizontal, mTexture6FlipVertical);

                setTexture6Buffer();
            }
        });
    }

    @Override
    public void setTextureArrayAtIndex(final int actionIndex, final float[] tArray) {
        // The parent handles the indices of its own inputs. This override reacts only to index 4.
        super.setTextureArrayAtIndex(actionIndex, tArray);
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                switch (actionIndex) {
                    // Action index 4 targets this sixth input.
                    case 4:
                        // Cloned so that later changes to the caller's array do not reach the
                        // buffer. The array is taken as given, without the stored rotation.
                        mTexture6BufferArray = tArray.clone();
                        setTexture6Buffer();
                        break;
                }
            }
        });
    }
}
