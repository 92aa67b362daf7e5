/*
 * Draws a list of points as GL_POINTS squares of one color and size, ignoring the texture and
 * vertex buffers passed to onDraw. Points are given in content coordinates and converted to clip
 * space in updateBuffer, which rebuilds the vertex buffer only when the points or the content size
 * changed since the last draw. Color and size are stored at once but reach the shader uniforms
 * only after init, so onInitialized pushes the stored values. Output goes to the screen, or to a
 * pooled framebuffer that is then handed to the handler's targets.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import com.selverel.geometry.MathUtils;

public class PointDrawFilter extends GPUImageFilter {

    static final String TAG = PointDrawFilter.class.getSimpleName();

    public static final String POINT_VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform float pointSize;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "\t gl_PointSize = pointSize;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";

    public static final String POINT_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform highp vec4 color;\n" +
            " void main()\n" +
            " {\n" +
            "     gl_FragColor = color;\n" +
            " }";

    /**
     * Packed ARGB; the default is opaque white.
     */
    private int pointColor = 0xffffffff;
    private float pointSize = 10.0f;

    List<PointF> points = new ArrayList<>();
    float contentWidth = -1f;
    float contentHeight = -1f;
    private FloatBuffer vertexBuffer;
    private int colorLocation;
    private int pointSizeLocation;

    /**
     * Dirty flag set by every change to the points or the content size, and cleared by
     * updateBuffer.
     */
    boolean needsBufferUpdate = true;

    public PointDrawFilter() {
        super(POINT_VERTEX_SHADER, POINT_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();

        colorLocation = GLES20.glGetUniformLocation(getProgram(), "color");
        pointSizeLocation = GLES20.glGetUniformLocation(getProgram(), "pointSize");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();

        setPointColor(pointColor);
        setPointSize(pointSize);
    }

    @Override
    public synchronized void onDraw(int texId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer, boolean toScreen) {

        GLES20.glUseProgram(mGLProgId);
        // Queued tasks run before the initialized check, so setup queued with runOnDraw still
        // happens on a draw that then returns early.
        runPendingOnDrawTasks();
        if (!isInitialized()) {
            return;
        }

        if (toScreen) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        } else {
            // An output sized to the display is obtained only when none is held, because the
            // handler throws if one is set twice.
            if (!mFBOHandler.hasOutput()) {
                mFBOHandler.obtainOutputFramebuffer(mDisplayWidth, mDisplayHeight);
            }
            mFBOHandler.activateOutput();
        }
        updateBuffer();
        // draw the points from this filter's own buffer, not the passed-in one
        this.vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, this.vertexBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);

        onDrawArraysPre();

        // One vertex per point; with no points the count is 0 and nothing is drawn.
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, points.size());

        onDrawArrayPost();

        GLES20.glDisableVertexAttribArray(mGLAttribPosition);

        // Targets take their references before this filter drops its own, so the output outlives
        // this call whenever anyone reads it.
        mFBOHandler.notifyTargets();
        mFBOHandler.releaseOutput();
        mFBOHandler.releaseInputs();
    }

    private synchronized void updateBuffer() {
        if (!needsBufferUpdate) {
            return;
        }

        // An unset size (the -1 default) only logs a warning and the conversion still runs with
        // those values; a zero size throws instead of dividing by zero.
        if (contentWidth < 0f || contentHeight < 0f) {
            Log.w(TAG, "You haven't set content size yet!");
        } else if (contentWidth == 0f || contentHeight == 0f) {
            throw new RuntimeException("Bad content size " + contentWidth + " x " + contentHeight);
        }

        int dataSize = points.size();

        float [] vertexData = new float [dataSize*2];

        for (int i = 0; i < dataSize; i++) {
            PointF point = points.get(i);
            // Maps 0..width to -1..1: with width 200, x = 50 gives 50/200*2 - 1 = -0.5. y is
            // mapped the same way, with no flip.
            vertexData[i*2] = (point.x / contentWidth) * 2f - 1f;
            vertexData[i*2+1] =  (point.y / contentHeight) * 2f - 1f;
        }

        // Four bytes per float and two floats per point, in native byte order; a new buffer is
        // allocated on every rebuild.
        vertexBuffer = ByteBuffer.allocateDirect(vertexData.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        vertexBuffer.put(vertexData).flip();

        needsBufferUpdate = false;
    }

    public synchronized void clearPoints() {
        // Shares the object lock with onDraw and updateBuffer, so the list cannot change while a
        // buffer is being built from it.
        points.clear();
        needsBufferUpdate = true;
    }

    public synchronized void addPoint(float x, float y) {
        points.add(new PointF(x,y));
        needsBufferUpdate = true;
    }

    public void setContentSize(float width, float height) {
        contentWidth = width;
        contentHeight = height;
        needsBufferUpdate = true;
    }

    public void setPointColor(int color) {
        pointColor = color;
        if (isInitialized()) {
            // Splits the ARGB int into channels from 0 to 1; for example, 0x80FF0000 gives r =
            // 1.0, g = b = 0 and a = 128/255 ≈ 0.5.
            float r = Color.red(pointColor) / 255f;
            float g = Color.green(pointColor) / 255f;
            float b = Color.blue(pointColor) / 255f;
            float a = Color.alpha(pointColor) / 255f;

            setFloatVec4(colorLocation, new float[] {r,g,b,a});
        }
    }

    public void setPointSize(float newSize) {
        // clamp to 1 -> 100
        pointSize = MathUtils.clamp(newSize, 100f, 1f);

        // Before init the clamped value is only stored, and onInitialized sends it later.
        if (isInitialized()) {
            setFloat(pointSizeLocation, pointSize);
        }
    }
}
