/*
 * Adds a fourth texture input to the makeup drawing filter. The input comes from a bitmap uploaded
 * to texture unit 5 or, when no bitmap texture is held, from the FBO handler's input texture at
 * index 3. Its coordinates live in a float array that is copied into a direct FloatBuffer. Each
 * setupGLTextureCoordinates call re-uploads that buffer to a GL array buffer bound to the
 * inputTextureCoordinate4 attribute. Bitmap, rotation and coordinate changes are deferred through
 * runOnDraw, and onInit must run before setTexture4Buffer, since onInit allocates the FloatBuffer
 * it fills.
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

public class GPUImageDrawMakeupFourInputFilter extends GPUImageDrawMakeup
{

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

    protected Bitmap mBitmap3;
    /**
     * mFilterSourceTexture4 stays -1 whenever no bitmap texture is held, which onDrawArraysPre
     * reads as the signal to use the FBO input.
     */
    protected int mFilterSourceTexture4, mFilterFourthTextureCoordinateAttribute, mFilterInputTextureUniform4;
    protected FloatBuffer mTexture4Buffer;
    protected int mTexture4BufferReference[] = new int[1];

    /**
     * Coordinates as x,y pairs, starting as 8 zeros, so four vertices; setVertexArray can give it
     * a different length.
     */
    protected float[] mTexture4BufferArray;
    /**
     * Orientation the array currently carries, which setRotation3 needs to convert the array from
     * this state to the new one.
     */
    protected Rotation mTexture4Rotation = Rotation.NORMAL;
    protected boolean mTexture4FlipHorizontal = false;
    protected boolean mTexture4FlipVertical = false;
    /**
     * Unit index, so the bitmap is bound to GL_TEXTURE0 + 5.
     */
    protected final int FOURTH_TEXTURE_UNIT = 5;


    public GPUImageDrawMakeupFourInputFilter( String vertexShader, String fragmentShader ) {
        super( vertexShader, fragmentShader );
        mFilterSourceTexture4 = -1;

        mFBOHandler.setInputCapacity(4);

        mTexture4BufferArray = new float[8];

        setRotation3( Rotation.NORMAL, false, false );
    }

    public GPUImageDrawMakeupFourInputFilter( String fragmentShader ) {
        this( VERTEX_SHADER, fragmentShader );
    }

    @Override
    public void onInit() {
        super.onInit();

        GLES20.glGenBuffers( 1, mTexture4BufferReference, 0 );

        mFilterFourthTextureCoordinateAttribute = GLES20.glGetAttribLocation( getProgram(), "inputTextureCoordinate4" );
        mFilterInputTextureUniform4 = GLES20.glGetUniformLocation( getProgram(), "inputImageTexture4" );

        GLES20.glEnableVertexAttribArray( mFilterFourthTextureCoordinateAttribute );

        // GL reads the floats straight from this buffer, hence direct native-order storage; 4
        // bytes per float gives 32 bytes for the default 8 floats.
        mTexture4Buffer = ByteBuffer.allocateDirect( mTexture4BufferArray.length * 4 )
                .order( ByteOrder.nativeOrder() )
                .asFloatBuffer();

        // Re-queues the upload for a bitmap set before init, or kept across an onDestroy that
        // reset the texture id to -1.
        if ( mBitmap3 != null && ! mBitmap3.isRecycled() ) {
            setBitmap3(mBitmap3);
        }
    }

    @Override
    public void onInitialized() {
        super.onInitialized();

        setTexture4Buffer();
    }

    /**
     * An already recycled bitmap is ignored at once; null is queued and leaves no bitmap texture,
     * so drawing falls back to the FBO input.
     */
    public void setBitmap3(final Bitmap bitmap) {
        if ( bitmap != null && bitmap.isRecycled() )
            return;

        runOnDraw( new Runnable() {
            @Override
            public void run() {
                // The old texture is deleted whenever one is held; setting the field to -1
                // makes the upload below always run.
                if ( mFilterSourceTexture4 != -1 ) {
                    GLES20.glDeleteTextures(1, new int[]{mFilterSourceTexture4}, 0);
                    mFilterSourceTexture4 = -1;
                    mBitmap3 = null;
                }

                mBitmap3 = bitmap;
                if ( mBitmap3 != null && ! mBitmap3.isRecycled() )
                {
                    if ( mFilterSourceTexture4 == -1 ) {
                        // Unit 5 is made active first so the bind inside loadTexture lands there;
                        // -1 requests a new texture name and false leaves the bitmap unrecycled.
                        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + FOURTH_TEXTURE_UNIT );
                        mFilterSourceTexture4 = OpenGlUtils.loadTexture( mBitmap3, -1, false );
                    }
                }
                else {
                    mBitmap3 = null;
                }
            }
        } );
    }

    public Bitmap getBitmap3() {
        return mBitmap3;
    }

    /**
     * Recycles on the calling thread and clears the field, but any uploaded GL texture remains
     * until setBitmap3 or onDestroy deletes it.
     */
    public void recycleBitmap3() {
        if ( mBitmap3 != null && ! mBitmap3.isRecycled() ) {
            mBitmap3.recycle();
            mBitmap3 = null;
        }
    }

    /**
     * Reallocates when the array length changed, for example from 8 to 12 floats for six vertices;
     * clear, put and flip then leave position 0 and limit at the array length.
     */
    protected void setTexture4Buffer() {
        if (mTexture4Buffer.capacity() != mTexture4BufferArray.length) {
            mTexture4Buffer = ByteBuffer.allocateDirect( mTexture4BufferArray.length * 4 )
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
        }

        mTexture4Buffer.clear();
        mTexture4Buffer.put( mTexture4BufferArray );
        mTexture4Buffer.flip();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        GLES20.glDeleteTextures( 1, new int[]{ mFilterSourceTexture4 }, 0 );
        mFilterSourceTexture4 = -1;
        GLES20.glDeleteBuffers( 1, mTexture4BufferReference, 0 );
    }

    @Override
    protected void setupGLTextureCoordinates() {
        super.setupGLTextureCoordinates();

        // Size in bytes is the float count times 4: 8 floats give 32 bytes, four vertices of two
        // floats.
        int mTextureBufferSize = mTexture4Buffer.capacity() * 4;
        mTexture4Buffer.position( 0 );

        GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, mTexture4BufferReference[ 0 ] );
        GLES20.glBufferData(
                GLES20.GL_ARRAY_BUFFER,

                mTextureBufferSize,
                mTexture4Buffer,
                GLES20.GL_DYNAMIC_DRAW
        );

        GLES20.glEnableVertexAttribArray( mFilterFourthTextureCoordinateAttribute );
        // With the buffer object still bound, offset 0 points the attribute at the uploaded data,
        // two tightly packed floats per vertex.
        GLES20.glVertexAttribPointer(mFilterFourthTextureCoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0, 0);
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();

        // Without a bitmap texture, fall back to the FBO texture
        int sourceTexture = mFilterSourceTexture4;
        if ( sourceTexture == -1 ) {
            sourceTexture = mFBOHandler.getInputTextureId( 3 );
        } else {
            mFBOHandler.getInputTextureId( 3 );
        }

        // The uniform below tells the inputImageTexture4 sampler to read unit 5, so the bind must
        // happen on that same unit.
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + FOURTH_TEXTURE_UNIT );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, sourceTexture );
        GLES20.glUniform1i( mFilterInputTextureUniform4, FOURTH_TEXTURE_UNIT);
    }

    /**
     * The queued task converts the array from the stored rotation and flips to the given ones,
     * then stores the new values so the next call starts from them.
     */
    public void setRotation3( final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical ) {
        runOnDraw( new Runnable() {
            @Override
            public void run() {
                // Refresh texture buffer
                if (mTexture4BufferArray != null) {
                    mTexture4BufferArray = TextureRotationUtilAddon.getRotatedTextureArray(mTexture4BufferArray,
                            mTexture4Rotation,
                            mTexture4FlipHorizontal, mTexture4FlipVertical,
                            rotation, flipHorizontal, flipVertical);
                    setTexture4Buffer();
                }

                mTexture4Rotation = rotation;
                mTexture4FlipHorizontal = flipHorizontal;
                mTexture4FlipVertical = flipVertical;
            }
        } );
    }

    /**
     * The array must hold x,y pairs of even length, or the loop indexes past its end. The result
     * is rotated from NORMAL into the stored orientation.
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
                    // Maps clip space to texture space with y flipped: vertex (-1, 1) becomes (0,
                    // 0), and (1, -1) becomes (1, 1).
                    newVertexArray[i] = (vArray[i] + 1) / 2;
                    newVertexArray[i + 1] = (-vArray[i + 1] + 1) / 2;
                }

                mTexture4BufferArray = TextureRotationUtilAddon.getRotatedTextureArray(newVertexArray,
                        Rotation.NORMAL,
                        false, false,
                        mTexture4Rotation,
                        mTexture4FlipHorizontal, mTexture4FlipVertical);
                setTexture4Buffer();
            }
        } );
    }

    /**
     * Every index reaches the superclass; only index 2 replaces this input's coordinates, with a
     * copy, so later edits to the caller's array have no effect.
     */
    @Override
    public void setTextureArrayAtIndex( final int actionIndex, final float [] tArray ) {
        super.setTextureArrayAtIndex(actionIndex, tArray);
        runOnDraw( new Runnable() {
            @Override
            public void run() {
                switch ( actionIndex ) {
                    case 2: {
                        mTexture4BufferArray = tArray.clone();
                        setTexture4Buffer();
                        break;
                    }
                    default:
                        break;
                }
            }
        } );

    }
}
