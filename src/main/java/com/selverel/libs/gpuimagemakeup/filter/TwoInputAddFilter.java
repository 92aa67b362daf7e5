/*
 * Sums two textures pixel by pixel in a fragment shader and draws the result as a four-vertex
 * triangle strip, either to the screen or to a framebuffer held by mFBOHandler. onInit allocates
 * the position and texture-coordinate buffers. setCoordinates queues a task that fills those
 * buffers, and onDraw runs that task before drawing. After drawing, onDraw notifies targets and
 * then releases its output and inputs.
 */
package com.selverel.libs.gpuimagemakeup.filter;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

/**
 * TwoInputAddFilter only for making makeup.
 * !!! only work under the condition that two inputs are in same size and them in the area of [0,1]
 * Can caculate with gergreater than 1. which lose precision
 */
public class TwoInputAddFilter extends GPUImageTwoInputFilter {


	static final String TAG = TwoInputAddFilter.class.getSimpleName();


	/**
	 * Each output channel is the sum of both samples, so 0.25 plus 0.5 gives 0.75. The two inputs
	 * are read at separate coordinates, textureCoordinate and textureCoordinate2.
	 */
	private final static String fragmentShader = "" +
			"varying highp vec2 textureCoordinate;\n" +
			"varying highp vec2 textureCoordinate2;\n" +
			"uniform highp sampler2D inputImageTexture;\n" +
			"uniform highp sampler2D inputImageTexture2;\n" +
			"void main()\n" +
			"{\n" +
			"gl_FragColor = texture2D(inputImageTexture , textureCoordinate) + texture2D(inputImageTexture2, textureCoordinate2);\n" +
			"}\n";

	private FloatBuffer textureCoordBuffer;
	private FloatBuffer positionBuffer;

	public TwoInputAddFilter() {
		super(fragmentShader);

	}

	public void onInit() {
		super.onInit();
		mGLAttribPosition = GLES20.glGetAttribLocation(mGLProgId, "position");
		mGLAttribTextureCoordinate = GLES20.glGetAttribLocation(mGLProgId, "inputTextureCoordinate");

		// The texture buffer
		mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgId, "inputImageTexture");


		// Each buffer holds 4 vertices times 2 floats, which is 8 floats in 32 bytes, in native
		// byte order as GL expects. setCoordinates must not put more than eight floats into it.
		textureCoordBuffer = ByteBuffer.allocateDirect(4 * 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
		positionBuffer = ByteBuffer.allocateDirect(4 * 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	public void onInitialized() {
		super.onInitialized();
	}

    public void onDraw(int textureID, FloatBuffer cubeBuffer,
            FloatBuffer textureBuffer, boolean isDrawBuffer) {
		GLES20.glUseProgram(this.mGLProgId);
		// Pending setCoordinates tasks run here, after the program is bound, so the buffers are
		// filled before the attribute pointers below read them.
		runPendingOnDrawTasks();
		if (isInitialized()) {

			// When true, the filter draws straight to the default framebuffer 0. Otherwise it
			// obtains an output framebuffer sized to the display once and reuses it on later
			// draws.
			if (isDrawBuffer) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            } else {
                if (!mFBOHandler.hasOutput()) {
                    mFBOHandler.obtainOutputFramebuffer(mDisplayWidth, mDisplayHeight);
                }
                mFBOHandler.activateOutput();
            }

			cubeBuffer.position(0);
			// Vertices come from positionBuffer, which setCoordinates fills, and not from
			// cubeBuffer.
			GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, positionBuffer);
			GLES20.glEnableVertexAttribArray(mGLAttribPosition);

			textureBuffer.position(0);
			GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureCoordBuffer);
			GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);

			if (textureID == -1) { // no input texture: sample the framebuffer's texture instead


				int framebufferTexture = mFBOHandler.getInputTextureId(0);
				// If the handler has no input texture either, this method binds nothing to unit 0.
				if (framebufferTexture != -1){
					GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, framebufferTexture);
					GLES20.glUniform1i(mGLUniformTexture, 0);}
				} else {
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
				GLES20.glUniform1i(mGLUniformTexture, 0);
			}

			onDrawArraysPre();
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0,  4);
			onDrawArrayPost();
			GLES20.glDisableVertexAttribArray(mGLAttribPosition);
			GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);


			// Targets are notified before the output and inputs are released.
			mFBOHandler.notifyTargets();
			mFBOHandler.releaseOutput();
			mFBOHandler.releaseInputs();
		}
	}




	/**
	 * Takes x,y pairs in clip space. The copy and the buffer writes are deferred until the next
	 * onDraw, so the caller's array is read at that later time.
	 */
	public void setCoordinates(final float[] coordinates) {
		runOnDraw(new Runnable() {
			@Override
			public void run() {
				float[] texCoords = coordinates.clone();
				for (int i = 0; i < coordinates.length; i += 2) {
					// Maps clip space [-1,1] to texture space [0,1] and flips y, so (-1, 1)
					// becomes (0, 0) and (1, -1) becomes (1, 1).
					texCoords[i] = (coordinates[i] + 1) / 2;
					texCoords[i+1] = (-coordinates[i+1] + 1) / 2;
				}
				((Buffer) textureCoordBuffer).clear();
				textureCoordBuffer.put(texCoords);
				((Buffer) textureCoordBuffer).flip();
				((Buffer) positionBuffer).clear();
				positionBuffer.put(coordinates);
				((Buffer) positionBuffer).flip();
			}
		});
	}
}
