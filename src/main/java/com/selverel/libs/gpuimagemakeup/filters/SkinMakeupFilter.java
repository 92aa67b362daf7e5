/*
 * Recolours up to four masked regions of a frame in one GLSL pass over Texture7Filter's seven
 * input textures. The fragment shader applies the layers in order, each over the previous result.
 * A layer's strength comes from its mask texture minus a shared subtractive texture. Its colour
 * comes from a target hue and saturation, a gloss lift and a noise-driven sparkle. The Java side
 * looks up uniform locations in onInit, and then the setLayer and colour setters convert inputs to
 * the shader's 0..1 ranges and push them with setFloat and setFloatVec3. In the shader only layers
 * 2 to 4 have an enable flag.
 */
package com.selverel.libs.gpuimagemakeup.filters;

import android.graphics.Color;
import android.opengl.GLES20;

import com.selverel.libs.gpuimagemakeup.filter.Texture7Filter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import com.selverel.libs.livefacetracking.gl.TextureRotationUtil;

public class SkinMakeupFilter extends Texture7Filter {

	static final String TAG = SkinMakeupFilter.class.getSimpleName();
    /**
     * main returns the plain base pixel unless enableFilter is 1. Otherwise skinValue is the
     * pixel's largest channel. Each layer computes scale*mask minus scale*texture7, clamped to
     * 0..1, and mixes smartColor's output in by that amount. smartColor keeps skinValue as the HSV
     * value under the target hue and saturation, and darkens by min(tarHSV.b / skinAvg.a, 1). It
     * then mixes with the input by the layer alpha and lifts toward white when the pixel's average
     * gray exceeds oag (gamma 0.5, oag 0.4 and gray 0.6 give factor 0.9, a 10% lift). Finally it
     * pulls toward the sparkle colour by gray squared times 2, times sparkle, times the noise red
     * channel.
     */
    private static final String FRAGMENT_SHADER = "" +
    		"varying mediump vec2 textureCoordinate;\n" +
    		"varying mediump vec2 textureCoordinate2;\n" +
    		"varying mediump vec2 textureCoordinate3;\n" +
    		"varying mediump vec2 textureCoordinate4;\n" +
    		"varying mediump vec2 textureCoordinate5;\n" +
    		"varying mediump vec2 textureCoordinate6;\n" +
    		"varying mediump vec2 textureCoordinate7;\n" +
    		"uniform mediump sampler2D inputImageTexture;\n" +
    		"uniform mediump sampler2D inputImageTexture2;\n" +
    		"uniform mediump sampler2D inputImageTexture3;\n" +
    		"uniform mediump sampler2D inputImageTexture4;\n" +
    		"uniform mediump sampler2D inputImageTexture5;\n" +
    		"uniform mediump sampler2D inputImageTexture6;\n" + //noise
    		"uniform mediump sampler2D inputImageTexture7;\n" +
    		"uniform int enableFilter;\n" + //toggle
    		"uniform mediump vec4 skinAvg;\n" +
    		"uniform mediump vec3 tarRGB;\n" +
    		"uniform mediump float maskScale;\n" +
    		"uniform mediump vec3 tarHSV;\n" +
    		"uniform mediump float oag;\n" +
    		"uniform mediump float gamma;\n" +
    		"uniform mediump float sparkle; \n" +
    		"uniform mediump float sparkle2; \n" +
    		"uniform mediump float sparkle3; \n" +
    		"uniform mediump float sparkle4; \n" +
    		"uniform mediump float tarAlpha1;\n" +
    		"uniform mediump float tarAlpha2;\n" +
    		"uniform mediump float tarAlpha3;\n" +
    		"uniform mediump float tarAlpha4;\n" +
    		"uniform mediump vec3 sparkleColor1;\n" +	
    		"uniform mediump vec3 sparkleColor2;\n" +	
    		"uniform mediump vec3 sparkleColor3;\n" +	
    		"uniform mediump vec3 sparkleColor4;\n" +	
    		"uniform mediump float enableEyeShadow2;\n" +  	//additional eyeshadow
			"uniform mediump vec3 tarHSV2;\n" +			
			"uniform mediump float maskScale2;\n" +		
			"uniform mediump float enableEyeShadow3;\n" +  	//additional eyeshadow
			"uniform mediump vec3 tarHSV3;\n" +			
			"uniform mediump float maskScale3;\n" +		   
			"uniform mediump float enableEyeShadow4;\n" +  	//additional eyeshadow
			"uniform mediump vec3 tarHSV4;\n" +			
			"uniform mediump float maskScale4;\n" +		
    		"" +
    		"mediump vec3 hsv2rgb(mediump vec3 c)\n" +
    		"{\n" +
    		"    mediump vec4 K = vec4(1.0, 2.0 / 3.0, 1.0 / 3.0, 3.0);\n" +
    		"    mediump vec3 p = abs(fract(c.xxx + K.xyz) * 6.0 - K.www);\n" +
    		"    return c.z * mix(K.xxx, clamp(p - K.xxx, 0.0, 1.0), c.y);\n" +
    		"}\n" +
    		"" +
    		"mediump vec4 smartColor(mediump vec4 _pixelValue, mediump float _skinValue, mediump vec3 _tarHSV, mediump float _noise, mediump float _sparkle, mediump vec3 _sparkleColor, mediump float _alphaColor)\n" +
		    "{\n" +
		    	"mediump vec3 tmphsv = vec3(_tarHSV.r, _tarHSV.g, _skinValue);\n" +
		    	"mediump vec3 myintermImg = hsv2rgb(tmphsv);\n" +
		    	"myintermImg = myintermImg * min(_tarHSV.b / skinAvg.a, 1.0);\n" +
		    	"myintermImg = mix(_pixelValue.rgb, myintermImg, _alphaColor);\n" +
			     " mediump float cag = (_pixelValue.r + _pixelValue.g + _pixelValue.b)/3.0;\n" +														//cag is the current pixel's average gray
		       	"mediump float glossBoost = 1.0 - gamma * (cag - oag);\n" +
		    	"glossBoost = clamp(glossBoost, 0.0, 1.0);\n" + 												
		    	"myintermImg = 1.0 - (1.0 - myintermImg) * glossBoost;\n" +
		    	
		    	"glossBoost= 1.0 - pow(cag, 2.0) *2.0 * _sparkle * _noise;\n" +
		    	"glossBoost = clamp(glossBoost, 0.0, 1.0);\n" + 
		    	"myintermImg = _sparkleColor - (_sparkleColor - myintermImg) * glossBoost;\n" +													//Blends toward the sparkle color based on the noise texture.					

		    	"return vec4(myintermImg, 1.0);\n" +
		    "}\n" +
    		"" +
    		"mediump vec4 getSubtract(mediump float scale){\n" +
		    	"return texture2D(inputImageTexture7, textureCoordinate7) * scale;\n" +
		    "}\n" +
		    "" +
    		"void main()\n" +   
    		"{\n" +
    		"if(enableFilter == 1)\n" + //toggle
    		"{\n" +
    		"mediump vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" + //base image
    		"mediump vec4 mask = texture2D(inputImageTexture2, textureCoordinate2);\n" +
    		"mediump vec4 mask2 = texture2D(inputImageTexture3, textureCoordinate2);\n" +
    		"mediump vec4 mask3 = texture2D(inputImageTexture4, textureCoordinate2);\n" +
    		"mediump vec4 mask4 = texture2D(inputImageTexture5, textureCoordinate2);\n" +
    		"mediump vec4 sparkleTexture = texture2D(inputImageTexture6, textureCoordinate6);\n" + //noise
    		"mask = mask * maskScale - getSubtract(maskScale);\n" +
			"mask = clamp(mask, 0.0, 1.0);\n" +
			"mediump float skinValue = max(textureColor.r, max(textureColor.g, textureColor.b));\n" +
			"mediump vec4 tmp = smartColor(textureColor, skinValue, tarHSV, sparkleTexture.r, sparkle, sparkleColor1, tarAlpha1);\n" +
			"mediump vec4 tmp_out = mix(textureColor, tmp, mask);\n" +
			"" +
			"mask2 = mask2 * maskScale2 * enableEyeShadow2 - getSubtract(maskScale2);\n" +
			"mask2 = clamp(mask2, 0.0, 1.0);\n" +
			"tmp = smartColor(tmp_out, skinValue, tarHSV2, sparkleTexture.r, sparkle2, sparkleColor2, tarAlpha2);\n" +
			"tmp_out = mix(tmp_out, tmp, mask2);\n" +
			"" +	
			"mask3 = mask3 * maskScale3 * enableEyeShadow3 - getSubtract(maskScale3);\n" +
			"mask3 = clamp(mask3, 0.0, 1.0);\n" +
			"tmp = smartColor(tmp_out, skinValue, tarHSV3, sparkleTexture.r, sparkle3, sparkleColor3, tarAlpha3);\n" +
			"tmp_out = mix(tmp_out, tmp, mask3);\n" +
			"" +
			"mask4 = mask4 * maskScale4 * enableEyeShadow4 - getSubtract(maskScale4);\n" +
			"mask4 = clamp(mask4, 0.0, 1.0);\n" +
			"tmp = smartColor(tmp_out, skinValue, tarHSV4, sparkleTexture.r, sparkle4, sparkleColor4, tarAlpha4);\n" +
			"tmp_out = mix(tmp_out, tmp, mask4);\n" +
			"" +
			"gl_FragColor = tmp_out;\n" +
			"}\n" +
			"else{\n" +
			"\tgl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
			"}\n" +
    		"}\n";
    
    
    
    /**
     * Uniform locations and last sent values for layer 2; layers 3 and 4 repeat the pattern.
     * Layers 2 to 4 recolour the running result, but all take their HSV value from skinValue of
     * the original pixel.
     */
    private int tarHSV2Location;
	private float[] tarHSV2Array = new float[3];
	/**
	 * Either 0 or 1. The shader multiplies it into the mask term only, so 0 leaves minus
	 * scale*texture7. That clamps to zero for any nonnegative sample and switches the layer off.
	 */
	private float eyeShadow2Enabled;
	private int eyeShadow2Location; 
	private float maskScale2Value;
	private int maskScale2Location;
	
	private int tarHSV3Location;      
	private float[] tarHSV3Array = new float[3];
	private float eyeShadow3Enabled;
	private int eyeShadow3Location;
	
	private float maskScale3Value;
	private int maskScale3Location;
	
	private int tarHSV4Location;      
	private float[] tarHSV4Array = new float[3];
	private float eyeShadow4Enabled;
	private int eyeShadow4Location;
	private float maskScale4Value;
	private int maskScale4Location;
	
	/**
	 * Per-layer sparkle strength; 0 makes the sparkle factor 1, so the colour is left as the gloss
	 * step produced it.
	 */
	private float sparkle2Value; 
	private int sparkle2Location;
	private float sparkle3Value;
	private int sparkle3Location;
	private float sparkle4Value;
	private int sparkle4Location;
	
	
	/**
	 * Mix weight in smartColor between the input pixel and the recoloured one. At 0 the input
	 * colour is kept, though gloss and sparkle still act on it.
	 */
	private float tarAlpha1Value; 
	private int tarAlpha1Location;
	private float tarAlpha2Value;                     	 
	private int tarAlpha2Location;
	private float tarAlpha3Value;                     	 
	private int tarAlpha3Location;
	private float tarAlpha4Value;                     	 
	private int tarAlpha4Location;
	
	/**
	 * Sparkle target colours as RGB in 0..1, one per layer.
	 */
	private int sparkleColor1Location;	
	private float[] sparkleColor1Array = new float[3];
	private int sparkleColor2Location;	
	private float[] sparkleColor2Array = new float[3];
	private int sparkleColor3Location;	
	private float[] sparkleColor3Array = new float[3];
	private int sparkleColor4Location;	
	private float[] sparkleColor4Array = new float[3];
    
    /**
     * Hands the shader source to Texture7Filter; the uniform location fields stay 0 until onInit
     * fills them.
     */
    public SkinMakeupFilter() {
        super(FRAGMENT_SHADER);
    }
    
    /**
     * Adds nothing; drawing is left to Texture7Filter.onDraw, with mirror_y passed through.
     */
    @Override 
    public void onDraw(final int textureId, final FloatBuffer cubeBuffer,
            final FloatBuffer textureBuffer, boolean mirror_y) {
        // Draw texture
        super.onDraw(textureId, cubeBuffer, textureBuffer, mirror_y);
    }
    
    /**
     * Configures layer 2 and sends it at once. The three colour arguments become the target HSV
     * and isEyeShadow2 becomes the 0/1 flag. The rest go to maskScale2, sparkle2 and tarAlpha2.
     * The setters read the location fields, so onInit has to run first.
     */
    public void setLayer2(float skinAvgA, float skinAvgR, float skinAvgG, boolean isEyeShadow2, float maskScale, float sparkle2, float tarAlpha2) {
    	eyeShadow2Enabled = 0.0f;
    	if(isEyeShadow2)eyeShadow2Enabled = 1.0f;
    	
    	// The float arguments are truncated to int and read as red, green and blue in 0..255.
    	// Example: (200, 100, 50) has max 200 and min 50, so saturation is 0.75, value is 200/255
    	// ≈ 0.784 and hue is 20 degrees. After the division below, hue is 0.0556, the 0..1 range
    	// hsv2rgb expects.
    	Color.RGBToHSV((int)skinAvgA, (int)skinAvgR, (int)skinAvgG, tarHSV2Array);
    	// hue is normalized to 0..1 for the shader
    	tarHSV2Array[0] /= 360.0f;
    	
    	this.maskScale2Value = maskScale;
    	this.sparkle2Value = sparkle2;
    	this.tarAlpha2Value = tarAlpha2;
		// Each value is pushed immediately, so a later setLayer2 call replaces all five; their
		// order among themselves does not matter.
		setFloat(tarAlpha2Location, tarAlpha2Value);
    	setFloat(sparkle2Location, this.sparkle2Value);
    	setFloat(maskScale2Location, this.maskScale2Value);
    	setFloat(eyeShadow2Location, this.eyeShadow2Enabled);
    	setFloatVec3(tarHSV2Location, this.tarHSV2Array);
    }
    
    /**
     * Same as setLayer2 for layer 3; the parameters named sparkle2 and tarAlpha2 here feed
     * sparkle3 and tarAlpha3.
     */
    public void setLayer3(float skinAvgA, float skinAvgR, float skinAvgG, boolean isEyeShadow3, float maskScale, float sparkle2, float tarAlpha2) {
    	eyeShadow3Enabled = 0.0f;
    	if(isEyeShadow3)eyeShadow3Enabled = 1.0f;
    	
    	Color.RGBToHSV((int)skinAvgA, (int)skinAvgR, (int)skinAvgG, tarHSV3Array);
    	tarHSV3Array[0] /= 360.0f;
    	
    	this.maskScale3Value = maskScale;
    	this.sparkle3Value = sparkle2;
    	this.tarAlpha3Value = tarAlpha2;
    	
		setFloat(tarAlpha3Location, tarAlpha3Value);
    	setFloat(sparkle3Location, this.sparkle3Value);
    	setFloat(maskScale3Location, this.maskScale3Value);
    	setFloat(eyeShadow3Location, this.eyeShadow3Enabled);
    	setFloatVec3(tarHSV3Location, this.tarHSV3Array);
    }
    
    /**
     * Same as setLayer2 for layer 4, with sparkle2 and tarAlpha2 feeding sparkle4 and tarAlpha4.
     */
    public void setLayer4(float skinAvgA, float skinAvgR, float skinAvgG, boolean isEyeShadow4, float maskScale, float sparkle2, float tarAlpha2) {
    	eyeShadow4Enabled = 0.0f;
    	if(isEyeShadow4)eyeShadow4Enabled = 1.0f;
    	
    	Color.RGBToHSV((int)skinAvgA, (int)skinAvgR, (int)skinAvgG, tarHSV4Array);

    	tarHSV4Array[0] /= 360.0f;
    	
    	this.maskScale4Value = maskScale;
    	this.sparkle4Value = sparkle2;
    	this.tarAlpha4Value = tarAlpha2;
    	
		setFloat(tarAlpha4Location, tarAlpha4Value);
    	setFloat(sparkle4Location, this.sparkle4Value);
    	setFloat(maskScale4Location, this.maskScale4Value);
    	setFloat(eyeShadow4Location, this.eyeShadow4Enabled);
    	setFloatVec3(tarHSV4Location, this.tarHSV4Array);
    }
    
    /**
     * Looks up each uniform this class writes, using mGLProgId after super.onInit has run. GL
     * returns -1 for a name the linked program does not keep active.
     */
    @Override
    public void onInit() {
		super.onInit();
		tarHSV2Location = GLES20.glGetUniformLocation(mGLProgId, "tarHSV2");                      	 
		tarHSV3Location = GLES20.glGetUniformLocation(mGLProgId, "tarHSV3");
		tarHSV4Location = GLES20.glGetUniformLocation(mGLProgId, "tarHSV4");
		
		eyeShadow2Location = GLES20.glGetUniformLocation(mGLProgId, "enableEyeShadow2");      	 
		eyeShadow3Location = GLES20.glGetUniformLocation(mGLProgId, "enableEyeShadow3");
		eyeShadow4Location = GLES20.glGetUniformLocation(mGLProgId, "enableEyeShadow4");
		
		maskScale2Location = GLES20.glGetUniformLocation(mGLProgId, "maskScale2");            	 
		maskScale3Location = GLES20.glGetUniformLocation(mGLProgId, "maskScale3");
		maskScale4Location = GLES20.glGetUniformLocation(mGLProgId, "maskScale4");
		
		sparkle2Location = GLES20.glGetUniformLocation(mGLProgId, "sparkle2");                   	 
		sparkle3Location = GLES20.glGetUniformLocation(mGLProgId, "sparkle3");
		sparkle4Location = GLES20.glGetUniformLocation(mGLProgId, "sparkle4");
		
		tarAlpha1Location = GLES20.glGetUniformLocation(mGLProgId, "tarAlpha1");                 	 
		tarAlpha2Location = GLES20.glGetUniformLocation(mGLProgId, "tarAlpha2");                 	 
		tarAlpha3Location = GLES20.glGetUniformLocation(mGLProgId, "tarAlpha3");                 	 
		tarAlpha4Location = GLES20.glGetUniformLocation(mGLProgId, "tarAlpha4");                 	 
		
		sparkleColor1Location = GLES20.glGetUniformLocation(mGLProgId, "sparkleColor1");          	 
		sparkleColor2Location = GLES20.glGetUniformLocation(mGLProgId, "sparkleColor2");          	 
		sparkleColor3Location = GLES20.glGetUniformLocation(mGLProgId, "sparkleColor3");          	 
		sparkleColor4Location = GLES20.glGetUniformLocation(mGLProgId, "sparkleColor4");
	}
    
    /**
     * Turns layers 2 to 4 off. With flag 0 and scale 0, each mask becomes 0*mask minus 0*texture7,
     * so mix keeps the running colour. Colour (0,0,0) gives HSV (0,0,0) and alpha 1 is sent, but
     * neither matters while the mask is zero. Layer 1 is left as it was.
     */
    public void resetLayers(){
    	setLayer2(0, 0, 0, false, 0.f, 0.0f, 1.0f);
    	setLayer3(0, 0, 0, false, 0.f, 0.0f, 1.0f);
    	setLayer4(0, 0, 0, false, 0.f, 0.0f, 1.0f);
    }
    
    /**
     * Sets layer 1's mix weight; this class has no setLayer method for layer 1.
     */
    public void setTarAlpha1(float profileAlpha) {
    	tarAlpha1Value = profileAlpha;
    	setFloat(tarAlpha1Location, tarAlpha1Value);
    }
    
    
    /**
     * Unpacks an ARGB int to RGB in 0..1 and drops alpha. Example: 0xFFFF8000 gives (1.0, 0.502,
     * 0.0).
     */
    public void setSparkleColor1(int color) {
    	sparkleColor1Array[0] = Color.red(color) / 255f;
    	sparkleColor1Array[1] = Color.green(color) / 255f;
    	sparkleColor1Array[2] = Color.blue(color) / 255f;
    	
    	setFloatVec3(sparkleColor1Location, sparkleColor1Array);
    }
    
    /**
     * Same conversion for layer 2's sparkle colour.
     */
    public void setSparkleColor2(int color) {
    	sparkleColor2Array[0] = Color.red(color) / 255f;
    	sparkleColor2Array[1] = Color.green(color) / 255f;
    	sparkleColor2Array[2] = Color.blue(color) / 255f;
    	
    	setFloatVec3(sparkleColor2Location, sparkleColor2Array);
    }
    
    /**
     * Same conversion for layer 3's sparkle colour.
     */
    public void setSparkleColor3(int color) {
    	sparkleColor3Array[0] = Color.red(color) / 255f;
    	sparkleColor3Array[1] = Color.green(color) / 255f;
    	sparkleColor3Array[2] = Color.blue(color) / 255f;
    	
    	setFloatVec3(sparkleColor3Location, sparkleColor3Array);
    }
    
    /**
     * Same conversion for layer 4's sparkle colour.
     */
    public void setSparkleColor4(int color) {
    	sparkleColor4Array[0] = Color.red(color) / 255f;
    	sparkleColor4Array[1] = Color.green(color) / 255f;
    	sparkleColor4Array[2] = Color.blue(color) / 255f;
    	
    	setFloatVec3(sparkleColor4Location, sparkleColor4Array);
    }
    
	// Flips a copy of the coordinates and stores it in a native-order buffer.
	public void setTextureCoordinates(float[] textureCoords, boolean flipBitmapHorizontally, boolean flipBitmapVertically) {
        	// The return value of flipTextureCoords is not used, so it works on the array it
        	// receives; cloning leaves the caller's array unflipped.
        	float[] textureCoordsClone = textureCoords.clone();
            TextureRotationUtil.flipTextureCoords(textureCoordsClone, flipBitmapHorizontally, flipBitmapVertically);
            // 32 bytes hold 8 floats, the x,y pairs of four corners. More than 8 input values
            // overflow on put, and fewer leave trailing zeros.
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4 * 8);
            // Set before asFloatBuffer, since the float view takes its byte order when created.
            byteBuffer.order(ByteOrder.nativeOrder());
            FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
            floatBuffer.put(textureCoordsClone);
            floatBuffer.flip();
            // Stores the byte buffer rather than the float view; its position stays 0 because put
            // and flip only moved the view.
            mTexture2CoordinatesBuffer = byteBuffer;
    }
    
}
