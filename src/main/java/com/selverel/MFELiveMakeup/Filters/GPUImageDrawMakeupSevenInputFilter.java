/*
 * Extends the six-input makeup filter with a seventh texture input. That input samples a bitmap
 * uploaded to texture unit 8, or the FBO handler's input texture at index 6 when no bitmap texture
 * exists. Its coordinates are held as a float array, mirrored into a direct FloatBuffer, and
 * pushed to a GL array buffer for the inputTextureCoordinate7 attribute during every
 * setupGLTextureCoordinates. Changes to the bitmap, rotation and coordinates are queued with
 * runOnDraw, and the FloatBuffer created in onInit must exist before setTexture7Buffer runs.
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

public class GPUImageDrawMakeupSevenInputFilter extends GPUImageDrawMakeupSixInputFilter
{

    private static final String VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "attribute vec4 inputTextureCoordinate2;\n" +
            "attribute vec4 inputTextureCoordinate3;\n" +
            "attribute vec4 inputTextureCoordinate4;\n" +
            "attribute vec4 inputTextureCoordinate5;\n" +
            "attribute vec4 inputTextureCoordinate6;\n" +
            "attribute vec4 inputTextureCoordinate7;\n" +

            "varying vec2 textureCoordinate;\n" +
            "varying vec2 textureCoordinate2;\n" +
            "varying vec2 textureCoordinate3;\n" +
            "varying vec2 textureCoordinate4;\n" +
            "varying vec2 textureCoordinate5;\n" +
            "varying vec2 textureCoordinate6;\n" +
            "varying vec2 textureCoordinate7;\n" +

            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
            "    textureCoordinate3 = inputTextureCoordinate3.xy;\n" +
            "    textureCoordinate4 = inputTextureCoordinate4.xy;\n" +
            "    textureCoordinate5 = inputTextureCoordinate5.xy;\n" +
            "    textureCoordinate6 = inputTextureCoordinate6.xy;\n" +
            "    textureCoordinate7 = inputTextureCoordinate7.xy;\n" +
            "}";

    protected Bitmap mBitmap6;
    /**
     * A value of -1 in mFilterSourceTexture7 marks that no bitmap texture is held; onDrawArraysPre
     * then binds FBO input 6 instead.
     */
    protected int mFilterSourceTexture7, mFilterSeventhTextureCoordinateAttribute, mFilterInputTextureUniform7;
    protected FloatBuffer mTexture7Buffer;
    protected int mTexture7BufferReference[] = new int[1];

    /**
     * Seventh-input coordinates as x,y pairs: 8 zeros at first, so four vertices, later replaced
     * by setVertexArray, setRotation6 or index 5 of setTextureArrayAtIndex.
     */
    protected float[] mTexture7BufferArray;
    protected Rotation mTexture7Rotation = Rotation.NORMAL;
    protected boolean mTexture7FlipHorizontal = false;
    protected boolean mTexture7FlipVertical = false;
    /**
     * The bitmap for this input is bound to GL_TEXTURE0 + 8.
     */
    protected final int SEVENTH_TEXTURE_UNIT = 8;


    public GPUImageDrawMakeupSevenInputFilter( String vertexShader, String fragmentShader ) {
        super( vertexShader, fragmentShader );
        mFilterSourceTexture7 = -1;

        // This runs after super(...), so a capacity of 7 is what the handler keeps once
        // construction ends, leaving room for index 6.
        mFBOHandler.setInputCapacity(7);

        mTexture7BufferArray = new float[8];

        // Deferred through runOnDraw; it records NORMAL with no flips as the orientation that
        // later conversions start from.
        setRotation6( Rotation.NORMAL, false, false );
    }

    public GPUImageDrawMakeupSevenInputFilter( String fragmentShader ) {
        this( VERTEX_SHADER, fragmentShader );
    }

    @Override
    public void onInit() {
        super.onInit();

        GLES20.glGenBuffers( 1, mTexture7BufferReference, 0 );

        mFilterSeventhTextureCoordinateAttribute = GLES20.glGetAttribLocation( getProgram(), "inputTextureCoordinate7" );
        mFilterInputTextureUniform7 = GLES20.glGetUniformLocation( getProgram(), "inputImageTexture7" );

        GLES20.glEnableVertexAttribArray( mFilterSeventhTextureCoordinateAttribute );

        // Sized at 4 bytes per float from the array length, 32 bytes by default, in native order
        // so GL can read it directly.
        mTexture7Buffer = ByteBuffer.allocateDirect( mTexture7BufferArray.length * 4 )
                .order( ByteOrder.nativeOrder() )
                .asFloatBuffer();

        // A bitmap assigned before init, or kept after onDestroy reset the texture id, is queued
        // for upload again here.
        if ( mBitmap6 != null && ! mBitmap6.isRecycled() ) {
            setBitmap6(mBitmap6);
        }
    }

    @Override
    public void onInitialized() {
        super.onInitialized();

        setTexture7Buffer();
    }

    /**
     * Recycled bitmaps are rejected before queuing; passing null removes the bitmap texture so
     * this input falls back to the FBO texture.
     */
    public void setBitmap6(final Bitmap bitmap) {
        if ( bitmap != null && bitmap.isRecycled() )
            return;

        runOnDraw( new Runnable() {
            @Override
            public void run() {
                if ( mFilterSourceTexture7 != -1 ) {
                    GLES20.glDeleteTextures(1, new int[]{mFilterSourceTexture7}, 0);
                    mFilterSourceTexture7 = -1;
                    mBitmap6 = null;
                }

                mBitmap6 = bitmap;
                if ( mBitmap6 != null && ! mBitmap6.isRecycled() )
                {
                    if ( mFilterSourceTexture7 == -1 ) {
                        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + SEVENTH_TEXTURE_UNIT );
                        // Activating unit 8 first puts loadTexture's bind on that unit; -1 asks
                        // for a fresh texture and false keeps the bitmap usable for a later
                        // re-upload.
                        mFilterSourceTexture7 = OpenGlUtils.loadTexture( mBitmap6, -1, false );
                    }
                }
                else {
                    mBitmap6 = null;
                }
            }
        } );
    }

    public Bitmap getBitmap6() {
        return mBitmap6;
    }

    /**
     * The bitmap is recycled immediately on the caller's thread; the GL texture built from it
     * stays until setBitmap6 or onDestroy deletes it.
     */
    public void recycleBitmap6() {
        if ( mBitmap6 != null && ! mBitmap6.isRecycled() ) {
            mBitmap6.recycle();
            mBitmap6 = null;
        }
    }

    /**
     * When the array length differs from the buffer capacity, say 14 floats for seven vertices, a
     * new buffer is allocated; afterwards the data sits at position 0 with limit equal to the
     * length.
     */
    protected void setTexture7Buffer() {
        if (mTexture7Buffer.capacity() != mTexture7BufferArray.length) {
            mTexture7Buffer = ByteBuffer.allocateDirect( mTexture7BufferArray.length * 4 )
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
        }

        mTexture7Buffer.clear();
        mTexture7Buffer.put( mTexture7BufferArray );
        mTexture7Buffer.flip();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Resetting the id to -1 lets a later onInit with a kept bitmap create a new texture
        // instead of reusing a deleted name.
        GLES20.glDeleteTextures( 1, new int[]{ mFilterSourceTexture7 }, 0 );
        mFilterSourceTexture7 = -1;
        GLES20.glDeleteBuffers( 1, mTexture7BufferReference, 0 );
    }

    @Override
    protected void setupGLTextureCoordinates() {
        super.setupGLTextureCoordinates();

        // Float count times 4 bytes; the default 8 floats upload as 32 bytes.
        int mTextureBufferSize = mTexture7Buffer.capacity() * 4;
        mTexture7Buffer.position( 0 );

        GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, mTexture7BufferReference[ 0 ] );
        GLES20.glBufferData(
                GLES20.GL_ARRAY_BUFFER,

                mTextureBufferSize,
                mTexture7Buffer,
                GLES20.GL_DYNAMIC_DRAW
        );

        GLES20.glEnableVertexAttribArray( mFilterSeventhTextureCoordinateAttribute );
        // The array buffer bound above is still current, so offset 0 and stride 0 read packed
        // pairs of floats from it.
        GLES20.glVertexAttribPointer(mFilterSeventhTextureCoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0, 0);
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();

        // Without a bitmap texture, fall back to the FBO texture
        int sourceTexture = mFilterSourceTexture7;
        if ( sourceTexture == -1 ) {
            sourceTexture = mFBOHandler.getInputTextureId( 6 );
        } else {
            mFBOHandler.getInputTextureId( 6 );
        }

        // inputImageTexture7 is pointed at unit 8 below, so the texture has to be bound while unit
        // 8 is active.
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + SEVENTH_TEXTURE_UNIT );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, sourceTexture );
        GLES20.glUniform1i( mFilterInputTextureUniform7, SEVENTH_TEXTURE_UNIT);
    }

    /**
     * Conversion is relative: the current array is turned from the stored orientation into the
     * given one, and only then are the stored fields overwritten. The fields update even if the
     * array is null.
     */
    public void setRotation6( final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical ) {
        runOnDraw( new Runnable() {
            @Override
            public void run() {
                // Refresh texture buffer
                if (mTexture7BufferArray != null) {
                    mTexture7BufferArray = TextureRotationUtilAddon.getRotatedTextureArray(mTexture7BufferArray,
                            mTexture7Rotation,
                            mTexture7FlipHorizontal, mTexture7FlipVertical,
                            rotation, flipHorizontal, flipVertical);
                    setTexture7Buffer();
                }

                mTexture7Rotation = rotation;
                mTexture7FlipHorizontal = flipHorizontal;
                mTexture7FlipVertical = flipVertical;
            }
        } );
    }

    /**
     * The input must hold an even number of floats, since each step reads i and i + 1.
     */
    @Override
    public void setVertexArray( final float [] vArray ) {
        super.setVertexArray(vArray);

        runOnDraw( new Runnable() {
            @Override
            public void run() {
                float[] newVertexArray = vArray.clone();
                int dimension = 2;
                for (int i = 0; i < vArray.length; i = i + dimension) {
                    // Clip-space x and y in -1..1 become 0..1 texture coordinates, y inverted:
                    // (-1, -1) maps to (0, 1) and (1, 1) maps to (1, 0).
                    newVertexArray[i] = (vArray[i] + 1) / 2;
                    newVertexArray[i + 1] = (-vArray[i + 1] + 1) / 2;
                }

                mTexture7BufferArray = TextureRotationUtilAddon.getRotatedTextureArray(newVertexArray,
                        Rotation.NORMAL,
                        false, false,
                        mTexture7Rotation,
                        mTexture7FlipHorizontal, mTexture7FlipVertical);
                setTexture7Buffer();
            }
        } );
    }

    /**
     * The superclass handles every index; only index 5 additionally replaces this input's
     * coordinates with a copy of the given array.
     */
    @Override
    public void setTextureArrayAtIndex( final int actionIndex, final float [] tArray ) {
        super.setTextureArrayAtIndex(actionIndex, tArray);
        runOnDraw( new Runnable() {
            @Override
            public void run() {
                switch ( actionIndex ) {
                    case 5: {
                        mTexture7BufferArray = tArray.clone();
                        setTexture7Buffer();
                        break;
                    }
                    default:
                        break;
                }
            }
        } );
    }
}
