/*
 * Recolors the lips in a camera frame on the GPU: the fragment shader blends two target lip
 * colours and a liner colour into the image through three masks, smooths the lips toward a blurred
 * copy, and adds gloss and sparkle highlights. onInit looks up every uniform location once the
 * program exists, and the setters then turn 0–255 colour inputs into 0–1 values and push them to
 * those locations. applyPreset sets the gloss thresholds and smoothing strengths. setLipColors
 * sends the cached smoothing values again along with the colours.
 */
package com.selverel.libs.gpuimagemakeup.filters;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;

import com.selverel.libs.gpuimagemakeup.core.MakeupShaderFilter;
import com.selverel.libs.bitmap.Preconditions;

import java.nio.FloatBuffer;

public class LipMakeupFilter extends MakeupShaderFilter {

	static final String TAG = LipMakeupFilter.class.getSimpleName();
	
	/**
	 * Average lip colour scaled to 0–1. Its alpha component divides the target brightness in the
	 * shader, which uses min(targetV / lipAvg.a, 1.0).
	 */
	private float[] lipAvgValues = new float[4];
	private float[] lipTarRgbValues = new float[3];
	/**
	 * The hue is stored divided by 360, so all three HSV components are in 0–1, the range the
	 * shader's hsv2rgb expects.
	 */
	private float[] lipTarHsvValues = new float[3];
	/**
	 * Filled with fixed constants by setSparkleTexAvg each time setLipColors runs.
	 */
	private float[] sparkleTexAvgValues = new float[4];
	private float[] lipTarRgb2Values = new float[3];
	private float[] lipTarHsv2Values = new float[3];
	private float[] lipLinerTarHsvValues = new float[3];

	/**
	 * Uniform locations stay 0 until onInit assigns them, so setters called earlier write to
	 * location 0.
	 */
	private int lipAvgLocation;
	private int lipTarRgbLocation;
	private int lipTarHsvLocation;
	private int sparkleTexAvgLocation;
	
	private int lipTarRgb2Location;
	private int lipTarHsv2Location;
	private int lipTarAlphaLocation;
	
	private int lipLinerTarHsvLocation;
	
	private int maskScaleLocation;
	private int maskScale2Location;
	private int lipLinerMaskScaleLocation;
	private int lipSmoothingLocation;
	private int lipSmoothing2Location;
	private int oagLocation;
	private int gammaLocation;
	private int gamma2Location;
	private int sparkleLocation;
	private int glossMinThresholdLocation;
	private int glossMaxThresholdLocation;

	private float maskScale;
	private float maskScale2;
	private float lipLinerMaskScale;
	private float lipSmoothing;
	private float lipSmoothing2;
	/**
	 * Mean of the average lip R, G and B in 0–1, sent as the oag uniform. For avg (200, 100, 120)
	 * it is 420 / 765 ≈ 0.549.
	 */
	private float averageBrightness;

	private float gamma;
	private float gamma2;
	private float sparkle;
	private float glossMinThreshold;
	private float glossMaxThreshold;
	private float lipAlpha;

	/**
	 * smartColor builds a colour from the target hue and saturation, with the lip pixel's
	 * brightest channel as its value. It scales that colour by the target/average brightness ratio
	 * (capped at 1) and blends it with the original by tarAlpha. It then pulls the colour toward
	 * white where the pixel is brighter than oag, and toward sparkleColor by the sparkle noise.
	 * main layers colour 1 through mask, colour 2 through mask2, and the liner through
	 * lipLinerMask. When enableFilter is not 1, the input passes through unchanged.
	 */
	private static final String fragmentShaderSource =
	"varying mediump vec2 textureCoordinate;\n" +
	"varying mediump vec2 textureCoordinate2;\n" +
	"varying mediump vec2 textureCoordinate3;\n" +
	"varying mediump vec2 textureCoordinate4;\n" +
	"varying mediump vec2 textureCoordinate5;\n" +
	"varying mediump vec2 textureCoordinate6;\n" +
	"uniform mediump sampler2D inputImageTexture;\n" +
	"uniform mediump sampler2D inputImageTexture2;\n" +
	"uniform mediump sampler2D inputImageTexture3;\n" +
	"uniform mediump sampler2D inputImageTexture4;\n" +
	"uniform mediump sampler2D inputImageTexture5;\n" +
	"uniform mediump sampler2D inputImageTexture6;\n" +
	"uniform int enableFilter;\n" +
	"uniform mediump vec4 lipAvg;\n" +
	"uniform mediump vec3 lipTarRGB;\n" +
	"uniform mediump vec3 lipTarRGB2;\n" +
	"uniform mediump float maskScale;\n" +
	"uniform mediump float maskScale2;\n" +
	"uniform mediump vec3 lipTarHSV;\n" +
	"uniform mediump vec3 lipTarHSV2;\n" +
	"uniform mediump float lipTarAlpha;\n" +
	"uniform mediump vec3 lipLinerTarHSV; \n" +
	"uniform mediump float lipLinerMaskScale;\n" +
	"uniform mediump float lipSmoothing; \n" +
	"uniform mediump float lipSmoothing2; \n" +
	"uniform mediump float oag;\n" +
	"uniform mediump float gamma;\n" +
	"uniform mediump float gamma2;\n" +
	"uniform mediump float sparkle; \n" +
	"uniform mediump vec4 sparkleTexAvg;\n" +
	"uniform mediump float glossMinThreshold;\n" +
	"uniform mediump float glossMaxThreshold;\n" +
	"mediump vec3 hsv2rgb(mediump vec3 c)\n" +
	"{\n" +
	"mediump vec4 K = vec4(1.0, 2.0 / 3.0, 1.0 / 3.0, 3.0);\n" +
	"mediump vec3 p = abs(fract(c.xxx + K.xyz) * 6.0 - K.www);\n" +
	"return c.z * mix(K.xxx, clamp(p - K.xxx, 0.0, 1.0), c.y);\n" +
	"}\n" +
	"mediump vec4 smartColor(mediump vec4 _pixelValue, mediump float _skinValue, mediump vec3 _tarHSV, mediump float _gamma, mediump vec4 _shineMask, mediump float _noise, mediump float _sparkle, mediump vec3 _sparkleColor, mediump float tarAlpha, mediump vec3 origColor)\n" +
	"{\n" +
	"mediump vec3 tmphsv = vec3(_tarHSV.r, _tarHSV.g, _skinValue);\n" +
	"mediump vec3 myintermImg = hsv2rgb(tmphsv);\n" +
	"myintermImg = myintermImg * min(_tarHSV.b / lipAvg.a, 1.0);\n" +
	"myintermImg = mix(origColor,myintermImg,tarAlpha);\n" +
	"mediump float cag = (_pixelValue.r + _pixelValue.g + _pixelValue.b)/3.0;\n" +
	"mediump float glossBoost = 1.0 - smoothstep(glossMinThreshold, glossMaxThreshold, cag - oag) * _shineMask.r * _gamma * (cag - oag);\n" +
	"glossBoost = clamp(glossBoost, 0.0, 1.0);\n" +
	"myintermImg = 1.0 - (1.0 - myintermImg) * glossBoost;\n" +
	"glossBoost= 1.0 - pow(cag, 2.0) *2.0 * _sparkle * _noise;\n" +
	"glossBoost = clamp(glossBoost, 0.0, 1.0);\n" +
	"myintermImg = _sparkleColor - (_sparkleColor - myintermImg) * glossBoost;\n" +
	"return vec4(myintermImg, 1.0);\n" +
	"}\n" +
	"void main()\n" +
	"{\n" +
	"if(enableFilter == 1)\n" +
	"{\n" +
	"mediump vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
	"mediump vec4 mask = texture2D(inputImageTexture2, textureCoordinate2);\n" +
	"mediump vec4 blurredLipTexture = texture2D(inputImageTexture3, textureCoordinate3);\n" +
	"mediump vec4 mask2 = texture2D(inputImageTexture4, textureCoordinate4);\n" +
	"mediump vec4 lipLinerMask = texture2D(inputImageTexture5, textureCoordinate5);\n" +
	"mediump vec4 sparkleTexture = texture2D(inputImageTexture6, textureCoordinate6);\n" +
	"mask = mask * maskScale; \n" +
	"mask2 = mask2 * maskScale2;\n" +
	"mask = clamp(mask, 0.0, 1.0);\n" +
	"mask2 = clamp(mask2, 0.0, 1.0);\n" +
	"lipLinerMask = lipLinerMask * lipLinerMaskScale;\n" +
	"lipLinerMask = clamp(lipLinerMask, 0.0, 1.0);\n" +
	"mediump vec4 smoothLipMask = texture2D(inputImageTexture2, textureCoordinate2);\n" +
	"smoothLipMask = smoothLipMask * lipSmoothing * maskScale;\n" +
	"smoothLipMask = clamp(smoothLipMask, 0.0, 1.0);\n" +
	"mediump vec4 smoothedLip = mix(textureColor, blurredLipTexture, smoothLipMask);\n" +
	"smoothLipMask = texture2D(inputImageTexture4, textureCoordinate4) * lipSmoothing2 * maskScale2;\n" +
	"smoothLipMask = clamp(smoothLipMask, 0.0, 1.0);\n" +
	"smoothedLip = mix(smoothedLip, blurredLipTexture, smoothLipMask);\n" +
	"mediump float lipValue = max(smoothedLip.r, max(smoothedLip.g, smoothedLip.b));\n" +
	"mediump vec3 sparkleColor = vec3(1,1,1);\n" +
	"mediump vec4 shineMask = texture2D(inputImageTexture2, textureCoordinate2);\n" +
	"mediump vec4 tmp = smartColor(smoothedLip, lipValue, lipTarHSV, gamma, shineMask, sparkleTexture.r, sparkle, sparkleColor, lipTarAlpha, textureColor.rgb);\n" +
	"mediump vec4 tmp2 = mix(smoothedLip, tmp, mask);\n" +
	"mediump vec4 tmp3 = smartColor(smoothedLip, lipValue, lipTarHSV2, gamma2, shineMask, sparkleTexture.r, sparkle, sparkleColor, lipTarAlpha, textureColor.rgb);\n" +
	"mediump vec4 tmp4 = mix(tmp2, tmp3, mask2);\n" +
	"mediump vec4 tmp5 = smartColor(tmp4, lipValue, lipLinerTarHSV, 0.0, lipLinerMask, sparkleTexture.r, sparkle, sparkleColor, 1.0, textureColor.rgb);\n" +
	"mediump vec4 tmp6 = mix(tmp4, tmp5, lipLinerMask);\n" +
	"gl_FragColor = tmp6;\n" +
	"}\n" +
	"else{\n" +
	"gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
	"}\n" +
	"}\n";


	/**
	 * Writes fixed sparkle-average constants into the sparkleTexAvg uniform. It runs at the start
	 * of every setLipColors call.
	 */
	public void setSparkleTexAvg() {
		sparkleTexAvgValues[0] = 0.6627451f;
		sparkleTexAvgValues[1] = 0.25882354f;
		sparkleTexAvgValues[2] = 0.3764706f;
		sparkleTexAvgValues[3] = 0f;
		setFloatVec4(sparkleTexAvgLocation, sparkleTexAvgValues);
	}
	
	/**
	 * Forwards to the full overload with a black second target, gamma2 of 0, and maskScale also
	 * used as maskScale2.
	 */
	@Override
	@Deprecated
	public void setLipColors(float avgR, float avgG, float avgB, float avgA, float targetR, float targetG, float targetB, float sparkle, float maskScale, float gamma, float oag) {
		setLipColors(avgR, avgG, avgB, avgA, targetR, targetG, targetB, 
				/*targetR2*/0, /*targetG2*/0, /*targetB2*/0, sparkle, maskScale, gamma, 0, maskScale);
	}

	/**
	 * Colour arguments are in 0–255 and are divided by 255 before upload. The sparkle, maskScale
	 * and gamma arguments pass through unscaled.
	 */
	public void setLipColors(float avgR, float avgG, float avgB, float avgA, float targetR, float targetG, float targetB, float targetR2, float targetG2, float targetB2, float sparkle, float maskScale, float gamma, float gamma2, float maskScale2) {
		setSparkleTexAvg();
		lipAvgValues[0] = (avgR - 0)/ 255.0f;
		lipAvgValues[1] = (avgG - 0)/ 255.0f;
		lipAvgValues[2] = (avgB - 0)/ 255.0f;
		lipAvgValues[3] = (avgA - 0)/ 255.0f;
		
		lipTarRgbValues[0] = targetR/255.0f;
		lipTarRgbValues[1] = targetG/255.0f;
		lipTarRgbValues[2] = targetB/255.0f;
		
		lipTarRgb2Values[0] = targetR2/255.0f;
		lipTarRgb2Values[1] = targetG2/255.0f;
		lipTarRgb2Values[2] = targetB2/255.0f;
		
		this.maskScale = maskScale;
		averageBrightness = (avgR + avgG + avgB) / (255f * 3);
		this.gamma = gamma;
		this.sparkle = sparkle;
		
		this.maskScale2 = maskScale2;
		this.gamma2 = gamma2;

		// RGBToHSV returns hue in [0, 360) and saturation and value in [0, 1]. The float inputs
		// are truncated to int first. For example, target (0, 0, 255) gives hue 240, which is
		// stored as 0.667.
		Color.RGBToHSV((int) targetR, (int) targetG, (int) targetB, lipTarHsvValues);
		lipTarHsvValues[0] = lipTarHsvValues[0]/360;
		
		Color.RGBToHSV((int) targetR2, (int) targetG2, (int) targetB2, lipTarHsv2Values);
		lipTarHsv2Values[0] = lipTarHsv2Values[0]/360;
		
		setFloatVec4(lipAvgLocation, lipAvgValues);
		setFloatVec3(lipTarRgbLocation, lipTarRgbValues);

		setFloatVec3(lipTarHsvLocation, lipTarHsvValues);
		setFloat(maskScaleLocation, this.maskScale);
		setFloat(oagLocation, averageBrightness);
		setFloat(gammaLocation, this.gamma);
		setFloat(gamma2Location, this.gamma2);
		setFloat(sparkleLocation, this.sparkle);
		
		setFloatVec3(lipTarRgb2Location, lipTarRgb2Values);
		setFloatVec3(lipTarHsv2Location, lipTarHsv2Values);
		setFloat(maskScale2Location, this.maskScale2);
		// Sends the smoothing strengths last stored by setSmoothing. Before any preset is applied
		// they are 0, which turns smoothing off.
		setFloat(lipSmoothingLocation, lipSmoothing);
		setFloat(lipSmoothing2Location, lipSmoothing2);
	}

	/**
	 * Maps 0–255 to 0–1, so 128 becomes about 0.502. The shader uses this value to blend the
	 * original colour with both lip colours; the liner always uses 1.0.
	 */
	public void setLipAlpha(float alpha) {
		lipAlpha = alpha/255f;
		setFloat(lipTarAlphaLocation, lipAlpha);
	}

	/**
	 * x, y and z are treated as 0–255 RGB and truncated to int. maskScale multiplies the liner
	 * mask before it is clamped to 0–1, so larger values widen the liner's full-strength area.
	 */
	public void setLipLinerTarget(float x, float y, float z, float maskScale) {
		Color.RGBToHSV((int) x, (int) y, (int) z, lipLinerTarHsvValues);
		lipLinerTarHsvValues[0] = lipLinerTarHsvValues[0]/360;
		lipLinerMaskScale = maskScale;
		setFloat(lipLinerMaskScaleLocation, this.lipLinerMaskScale);
		setFloatVec3(lipLinerTarHsvLocation, lipLinerTarHsvValues);
	}

	/**
	 * Delegates to the base class's setBitmap.
	 */
	public void setInputBitmap(Bitmap image) {
		setBitmap(image);
	}

	public LipMakeupFilter() {
		super(fragmentShaderSource);
	}

	@Override
	public void onDraw(int textureId, FloatBuffer cubeBuffer,
			FloatBuffer textureBuffer, boolean rgba) {
		super.onDraw(textureId, cubeBuffer, textureBuffer, rgba);
	}

	/**
	 * super.onInit runs first so that mGLProgId refers to the linked program. Each name must match
	 * a uniform in the shader source; glGetUniformLocation returns -1 for unknown or inactive
	 * names, and GL ignores writes to -1.
	 */
	@Override
	public void onInit() {
		super.onInit();
		lipAvgLocation = GLES20.glGetUniformLocation(mGLProgId, "lipAvg");
		lipTarRgbLocation = GLES20.glGetUniformLocation(mGLProgId, "lipTarRGB");
		maskScaleLocation = GLES20.glGetUniformLocation(mGLProgId, "maskScale");
		lipTarHsvLocation = GLES20.glGetUniformLocation(mGLProgId, "lipTarHSV");
		oagLocation = GLES20.glGetUniformLocation(mGLProgId, "oag");
		gammaLocation = GLES20.glGetUniformLocation(mGLProgId, "gamma");
		gamma2Location = GLES20.glGetUniformLocation(mGLProgId, "gamma2");
		sparkleLocation = GLES20.glGetUniformLocation(mGLProgId, "sparkle");
		sparkleTexAvgLocation = GLES20.glGetUniformLocation(mGLProgId, "sparkleTexAvg");
		
		lipTarRgb2Location = GLES20.glGetUniformLocation(mGLProgId, "lipTarRGB2");
		lipTarHsv2Location = GLES20.glGetUniformLocation(mGLProgId, "lipTarHSV2");
		maskScale2Location = GLES20.glGetUniformLocation(mGLProgId, "maskScale2");
		lipTarAlphaLocation = GLES20.glGetUniformLocation(mGLProgId, "lipTarAlpha");
		lipLinerTarHsvLocation = GLES20.glGetUniformLocation(mGLProgId, "lipLinerTarHSV");
		lipLinerMaskScaleLocation = GLES20.glGetUniformLocation(mGLProgId, "lipLinerMaskScale");
		
		lipSmoothingLocation = GLES20.glGetUniformLocation(mGLProgId, "lipSmoothing");
		lipSmoothing2Location = GLES20.glGetUniformLocation(mGLProgId, "lipSmoothing2");
		
		glossMinThresholdLocation = GLES20.glGetUniformLocation(mGLProgId, "glossMinThreshold");
		glossMaxThresholdLocation = GLES20.glGetUniformLocation(mGLProgId, "glossMaxThreshold");
	}

	/**
	 * These are the smoothstep edges applied to (pixel brightness − oag). With 0.1 and 0.2, a
	 * pixel 0.3 brighter than average, with shine mask 1 and gamma 1, gets glossBoost 0.7, so its
	 * colour moves 30% of the way toward white.
	 */
	private void setGlossThresholds(float minThreshold, float maxThreshold) {
		glossMinThreshold = minThreshold;
		glossMaxThreshold = maxThreshold;

		setFloat(glossMinThresholdLocation, glossMinThreshold);
		setFloat(glossMaxThresholdLocation, glossMaxThreshold);
	}

	/**
	 * The check requires at least one amount to be zero, so smoothing applies through only one of
	 * the two lip masks. For an amount of 0.8, the blur weight is mask × 0.8 × maskScale, clamped
	 * to 0–1.
	 */
	private void setSmoothing(float smoothAmount0, float smoothAmount1) {
		Preconditions.check(smoothAmount0 == 0 || smoothAmount1 == 0, "Only set one to 0");
		lipSmoothing = smoothAmount0;
		lipSmoothing2 = smoothAmount1;

		setFloat(lipSmoothingLocation, lipSmoothing);
		setFloat(lipSmoothing2Location, lipSmoothing2);
	}

	/**
	 * Mode 0 clears both the gloss thresholds and the smoothing. Mode 1 smooths through the first
	 * mask and mode 2 through the second, both using gloss thresholds 0.1–0.2. Any other mode
	 * leaves the current values unchanged.
	 */
	public void applyPreset(int mode) {
		switch (mode) {
			case 0:
				setGlossThresholds(0.0f, 0.0f);
				setSmoothing(0.0f, 0.0f);
				break;
			
			case 1:
				setGlossThresholds(0.1f, 0.2f);
				setSmoothing(0.8f, 0.0f);
				break;
			
			case 2:
				setGlossThresholds(0.1f, 0.2f);
				setSmoothing(0.0f, 1.2f);
				break;
		}
	}
}
