package com.selverel.cyzone.maquilladorvirtual.makeup.filters;

import android.opengl.GLES20;

import com.selverel.MFELiveMakeup.Effects.EffectUtils;
import com.selverel.MFELiveMakeup.Utils.DisplayDimensionsParams;
import com.selverel.MFELiveMakeup.Utils.VPointsHelper;
import com.selverel.libs.livefacetracking.results.TrackingResult;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Evens one cheek: inside an ellipse over the cheek the image is pulled toward the average skin
 * colour of that side of the face, most at the centre, by strength.
 */
public class CheekFilter extends GPUImageFilter
{
	private static final String CHEEK_VERTEX_SHADER = "" +
			"attribute vec4 position;\n" +
			"attribute vec4 inputTextureCoordinate;\n" +
			"varying vec2 textureCoordinate;\n" +
			"varying vec2 screenPosition;\n" +
			"void main()\n" +
			"{\n" +
			"    gl_Position = position;\n" +
			"    textureCoordinate = inputTextureCoordinate.xy;\n" +
			"    screenPosition = position.xy;\n" +
			"}";

	private static final String CHEEK_FRAGMENT_SHADER = "" +
			"varying highp vec2 textureCoordinate;\n" +
			"varying highp vec2 screenPosition;\n" +
			"uniform sampler2D inputImageTexture;\n" +
			"uniform highp vec2 center;\n" +
			"uniform highp vec2 radius;\n" +
			"uniform highp vec3 cheekColor;\n" +
			"uniform highp float strength;\n" +
			"void main()\n" +
			"{\n" +
			"    highp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
			"    highp float weight = 1.0 - smoothstep(0.0, 1.0, length((screenPosition - center) / radius));\n" +
			"    gl_FragColor = vec4(mix(color.rgb, cheekColor, 0.5 * weight * strength), color.a);\n" +
			"}";

	private final boolean isLeft;
	private boolean enabled;
	private float strength;

	public CheekFilter(boolean isLeft)
	{
		super(CHEEK_VERTEX_SHADER, CHEEK_FRAGMENT_SHADER);
		this.isLeft = isLeft;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public void setStrength(float strength)
	{
		this.strength = strength;
	}

	/**
	 * Places the cheek between the side's lower eye point, mouth corner and face contour, in GPU
	 * coordinates; without a valid face it draws nothing.
	 *
	 * @param sideSkinRGB average skin colour of this side, 0 to 255
	 */
	public void update(TrackingResult trackingData, float[] sideSkinRGB, DisplayDimensionsParams ddp)
	{
		final float[] values = new float[8];
		if (enabled && ddp != null && trackingData != null && trackingData.isValid())
		{
			float[] points = trackingData.landmarks.points;
			float[] eye = VPointsHelper.getEyePoints(points, isLeft);
			float[] mouth = VPointsHelper.getOuterMouthPoints(points);
			float[] contour = VPointsHelper.getFacePoints(points);
			int mouthCorner = isLeft ? 0 : 8;
			int side = isLeft ? 2 : 14;
			float x = (eye[6] + mouth[mouthCorner] + contour[side]) / 3;
			float y = (eye[7] + mouth[mouthCorner + 1] + contour[side + 1]) / 3;
			float size = (float) Math.hypot(contour[side] - mouth[mouthCorner], contour[side + 1] - mouth[mouthCorner + 1]) / 2;
			float[] gpu = new float[4];
			EffectUtils.transformDisplayCoordsToGPUVertices(new float[]{x, y, x + size, y + size}, gpu, ddp);
			values[0] = gpu[0];
			values[1] = gpu[1];
			values[2] = Math.abs(gpu[2] - gpu[0]);
			values[3] = Math.abs(gpu[3] - gpu[1]);
			values[4] = sideSkinRGB[0] / 255f;
			values[5] = sideSkinRGB[1] / 255f;
			values[6] = sideSkinRGB[2] / 255f;
			values[7] = strength;
		}
		runOnDraw(new Runnable()
		{
			@Override
			public void run()
			{
				GLES20.glUniform2f(GLES20.glGetUniformLocation(mGLProgId, "center"), values[0], values[1]);
				GLES20.glUniform2f(GLES20.glGetUniformLocation(mGLProgId, "radius"), Math.max(values[2], 1e-3f), Math.max(values[3], 1e-3f));
				GLES20.glUniform3f(GLES20.glGetUniformLocation(mGLProgId, "cheekColor"), values[4], values[5], values[6]);
				GLES20.glUniform1f(GLES20.glGetUniformLocation(mGLProgId, "strength"), values[7]);
			}
		});
	}
}
