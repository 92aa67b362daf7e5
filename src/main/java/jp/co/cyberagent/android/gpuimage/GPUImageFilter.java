/*
 * onInit caches GL handles from the base filter, onOutputSizeChanged sets the surface and
 * framebuffer sizes, and the 4-argument onDraw uses both: it runs queued tasks, binds the screen
 * or an output framebuffer, picks the input texture and quad, draws through drawQuad, then hands
 * its output on and lets its framebuffers go. So init and a size must come before the first draw,
 * and a filter reads its slots only after the filters feeding it have drawn.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A filter of the framebuffer graph, built on GPUImage's base filter (shader program, runOnDraw
 * queue, uniform setters). Each filter owns a FramebufferHandler: addTarget(filter, slot) hands
 * its output to a target's input slot, or with slot -1 makes it the target's output framebuffer.
 * The 4-argument onDraw reads the texture given (or input slot 0 for -1) and draws either to the
 * screen or into its output framebuffer, then passes that framebuffer on to its targets.
 */
public class GPUImageFilter extends jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter {

    static final String TAG = GPUImageFilter.class.getSimpleName();

    /** The whole viewport as a triangle strip. */
    protected static final float[] CUBE = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};

    /**
     * addTarget links these handlers rather than the filters, so the graph lives in the handlers.
     */
    protected FramebufferHandler mFBOHandler = new FramebufferHandler();

    /**
     * Copied from the base filter in onInit; zero until then.
     */
    protected int mGLProgId;
    protected int mGLAttribPosition;
    protected int mGLUniformTexture;
    protected int mGLAttribTextureCoordinate;

    /**
     * Size of the surface, from onOutputSizeChanged.
     */
    protected int mDisplayWidth;
    protected int mDisplayHeight;
    /**
     * Size of the framebuffers this filter obtains; the surface size until
     * setOutputFramebufferSize is called.
     */
    protected int mInterFramebufferWidth;
    protected int mInterFramebufferHeight;
    /**
     * True once setOutputFramebufferSize is called; later surface sizes then leave the framebuffer
     * size alone.
     */
    private boolean mFixedFramebufferSize;

    /**
     * Quad an off-screen draw is limited to; null draws the whole cube.
     */
    private float[] mRedrawRegion;

    public GPUImageFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public GPUImageFilter(final String vertexShader, final String fragmentShader) {
        super(vertexShader, fragmentShader);
        // One input slot; filters with more inputs raise it.
        mFBOHandler.setInputCapacity(1);
    }

    @Override
    public void onInit() {
        super.onInit();
        mGLProgId = getProgram();
        mGLAttribPosition = getAttribPosition();
        mGLUniformTexture = getUniformTexture();
        mGLAttribTextureCoordinate = getAttribTextureCoordinate();
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        mDisplayWidth = width;
        mDisplayHeight = height;
        // A fixed size with a zero dimension still takes the surface size:
        // setOutputFramebufferSize(0, 256) on a 1080x1920 surface gives 1080x1920.
        if (!mFixedFramebufferSize || mInterFramebufferWidth == 0 || mInterFramebufferHeight == 0) {
            mInterFramebufferWidth = width;
            mInterFramebufferHeight = height;
        }
    }

    /**
     * @param target the filter that receives this filter's output
     * @param slot   the target's input slot, or -1 to make this filter's output the target's output
     */
    public void addTarget(GPUImageFilter target, int slot) {
        mFBOHandler.addTarget(target.mFBOHandler, slot);
    }

    public void setOutputFramebufferSize(int width, int height) {
        mFixedFramebufferSize = true;
        mInterFramebufferWidth = width;
        mInterFramebufferHeight = height;
    }

    /**
     * Limits the next off-screen draws to the quad of 4 vertices (8 floats, triangle-strip order),
     * each vertex reading the texture where a whole-cube draw would read it there.
     */
    public void setGPUImageFilterRedrawRegion(float[] vertices) {
        // Copied, so later changes to the caller's array have no effect; the region holds for
        // every later off-screen draw.
        mRedrawRegion = vertices.clone();
    }

    /**
     * Texture coordinates of the region's vertices, interpolated between those the whole cube's
     * corners (-1,-1), (1,-1), (-1,1), (1,1) have in textureBuffer.
     */
    private static FloatBuffer regionTextureBuffer(float[] region, FloatBuffer textureBuffer) {
        // The first eight floats of textureBuffer are taken as the texture coordinates of the cube
        // corners, in CUBE's order.
        float[] corners = new float[8];
        textureBuffer.position(0);
        textureBuffer.get(corners);
        FloatBuffer buffer = ByteBuffer.allocateDirect(region.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Floats are taken in pairs; an odd trailing value is skipped.
        for (int i = 0; i + 1 < region.length; i += 2) {
            // Maps clip space -1..1 to 0..1 as bilinear weights: with corners (0,0), (1,0), (0,1),
            // (1,1), vertex (0,-1) gives s = 0.5, t = 0 and texture coordinate (0.5, 0).
            float s = (region[i] + 1) / 2;
            float t = (region[i + 1] + 1) / 2;
            for (int c = 0; c < 2; c++) {
                buffer.put((1 - s) * (1 - t) * corners[c] + s * (1 - t) * corners[2 + c] + (1 - s) * t * corners[4 + c] + s * t * corners[6 + c]);
            }
        }
        // Flip sets the limit to the floats written, which drawQuad uses to count vertices.
        buffer.flip();
        return buffer;
    }

    /**
     * GPUImage's renderer draws the filter it holds to the screen.
     */
    @Override
    public void onDraw(final int textureId, final FloatBuffer cubeBuffer, final FloatBuffer textureBuffer) {
        onDraw(textureId, cubeBuffer, textureBuffer, true);
    }

    /**
     * Pass-through draw of the input.
     *
     * @param textureId the input texture, or -1 to read input slot 0
     * @param toScreen  true to draw to the screen, false to draw into the output framebuffer
     */
    public void onDraw(final int textureId, final FloatBuffer cubeBuffer, final FloatBuffer textureBuffer, boolean toScreen) {
        // The program is bound before queued tasks run, since tasks such as setUniform's call
        // glUniform1f, which acts on the program in use.
        GLES20.glUseProgram(mGLProgId);
        runPendingOnDrawTasks();
        // Queued tasks have still run, but nothing is drawn and targets are not notified.
        if (!isInitialized()) {
            return;
        }

        FloatBuffer cube = cubeBuffer;
        FloatBuffer texture = textureBuffer;
        if (toScreen) {
            // Framebuffer 0 is the default one, the surface.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, mDisplayWidth, mDisplayHeight);
        } else {
            // An output the handler already holds is reused, such as one given by another filter's
            // addTarget with slot -1.
            if (!mFBOHandler.hasOutput()) {
                mFBOHandler.obtainOutputFramebuffer(mInterFramebufferWidth, mInterFramebufferHeight);
            }
            mFBOHandler.activateOutput();
            GLES20.glViewport(0, 0, mInterFramebufferWidth, mInterFramebufferHeight);
            float[] region = mRedrawRegion;
            // The region limits only off-screen draws; screen draws use the buffers given.
            if (region != null) {
                texture = regionTextureBuffer(region, textureBuffer);
                cube = toBuffer(region);
            }
        }

        int inputTexture = textureId == -1 ? mFBOHandler.getInputTextureId(0) : textureId;
        drawQuad(inputTexture, cube, texture);

        // Targets take their references before this filter lets go of its framebuffers.
        mFBOHandler.notifyTargets();
        // After release this handler holds no framebuffer, so the next draw needs fresh input from
        // its sources.
        mFBOHandler.releaseOutput();
        mFBOHandler.releaseInputs();
    }

    /**
     * Draws the quad of cube into the bound framebuffer, with inputTexture (unless -1) on unit 0.
     */
    protected void drawQuad(int inputTexture, FloatBuffer cube, FloatBuffer texture) {
        // Positions are reset because the Java GL binding reads from the buffer's position, and
        // regionTextureBuffer leaves the buffer it read at position 8.
        cube.position(0);
        GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cube);
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);
        texture.position(0);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, texture);
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
        // With -1 nothing is bound here and the unit keeps whatever it had.
        if (inputTexture != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture);
            GLES20.glUniform1i(mGLUniformTexture, 0);
        }
        // Subclasses bind extra inputs here, after the quad and unit 0 are set up.
        onDrawArraysPre();
        // The vertex count is floats over 2: CUBE's 8 floats give 4 vertices.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, cube.limit() / 2);
        onDrawArrayPost();
        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
        // This unbinds on the unit active now, which onDrawArraysPre may have switched away from
        // unit 0.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    protected static FloatBuffer toBuffer(float[] values) {
        // A direct buffer in native order, because GL reads it as native memory.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).flip();
        return buffer;
    }

    /**
     * Sets a float uniform by name on the draw thread, once the program is in use.
     */
    protected void setUniform(final String name, final float value) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // The location is looked up by name each time; a name the shader lacks gives -1,
                // which GL ignores.
                GLES20.glUniform1f(GLES20.glGetUniformLocation(mGLProgId, name), value);
            }
        });
    }

    /**
     * Runs after the draw call, before the attributes are disabled.
     */
    protected void onDrawArrayPost() {
    }
}
