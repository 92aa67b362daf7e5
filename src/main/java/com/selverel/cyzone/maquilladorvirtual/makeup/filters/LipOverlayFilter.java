package com.selverel.cyzone.maquilladorvirtual.makeup.filters;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

/**
 * Lays its input over the image it draws into, through the lip mask (the bitmap, second input)
 * placed on the quad setVertices gives, by opacity: the lips keep their own colour and detail.
 */
public class LipOverlayFilter extends GPUImageTwoInputFilter
{
	private static final String LIP_OVERLAY_FRAGMENT_SHADER = "" +
			"varying highp vec2 textureCoordinate;\n" +
			"varying highp vec2 textureCoordinate2;\n" +
			"uniform sampler2D inputImageTexture;\n" +
			"uniform sampler2D inputImageTexture2;\n" +
			"uniform lowp float opacity;\n" +
			"void main()\n" +
			"{\n" +
			"    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
			"    lowp float mask = texture2D(inputImageTexture2, textureCoordinate2).a;\n" +
			"    gl_FragColor = vec4(color.rgb, mask * opacity);\n" +
			"}";

	public LipOverlayFilter()
	{
		super(LIP_OVERLAY_FRAGMENT_SHADER);
	}

	public void setOpacity(float opacity)
	{
		setUniform("opacity", opacity);
	}

	/**
	 * @param vertices the mask's quad, 4 GPU vertices in triangle-strip order
	 */
	public void setVertices(float[] vertices)
	{
		setGPUImageFilterRedrawRegion(vertices);
	}

	/**
	 * Drops the mask; nothing is laid over until the next one.
	 */
	public void clearMask()
	{
		setBitmap(null);
		setGPUImageFilterRedrawRegion(new float[8]);
	}

	@Override
	protected void onDrawArraysPre()
	{
		super.onDrawArraysPre();
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}

	@Override
	protected void onDrawArrayPost()
	{
		GLES20.glDisable(GLES20.GL_BLEND);
		super.onDrawArrayPost();
	}
}
