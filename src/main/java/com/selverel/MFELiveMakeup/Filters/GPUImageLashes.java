/*
 * Builds a triangle strip along one lid from the tracking points, then draws the lash mask over
 * the input image through that strip. updateWithTrackingData fits a quadratic curve through the
 * two eye corners and the lid point. It walks the mask columns in steps of COLUMN_STEP and emits,
 * for each column, a vertex on the lid and one at the lash tip, with matching mask coordinates.
 * setStrip hands both arrays to the draw thread and passes their bounding box to the next filter.
 * onDraw uploads the mask whenever it changes, reads the input at the strip's own position and
 * blends. initWithImage must run before updates, or nothing is drawn.
 */
package com.selverel.MFELiveMakeup.Filters;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;

import com.selverel.MFELiveMakeup.Effects.EffectUtils;
import com.selverel.MFELiveMakeup.GPUImageBitmapLoader;
import com.selverel.MFELiveMakeup.Utils.VPointsHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

/**
 * Draws one lash strip (top or bottom lid of the left or right eye) over the image on input slot
 * 0: a strip mesh along the lid that carries the columns minX..maxX of the lash mask, each column
 * anchored at its contour row on the lid and reaching out from the eye. The mask's alpha, times
 * the scale, mixes the lash colour in.
 */
public class GPUImageLashes extends GPUImageFilter {

    /**
     * Passes the image coordinates and the mask coordinates through unchanged, so each vertex
     * samples both at its own place.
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
     * Blend weight is mask alpha × lashColor.a × scale, clamped to 0..1. For example, 0.8 × 1.0 ×
     * 0.5 gives a 0.4 mix toward the lash colour.
     */
    private static final String LASHES_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "varying highp vec2 textureCoordinate2;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "uniform lowp vec4 lashColor;\n" +
            "uniform lowp float scale;\n" +
            "void main()\n" +
            "{\n" +
            "lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "lowp float lash = clamp(texture2D(inputImageTexture2, textureCoordinate2).a * lashColor.a * scale, 0.0, 1.0);\n" +
            "gl_FragColor = vec4(mix(textureColor.rgb, lashColor.rgb, lash), textureColor.a);\n" +
            "}\n";

    /**
     * Mask columns per strip segment.
     */
    private static final int COLUMN_STEP = 8;

    /**
     * Fixed at construction. They choose which lid is traced and which eye's points are read.
     */
    private final boolean mIsTop;
    private final boolean mIsLeft;

    private Bitmap mMask;
    /**
     * Set only by the asset form of initWithImage, for the right eye.
     */
    private boolean mMirrorMask;
    /**
     * Indexed by mask column. A column beyond the end uses the last entry.
     */
    private int[] mContour;
    /**
     * Inclusive range of mask columns laid along the lid, from one corner to the other.
     */
    private int mMinX;
    private int mMaxX;
    private float mVerticalScaleFactor = 1f;

    /**
     * -1 means no upload yet. onDraw skips the strip until a texture exists.
     */
    private int mMaskTexture = -1;
    /**
     * The bitmap that mMaskTexture was made from. onDraw uploads again only when mMask is a
     * different object.
     */
    private Bitmap mUploadedMask;
    /**
     * Location of inputTextureCoordinate2, the mask coordinates.
     */
    private int mMaskTextureCoordinateAttribute;

    /**
     * Strip vertices in GPU coordinates, mask texture coordinates; empty draws nothing.
     */
    private float[] mVertices = new float[0];
    /**
     * One (u, v) pair for each vertex in mVertices, in the same order.
     */
    private float[] mMaskCoordinates = new float[0];

    /**
     * Receives this filter's framebuffer size and the strip's bounding box as its redraw region.
     */
    private GPUImageFilter mNextFilter;

    public GPUImageLashes(boolean isTop, boolean isLeft) {
        super(VERTEX_SHADER, LASHES_FRAGMENT_SHADER);
        mIsTop = isTop;
        mIsLeft = isLeft;
    }

    /**
     * @param mask    lash mask drawn for this side
     * @param contour lid row of each mask column
     */
    public void initWithImage(Bitmap mask, int[] contour, int minX, int maxX) {
        // The bitmap and its column range are used as given, without mirroring.
        mMask = mask;
        mMirrorMask = false;
        mContour = contour;
        mMinX = minX;
        mMaxX = maxX;
    }

    /**
     * The mask asset serves both eyes: the right eye takes it mirrored.
     */
    public void initWithImage(String assetPath, int[] contour) {
        mMask = GPUImageBitmapLoader.getBitmap(assetPath, false, Bitmap.Config.ARGB_8888);
        mMirrorMask = !mIsLeft;
        mContour = contour;
        mMinX = 0;
        // The last column that both the contour and the mask cover. For example, a 100-entry
        // contour and an 80-pixel mask give 79.
        mMaxX = Math.min(contour.length, mMask.getWidth()) - 1;
    }

    public void setColor(int argb) {
        // Converted to 0..1 floats on the caller's thread. The uniform is set later on the draw
        // thread, where the program is current.
        final float[] color = {Color.red(argb) / 255f, Color.green(argb) / 255f, Color.blue(argb) / 255f, Color.alpha(argb) / 255f};
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform4fv(GLES20.glGetUniformLocation(mGLProgId, "lashColor"), 1, color, 0);
            }
        });
    }

    /**
     * Stretches the lashes away from the lid; 0 keeps the mask's own proportions.
     */
    public void setVerticalScaleFactor(float factor) {
        // Negative values also fall back to 1.
        mVerticalScaleFactor = factor > 0 ? factor : 1f;
    }

    /**
     * Opacity of the lashes, 0 to 1.
     */
    public void setScale(float scale) {
        setUniform("scale", scale);
    }

    public void setNextFilter(GPUImageFilter nextFilter) {
        mNextFilter = nextFilter;
    }

    @Override
    public void setOutputFramebufferSize(int width, int height) {
        // Passes the size on so that the next filter renders at the same size as this one.
        super.setOutputFramebufferSize(width, height);
        if (mNextFilter != null) {
            mNextFilter.setOutputFramebufferSize(width, height);
        }
    }

    /**
     * Removes the strip: nothing is drawn until the next tracking update.
     */
    public void resetGrid() {
        setStrip(new float[0], new float[0]);
    }

    /**
     * Builds the strip along this lid from the 130 landmark floats, mapped to the GPU as
     * EffectUtils maps display coordinates.
     */
    public void updateWithTrackingData(float[] points, int scaleWidth, int scaleHeight, int xOffset, int yOffset) {
        // This also rules out a zero column span, which would otherwise divide by zero in
        // rowLength and t below.
        if (mMask == null || mContour == null || mMaxX <= mMinX) {
            resetGrid();
            return;
        }
        // Eye corners are the points furthest left and right; of the other two, the upper one is
        // on the top lid.
        float[] eye = VPointsHelper.getEyePoints(points, mIsLeft);
        int first = 0;
        int last = 0;
        // Strict comparisons keep the earlier index on a tie, so first and last are always two
        // different points unless all four x values are equal.
        for (int i = 1; i < 4; i++) {
            if (eye[i * 2] < eye[first * 2]) first = i;
            if (eye[i * 2] > eye[last * 2]) last = i;
        }
        // Of the two points left, the top strip takes the smaller y and the bottom strip the
        // larger.
        int lid = -1;
        for (int i = 0; i < 4; i++) {
            if (i != first && i != last && (lid == -1 || (mIsTop ? eye[i * 2 + 1] < eye[lid * 2 + 1] : eye[i * 2 + 1] > eye[lid * 2 + 1]))) {
                lid = i;
            }
        }
        float x0 = eye[first * 2], y0 = eye[first * 2 + 1];
        float x1 = eye[last * 2], y1 = eye[last * 2 + 1];
        // Control point of the quadratic curve that passes through the lid point at its middle.
        float cx = 2 * eye[lid * 2] - (x0 + x1) / 2;
        float cy = 2 * eye[lid * 2 + 1] - (y0 + y1) / 2;

        // Outward normal of the corner-to-corner axis, on the lid's side of the eye.
        float length = (float) Math.hypot(x1 - x0, y1 - y0);
        float nx = -(y1 - y0) / length;
        float ny = (x1 - x0) / length;
        // If the normal points away from the lid point, as seen from the midpoint of the corners,
        // it is negated so that the lashes grow outward from the lid.
        if (nx * (eye[lid * 2] - (x0 + x1) / 2) + ny * (eye[lid * 2 + 1] - (y0 + y1) / 2) < 0) {
            nx = -nx;
            ny = -ny;
        }
        float maskWidth = mMask.getWidth();
        float maskHeight = mMask.getHeight();
        // One mask row is given the same display size as one column along the lid, times the scale
        // factor. For example, a 60-unit eye over columns 0..119 gives about 0.504.
        float rowLength = length / (mMaxX - mMinX) * mVerticalScaleFactor;

        // Rounds up and adds one, so the last column is always included. For example, columns
        // 0..119 give (119 + 7) / 8 + 1 = 16 columns, and the sixteenth, 120, is clamped to 119.
        int columns = (mMaxX - mMinX + COLUMN_STEP - 1) / COLUMN_STEP + 1;
        float[] display = new float[columns * 4];
        float[] maskCoordinates = new float[columns * 4];
        for (int c = 0; c < columns; c++) {
            int column = Math.min(mMinX + c * COLUMN_STEP, mMaxX);
            // t runs from 0 at mMinX to 1 at mMaxX, so the first column sits on one corner and the
            // last on the other.
            float t = (float) (column - mMinX) / (mMaxX - mMinX);
            float px = (1 - t) * (1 - t) * x0 + 2 * t * (1 - t) * cx + t * t * x1;
            float py = (1 - t) * (1 - t) * y0 + 2 * t * (1 - t) * cy + t * t * y1;
            // A mirrored mask reads the contour at the flipped column, then clamps the index to
            // the contour's end.
            int row = mContour[Math.min(mMirrorMask ? (int) maskWidth - 1 - column : column, mContour.length - 1)];
            // Top lashes are the mask rows above the contour, bottom lashes the rows below it.
            float reach = (mIsTop ? row : maskHeight - row) * rowLength;
            // Samples the texel centre. For example, column 0 in an 80-pixel mask gives 0.00625.
            float u = (column + 0.5f) / maskWidth;
            if (mMirrorMask) {
                u = 1 - u;
            }
            // The lid vertex and the tip vertex alternate, which is the order GL_TRIANGLE_STRIP
            // needs to form one quad per pair of columns.
            display[c * 4] = px;
            display[c * 4 + 1] = py;
            display[c * 4 + 2] = px + nx * reach;
            display[c * 4 + 3] = py + ny * reach;
            maskCoordinates[c * 4] = u;
            // The lid end samples the contour row, and the tip samples the mask's top edge (0) or
            // bottom edge (1).
            maskCoordinates[c * 4 + 1] = row / maskHeight;
            maskCoordinates[c * 4 + 2] = u;
            maskCoordinates[c * 4 + 3] = mIsTop ? 0 : 1;
        }
        float[] vertices = new float[display.length];
        EffectUtils.transformDisplayCoordsToGPUVertices(display, vertices, xOffset, yOffset, scaleWidth, scaleHeight);
        setStrip(vertices, maskCoordinates);
    }

    /**
     * Hands the strip to the draw thread and its bounding box, y negated as GPUImageDrawMakeup
     * does, to the next filter as its redraw region.
     */
    private void setStrip(final float[] vertices, final float[] maskCoordinates) {
        // Both arrays are swapped in one queued task. onDraw runs pending tasks first, so it
        // always sees them as a matched pair.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                mVertices = vertices;
                mMaskCoordinates = maskCoordinates;
            }
        });
        // An empty strip leaves the box at all zeros.
        float xmin = 0, xmax = 0, ymin = 0, ymax = 0;
        for (int i = 0; i < vertices.length; i += 2) {
            // The first vertex seeds all four bounds.
            xmin = i == 0 ? vertices[i] : Math.min(xmin, vertices[i]);
            xmax = i == 0 ? vertices[i] : Math.max(xmax, vertices[i]);
            ymin = i == 0 ? vertices[i + 1] : Math.min(ymin, vertices[i + 1]);
            ymax = i == 0 ? vertices[i + 1] : Math.max(ymax, vertices[i + 1]);
        }
        if (mNextFilter != null) {
            // The corners are listed in strip order: (xmin, -ymin), (xmax, -ymin), (xmin, -ymax),
            // (xmax, -ymax).
            mNextFilter.setGPUImageFilterRedrawRegion(new float[]{xmin, -ymin, xmax, -ymin, xmin, -ymax, xmax, -ymax});
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        mMaskTextureCoordinateAttribute = GLES20.glGetAttribLocation(mGLProgId, "inputTextureCoordinate2");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(1, new int[]{mMaskTexture}, 0);
        mMaskTexture = -1;
        mUploadedMask = null;
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, boolean toScreen) {
        // The program is made current before the pending tasks run, because the glUniform calls
        // from setColor apply to the current program.
        GLES20.glUseProgram(mGLProgId);
        runPendingOnDrawTasks();
        if (!isInitialized()) {
            return;
        }
        if (toScreen) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, mDisplayWidth, mDisplayHeight);
        } else {
            if (!mFBOHandler.hasOutput()) {
                mFBOHandler.obtainOutputFramebuffer(mInterFramebufferWidth, mInterFramebufferHeight);
            }
            mFBOHandler.activateOutput();
            GLES20.glViewport(0, 0, mInterFramebufferWidth, mInterFramebufferHeight);
        }

        Bitmap mask = mMask;
        // The upload happens here on the GL thread because initWithImage may be called from any
        // thread.
        if (mask != mUploadedMask && mask != null && !mask.isRecycled()) {
            GLES20.glDeleteTextures(1, new int[]{mMaskTexture}, 0);
            // Unit 3 is active during the upload, so the input on unit 0 is left alone.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            mMaskTexture = OpenGlUtils.loadTexture(mask, -1, false);
            mUploadedMask = mask;
        }

        float[] vertices = mVertices;
        if (vertices.length > 0 && mMaskTexture != -1) {
            // The image under the strip is read where it lies: (x, y) at ((x + 1) / 2, (1 - y) / 2).
            float[] imageCoordinates = new float[vertices.length];
            for (int i = 0; i < vertices.length; i += 2) {
                imageCoordinates[i] = (vertices[i] + 1) / 2;
                imageCoordinates[i + 1] = (1 - vertices[i + 1]) / 2;
            }
            // -1 means the input comes from the FBO chain, so slot 0's texture is used instead.
            int input = textureId == -1 ? mFBOHandler.getInputTextureId(0) : textureId;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, input);
            GLES20.glUniform1i(mGLUniformTexture, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskTexture);
            // The sampler takes the unit number 3, matching the bind above.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(mGLProgId, "inputImageTexture2"), 3);

            setAttribute(mGLAttribPosition, vertices);
            setAttribute(mGLAttribTextureCoordinate, imageCoordinates);
            setAttribute(mMaskTextureCoordinateAttribute, mMaskCoordinates);
            // Two vertices per column. For example, 16 columns give 32 vertices and 30 triangles.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertices.length / 2);
            GLES20.glDisableVertexAttribArray(mGLAttribPosition);
            GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
            GLES20.glDisableVertexAttribArray(mMaskTextureCoordinateAttribute);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }

        // Runs whether or not the strip was drawn.
        mFBOHandler.notifyTargets();
        mFBOHandler.releaseOutput();
        mFBOHandler.releaseInputs();
    }

    /**
     * Client-side attribute pointers need a direct, native-order buffer. Each vertex takes two
     * floats.
     */
    private static void setAttribute(int attribute, float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).flip();
        GLES20.glVertexAttribPointer(attribute, 2, GLES20.GL_FLOAT, false, 0, buffer);
        GLES20.glEnableVertexAttribArray(attribute);
    }
}
