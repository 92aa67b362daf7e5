package com.selverel.cyzone.maquilladorvirtual.makeup.filters;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Evens the skin tone: pixels close to the average skin colour are pulled toward that colour at
 * their own brightness, by strength (0 leaves the image as it is).
 */
public class SkinToneFilter extends GPUImageFilter
{
	private static final String SKIN_TONE_FRAGMENT_SHADER = "" +
			"varying highp vec2 textureCoordinate;\n" +
			"uniform sampler2D inputImageTexture;\n" +
			"uniform highp vec3 skinColor;\n" +
			"uniform highp float strength;\n" +
			"void main()\n" +
			"{\n" +
			"    highp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
			"    highp vec3 luma = vec3(0.299, 0.587, 0.114);\n" +
			"    highp vec3 even = skinColor * dot(color.rgb, luma) / max(dot(skinColor, luma), 0.01);\n" +
			"    highp float skin = 1.0 - clamp(distance(color.rgb, skinColor) * 2.0, 0.0, 1.0);\n" +
			"    gl_FragColor = vec4(mix(color.rgb, clamp(even, 0.0, 1.0), skin * strength), color.a);\n" +
			"}";

	/**
	 * Read at every draw.
	 */
	public float strength;

	public SkinToneFilter()
	{
		super(NO_FILTER_VERTEX_SHADER, SKIN_TONE_FRAGMENT_SHADER);
	}

	/**
	 * @param skinColorRGB average skin colour, 0 to 255
	 */
	public void setSkinColor(float[] skinColorRGB)
	{
		final float[] color = {skinColorRGB[0] / 255f, skinColorRGB[1] / 255f, skinColorRGB[2] / 255f};
		runOnDraw(new Runnable()
		{
			@Override
			public void run()
			{
				GLES20.glUniform3fv(GLES20.glGetUniformLocation(mGLProgId, "skinColor"), 1, color, 0);
			}
		});
	}

	@Override
	protected void onDrawArraysPre()
	{
		super.onDrawArraysPre();
		GLES20.glUniform1f(GLES20.glGetUniformLocation(mGLProgId, "strength"), strength);
	}
}
