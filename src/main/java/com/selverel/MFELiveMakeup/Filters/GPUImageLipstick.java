/*
 * Recolors lips on the GPU: a fragment shader pulls the masked lip area toward a target HSV color,
 * adds gloss and noise-driven sparkle, then runs a second "cosmic" glitter pass with its own mask
 * scale, noise and color. Skin color data supplies the measured average lip color as uniforms, and
 * setCosmic supplies the cosmic settings. Each onDraw first makes sure a native-filled noise
 * bitmap, sized to the current lip quad, is attached, then lets the parent draw. Uniform locations
 * are only looked up in onInit, so setters called before it pass the int default 0 as the
 * location.
 */
package com.selverel.MFELiveMakeup.Filters;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;

import com.selverel.MFELiveCommon.JNIMFESkinColorData;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProductLipstickCosmic;
import com.selverel.MFELiveMakeup.Utils.Vector2DC;
import com.selverel.libs.bitmap.BitmapUtils;
import com.selverel.libs.livefacetracking.gl.TextureRotationUtil;

import java.nio.FloatBuffer;

/**
 * The shader reads five inputs: the camera image, the lip mask from the second texture's alpha, a
 * blurred image from the third, a noise value from the fourth texture's red channel, and the
 * cosmic noise from the fifth texture's alpha.
 */
public class GPUImageLipstick extends GPUImageDrawMakeupFiveInputFilter {
    static final String TAG = GPUImageLipstick.class.getSimpleName();

    static {
        // Runs once when the class loads, so native methods are bound before any instance can call
        // them.
        registerNatives();
    }

    // uniform locations
    private int mLipAvgLocation;
    /**
     * Receives mOAG, the mean of the average lip RGB; the shader subtracts it from each pixel's
     * gray to measure how much brighter the pixel is than a typical lip pixel.
     */
    private int mOAGLocation;
    private int mCosmicMaskScaleLocation;
    private int mCosmicGammaLocation;
    private int mCosmicGlossDetailLocation;
    private int mCosmicGlossMinThresholdLocation;
    private int mCosmicGlossMaxThresholdLocation;
    private int mCosmicSparkleIntensityLocation;
    private int mCosmicSparkleDensityLocation;
    private int mCosmicSparkleColorLocation;
    /**
     * Saturation and value blend from the left target to the right target as the mask x coordinate
     * goes from 0.25 to 0.75; hue always comes from the left target. A disableDynamicColor of 1
     * makes the right target equal to the left.
     */
    protected int mLipTarLeftHSVLocation;
    protected int mLipTarRightHSVLocation;
    private int mGammaLocation;
    private int mMaskScaleLocation;
    private int mSparkleLocation;
    private int mGlossDetailLocation;
    private int mMinGlossThresholdLocation;
    private int mMaxGlossThresholdLocation;
    private int mSparkleColorLocation;
    private int mSparkleDensityLocation;

    /**
     * Kept between frames and rebuilt only when it is missing, recycled, or a different size is
     * needed.
     */
    protected Bitmap cosmicNoise = null;

    // cached vectors
    private float[] mLipAvgVec4 = new float[4];
    private float mOAG;

    @Override
    protected native long jniAllocate();

    private native void jniDestroy();

    private native static void registerNatives();
    private native void jniGetCosmicNoiseBitmap(Bitmap input);

    /**
     * Returns the smallest power of two that is at least minSize, starting from 2: 216 gives 256,
     * 256 gives 256, and 0 or 1 give 2.
     */
    private static int smallestPowerOfTwoGreaterThan(int minSize) {
        int exp = 0;
        while(true){
            if((int) Math.pow(2, ++exp) >= minSize){
                return (int) Math.pow(2, exp);
            }
        }
    }

    /**
     * Expects four xy pairs in clip space; (v+1)/2 maps each coordinate into 0..1. The A-to-C
     * distance scales the framebuffer width and the B-to-A distance scales the height. Example: a
     * 720-wide target with an A-to-C distance of 0.3 needs 216 pixels, which rounds up to 256.
     */
    protected void updateCosmicNoiseTexture(boolean drawingToScreen){

        float[] vba = mVertexBufferArray;
        if(vba != null && vba.length == 8){
            Vector2DC vertA = new Vector2DC((vba[0]+1f)/2f, (vba[1]+1f)/2f);
            Vector2DC vertB = new Vector2DC((vba[2]+1f)/2f, (vba[3]+1f)/2f);
            Vector2DC vertC = new Vector2DC((vba[4]+1f)/2f, (vba[5]+1f)/2f);
            float vectorA = vertA.dis(vertC);
            float vectorB = vertB.dis(vertA);

            int fbWidth = mInterFramebufferWidth;
            int fbHeight = mInterFramebufferHeight;
            // Drawing to screen sizes the noise against the display; offscreen passes use the
            // intermediate framebuffer size.
            if(drawingToScreen){
                fbWidth = mDisplayWidth;
                fbHeight = mDisplayHeight;
            }

            // Skips work on a zero-sized target or a degenerate quad, so no zero-sized bitmap is
            // requested.
            if(fbWidth > 0 && fbHeight > 0 && !(vectorA <= 0) && !(vectorB <= 0)) {
                int nWidth = smallestPowerOfTwoGreaterThan(Math.round(fbWidth * vectorA));
                int nHeight = smallestPowerOfTwoGreaterThan(Math.round(fbHeight * vectorB));
                // Allocation and native noise generation happen only when the needed size changes;
                // on other frames the bitmap already attached stays in use.
                if (cosmicNoise == null || cosmicNoise.isRecycled() || (cosmicNoise.getWidth() != nWidth || cosmicNoise.getHeight() != nHeight)) {
                    cosmicNoise = BitmapUtils.createBitmap(nWidth, nHeight, Bitmap.Config.ALPHA_8);
                    if (cosmicNoise != null && !cosmicNoise.isRecycled()) {
                        // The bitmap is filled with noise before it is handed to the filter, so
                        // the attached texture already holds noise.
                        jniGetCosmicNoiseBitmap(cosmicNoise);
                        setBitmap4(cosmicNoise);
                    }
                }
            }
        }
    }

    @Override
    public void setVertexArray(float[] array){
        super.setVertexArray(array);

        // Texture coordinates are rebuilt through runOnDraw rather than immediately. The fourth
        // buffer takes the rotation and flips stored for texture 3, and the fifth takes those
        // stored for texture 4.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                mTexture4BufferArray = TextureRotationUtil.getRotation(mTexture3Rotation, mTexture3FlipHorizontal, mTexture3FlipVertical);
                setTexture4Buffer();
                mTexture5BufferArray = TextureRotationUtil.getRotation(mTexture4Rotation, mTexture4FlipHorizontal, mTexture4FlipVertical);
                setTexture5Buffer();
            }
        });
    }

    @Override
    public void onDraw(final int textureId, final FloatBuffer cubeBuffer, final FloatBuffer textureBuffer, boolean toScreen){
        // Must run before the parent draw so this frame samples a noise texture sized for the
        // current target.
        updateCosmicNoiseTexture(toScreen);
        super.onDraw(textureId, cubeBuffer, textureBuffer, toScreen);
    }

    public GPUImageLipstick(String fragmentShader){
        super(fragmentShader);
    }
    public GPUImageLipstick(){
        this(LIPSTICK_AND_LIPLINER_FRAGMENT_SHADER);
    }

    @Override
    public void onInit(){
        super.onInit();

        // quad coloring specifics
        mLipAvgLocation = GLES20.glGetUniformLocation(mGLProgId, "lipAvg");
        // Both mTarHSVLocation and mLipTarLeftHSVLocation resolve to lipTarLeftHSV, so values set
        // through either one land on the left target.
        mTarRGBLocation = GLES20.glGetUniformLocation(mGLProgId, "lipTarRGB");
        mTarHSVLocation = GLES20.glGetUniformLocation(mGLProgId, "lipTarLeftHSV");
        mLipTarLeftHSVLocation = GLES20.glGetUniformLocation(mGLProgId, "lipTarLeftHSV");
        mLipTarRightHSVLocation = GLES20.glGetUniformLocation(mGLProgId, "lipTarRightHSV");
        mMaskScaleLocation = GLES20.glGetUniformLocation(mGLProgId, "maskScale");
        mOAGLocation = GLES20.glGetUniformLocation(mGLProgId, "oag");

        // gloss specific
        mGammaLocation = GLES20.glGetUniformLocation(mGLProgId, "gamma");
        mSparkleLocation = GLES20.glGetUniformLocation(mGLProgId, "sparkle");
        mGlossDetailLocation = GLES20.glGetUniformLocation(mGLProgId, "glossDetail");
        mMinGlossThresholdLocation = GLES20.glGetUniformLocation(mGLProgId, "glossMinThreshold");
        mMaxGlossThresholdLocation = GLES20.glGetUniformLocation(mGLProgId, "glossMaxThreshold");
        mSparkleColorLocation = GLES20.glGetUniformLocation(mGLProgId, "sparkleColor");
        mSparkleDensityLocation = GLES20.glGetUniformLocation(mGLProgId, "sparkleDensity");

        // dynamic color toggle
        mDisableDynamicColorLocation = GLES20.glGetUniformLocation(mGLProgId, "disableDynamicColor");

        // cosmic specific
        mCosmicMaskScaleLocation = GLES20.glGetUniformLocation(mGLProgId, "cosmicMaskScale");
        mCosmicGammaLocation = GLES20.glGetUniformLocation(mGLProgId, "cosmicGamma");
        mCosmicGlossDetailLocation = GLES20.glGetUniformLocation(mGLProgId, "cosmicGlossDetail");
        mCosmicGlossMinThresholdLocation = GLES20.glGetUniformLocation(mGLProgId, "cosmicGlossMinThreshold");
        mCosmicGlossMaxThresholdLocation = GLES20.glGetUniformLocation(mGLProgId, "cosmicGlossMaxThreshold");
        mCosmicSparkleIntensityLocation = GLES20.glGetUniformLocation(mGLProgId, "cosmicSparkleIntensity");
        mCosmicSparkleDensityLocation = GLES20.glGetUniformLocation(mGLProgId, "cosmicSparkleDensity");
        mCosmicSparkleColorLocation = GLES20.glGetUniformLocation(mGLProgId, "cosmicSparkleColor");

        // Pushes the default cosmic settings now that the cosmic uniform locations are known.
        setCosmic(null);
    }

    /**
     * Overridden as a no-op so the parent's implementation does not run for this filter.
     */
    @Override
    public void setSkinValues(final float red, final float green, final float blue){
        // feature colors unaffected by skin
    }

    @Override
    public void setSkinColorData(JNIMFESkinColorData data){
        super.setSkinColorData(data);
        // The first three entries of lipColorRGBV are used as red, green and blue on a 0-255
        // scale.
        setLipValues(data.lipColorRGBV[0], data.lipColorRGBV[1], data.lipColorRGBV[2]);
    }

    /**
     * Example: (200, 100, 50) gives lipAvg (0.784, 0.392, 0.196, 0.784) and oag (0.784 + 0.392 +
     * 0.196) / 3 = 0.457.
     */
    protected void setLipValues(final float red, final float green, final float blue){
        mLipAvgVec4[0] = (float) red / 255.0f;
        mLipAvgVec4[1] = (float) green / 255.0f;
        mLipAvgVec4[2] = (float) blue / 255.0f;
        // The fourth component is the largest channel, i.e. the HSV value of the average lip
        // color. The shader clamps it to 0.01..0.99, so its divisions by lipAvgV and by 1 -
        // lipAvgV stay finite.
        mLipAvgVec4[3] = (float) Math.max(blue, Math.max(red, green)) / 255.0f;
        mOAG = (mLipAvgVec4[0] + mLipAvgVec4[1] + mLipAvgVec4[2]) / 3.0f;
        setFloatVec4(mLipAvgLocation, mLipAvgVec4);
        setFloat(mOAGLocation, mOAG);
    }

    public void setCosmic(MFEMakeupProductLipstickCosmic cosmic) {
        // A null argument resets every cosmic uniform to the defaults of a freshly constructed
        // settings object.
        if (cosmic == null) {
            cosmic = new MFEMakeupProductLipstickCosmic();
        }

        setFloat(mCosmicMaskScaleLocation, cosmic.cosmicIntensity);
        setFloat(mCosmicGammaLocation, cosmic.cosmicGamma);
        setFloat(mCosmicGlossDetailLocation, cosmic.cosmicGlossDetail);
        setFloat(mCosmicGlossMinThresholdLocation, cosmic.cosmicGlossMinThreshold);
        setFloat(mCosmicGlossMaxThresholdLocation, cosmic.cosmicGlossMaxThreshold);
        setFloat(mCosmicSparkleIntensityLocation, cosmic.cosmicSparkleIntensity);
        setFloat(mCosmicSparkleDensityLocation, cosmic.cosmicSparkleDensity);
        // The packed color int is split into 0..1 RGB channels with Color; its alpha is ignored.
        float[] sparkleColor = new float[]{(float) Color.red(cosmic.cosmicColor) / 255.0f, (float) Color.green(cosmic.cosmicColor) / 255.0f, (float) Color.blue(cosmic.cosmicColor) / 255.0f};
        setFloatVec3(mCosmicSparkleColorLocation, sparkleColor);
    }

    /**
     * Each pixel's HSV value is remapped piecewise-linearly so that 0 stays 0, 1 stays 1 and the
     * average lip value lands on the target value. Example: with lipAvgV 0.5, a target value of
     * 0.3 and a pixel value of 0.75, the result is 0.25 * 0.7 / 0.5 + 0.3 = 0.65. Gloss is
     * screen-blended, scaled by how much brighter the pixel is than both the blurred image and
     * oag. Sparkle pulls the color toward sparkleColor where the noise and brightness are high.
     * The cosmic pass then repeats gloss and sparkle on that result.
     */
    private static final String LIPSTICK_AND_LIPLINER_FRAGMENT_SHADER = "" +
            "varying mediump vec2 textureCoordinate;\n" +
            "varying mediump vec2 textureCoordinate2;\n" +
            "varying mediump vec2 textureCoordinate3;\n" +
            "varying mediump vec2 textureCoordinate4;\n" +
            "varying mediump vec2 textureCoordinate5;\n" +
            "uniform mediump sampler2D inputImageTexture;\n" +
            "uniform mediump sampler2D inputImageTexture2;\n" +
            "uniform mediump sampler2D inputImageTexture3;\n" +
            "uniform mediump sampler2D inputImageTexture4;\n" +
            "uniform mediump sampler2D inputImageTexture5;\n" +
            "uniform mediump vec4 lipAvg;\n" +
            "uniform mediump vec3 lipTarRGB;\n" +
            "uniform mediump float maskScale;\n" +
            "uniform mediump vec3 lipTarLeftHSV;\n" +
            "uniform mediump vec3 lipTarRightHSV;\n" +
            "uniform mediump float oag;\n" +
            "uniform mediump float gamma;\n" +
            "uniform mediump float glossDetail;\n" +
            "uniform mediump float glossMinThreshold;\n" +
            "uniform mediump float glossMaxThreshold;\n" +
            "uniform mediump float sparkle; \n" +
            "uniform mediump vec3 sparkleColor;\n" +
            "uniform mediump float sparkleDensity;\n" +
            "uniform mediump float disableDynamicColor;\n" +
            "uniform mediump float cosmicMaskScale;\n" +
            "uniform mediump float cosmicGamma;\n" +
            "uniform mediump float cosmicGlossDetail;\n" +
            "uniform mediump float cosmicGlossMinThreshold;\n" +
            "uniform mediump float cosmicGlossMaxThreshold;\n" +
            "uniform mediump float cosmicSparkleIntensity;\n" +
            "uniform mediump float cosmicSparkleDensity;\n" +
            "uniform mediump vec3 cosmicSparkleColor;\n" +
            "mediump vec3 hsv2rgb(mediump vec3 c)\n" +
            "{\n" +
            "mediump vec4 K = vec4(1.0, 2.0 / 3.0, 1.0 / 3.0, 3.0);\n" +
            "mediump vec3 p = abs(fract(c.xxx + K.xyz) * 6.0 - K.www);\n" +
            "return c.z * mix(K.xxx, clamp(p - K.xxx, 0.0, 1.0), c.y);\n" +
            "}\n" +
            "void main()\n" +
            "{\n" +
            "mediump vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "mediump float mask = texture2D(inputImageTexture2, textureCoordinate2).a;\n" +
            "mediump float noise = texture2D(inputImageTexture4, textureCoordinate4).r;\n" +
            "mediump float shineMask = mask;\n" +
            "mediump vec4 blurred = texture2D(inputImageTexture3, textureCoordinate3);\n" +
            "mask = mask * maskScale; \n" +
            "mask = clamp(mask, 0.0, 1.0);\n" +
            "mediump vec3 tempLipTarRightHSV = mix(lipTarRightHSV,lipTarLeftHSV, disableDynamicColor);\n" +
            "\n" +
            "mediump float interpX = clamp((textureCoordinate2.x - 0.25) / 0.50, 0., 1.);\n" +
            "mediump vec3 actualTarHSV = vec3(lipTarLeftHSV.r, mix(lipTarLeftHSV, tempLipTarRightHSV, interpX).gb);\n" +
            "\n" +
            "mediump vec3 lipColorHSV;\n" +
            "mediump float lipV = max(textureColor.r, max(textureColor.g, textureColor.b));\n" +
            "mediump vec3 tmphsv = vec3(actualTarHSV.r, actualTarHSV.g, lipV);\n" +
            "mediump vec3 finalColor;\n" +
            "mediump float lipAvgV = clamp(lipAvg.a, 0.01, 0.99);\n" +
            "mediump float cond3 = float(disableDynamicColor > 0.5);\n" +
            "mediump float cond4 = float(lipV > lipAvgV);\n" +
            "mediump float vloweravg = (lipV - lipAvgV) * (actualTarHSV.b)/(lipAvgV) + actualTarHSV.b;\n" +
            "mediump float vhigheravg = (lipV - lipAvgV) * (1.0 - actualTarHSV.b)/(1.0 - lipAvgV) + actualTarHSV.b;\n" +
            "mediump float tmpfortmphsv = mix(vloweravg,vhigheravg,cond4);\n" +
            "tmphsv.b = mix(tmpfortmphsv,min(1.0, tmphsv.b * min(actualTarHSV.b/lipAvgV,1.0)),cond3);\n" +
            "finalColor = hsv2rgb(tmphsv);\n" +
            "mediump float imageGray = dot(textureColor.rgb, vec3(1.0 / 3.0));\n" +
            "mediump float blurredGray = dot(blurred.rgb, vec3(1.0 / 3.0));\n" +
            "mediump float curDiff = max(imageGray - blurredGray, 0.);\n" +
            "mediump float avgDiff = max(imageGray - oag, 0.);\n" +
            "mediump float amplifiedDiff = mix(avgDiff, sqrt(curDiff * avgDiff), glossDetail);\n" +
            "mediump float glossBoost = smoothstep(glossMinThreshold, glossMaxThreshold, amplifiedDiff) * shineMask * gamma * amplifiedDiff;\n" +
            "glossBoost = clamp(glossBoost, 0.0, 1.0);\n" +
            "finalColor = 1.0 - (1.0 - finalColor) * (1.0 - glossBoost);\n" +
            "mediump float sparkleNoise = pow(noise, 1.0);\n" +
            "glossBoost = 1.0 - pow(imageGray, 2.0) * 2.0 * sparkle * sparkleNoise;\n" +
            "glossBoost = clamp(glossBoost, 0.0, 1.0);\n" +
            "finalColor = sparkleColor - (sparkleColor - finalColor) * glossBoost;\n" +
            "textureColor = mix(textureColor, vec4(finalColor, 1.0),  mask); \n" +
            "mediump float cosmicMask = texture2D(inputImageTexture2, textureCoordinate2).a;\n" +
            "mediump float cosmicShineMask = cosmicMask;\n" +
            "cosmicMask = cosmicMask * cosmicMaskScale; \n" +
            "cosmicMask = clamp(cosmicMask, 0.0, 1.0);\n" +
            "mediump float cosmicNoise = texture2D(inputImageTexture5, textureCoordinate5).a;\n" +
            "mediump float cosmicSparkleNoise = pow(cosmicNoise, 1.0-cosmicSparkleDensity);\n" +
            "mediump float cosmicAmplifiedDiff = mix(avgDiff, sqrt(curDiff * avgDiff), cosmicGlossDetail);\n" +
            "mediump float cosmicGlossBoost = smoothstep(cosmicGlossMinThreshold, cosmicGlossMaxThreshold, cosmicAmplifiedDiff) * cosmicShineMask * cosmicGamma * cosmicAmplifiedDiff;\n" +
            "cosmicGlossBoost = clamp(cosmicGlossBoost, 0.0, 1.0);\n" +
            "mediump float cosmicSparkle = 1.0 - clamp(pow(imageGray, 2.0) * 1.6 * cosmicSparkleIntensity * cosmicSparkleNoise, 0.0, 1.0);\n" +
            "cosmicSparkle = clamp(cosmicSparkle, 0.0, 1.0);\n" +
            "mediump vec3 cosmicFinalColor = mix(cosmicSparkleColor, textureColor.rgb, cosmicSparkle);\n" +
            "cosmicFinalColor = 1.0 - (1.0 - cosmicFinalColor) * (1.0 - cosmicGlossBoost);\n" +
            "gl_FragColor = mix(textureColor, vec4(cosmicFinalColor, 1.0),  cosmicMask); \n" +
            "}\n";

}
