/*
 * Smooths masked skin with a blurred texture, then recolours it toward a target hue and saturation
 * with a brightness-dependent gloss. The fragment shader reads three textures: the input, a mask,
 * and a blurred copy. setColorParams converts the 0–255 skin and target colours into 0–1 and HSV
 * uniforms and stores the channel levels. blurScale is a separate uniform: setBlurScale only
 * stores its value, and uploadChannelValue sends it to the GPU.
 */
package com.selverel.libs.gpuimagemakeup.filters;

import android.graphics.Color;
import android.opengl.GLES20;

import com.selverel.libs.gpuimagemakeup.filter.ChainedFilterC;

public class SkinGlossFilter extends ChainedFilterC {
    public final static int MODE_NORMAL = 0;
    public final static int MODE_ALT = 1;

    /**
     * First the blurred texture is mixed in by mask × blurScale, clamped to 0–1. Next each pixel
     * is rebuilt from the target hue and saturation with its own brightest channel as value, then
     * darkened by min(tarHSV.b / skinAvg.a, 1). The gloss factor is 1 − gamma × (mean − oag),
     * clamped to 0–1, and the colour becomes 1 − (1 − c) × factor. For example, gamma 2, oag 0.5
     * and mean 0.7 give a factor of 0.6, turning c=0.5 into 0.7. Pixels darker than oag keep a
     * factor of 1 and so are unchanged.
     */
    private final static String FRAGMENT_SHADER = "" +
            "varying mediump vec2 textureCoordinate;\n" +
            "varying mediump vec2 textureCoordinate2;\n" +
            "varying mediump vec2 textureCoordinate3;\n" +
            "uniform mediump sampler2D inputImageTexture;\n" +
            "uniform mediump sampler2D inputImageTexture2;\n" +
            "uniform mediump sampler2D inputImageTexture3;\n" +
            "uniform int enableFilter;\n" +
            "uniform mediump vec4 skinAvg;\n" +
            "uniform mediump vec3 tarRGB;\n" +
            "uniform mediump float maskScale;\n" +

            "uniform mediump vec3 tarHSV;\n" +
            "uniform mediump float oag;\n" +
            "uniform mediump float gamma;\n"+
            "uniform mediump float sparkle; \n"+
            "uniform mediump float blurScale; \n"+

            "mediump vec3 hsv2rgb(mediump vec3 c)\n" +
            "{\n" +
                "    mediump vec4 K = vec4(1.0, 2.0 / 3.0, 1.0 / 3.0, 3.0);\n" +
                "    mediump vec3 p = abs(fract(c.xxx + K.xyz) * 6.0 - K.www);\n" +
                "    return c.z * mix(K.xxx, clamp(p - K.xxx, 0.0, 1.0), c.y);\n" +
            "}\n" +

            "void main()\n" +
            "{\n" +
                "if(enableFilter == 1)\n" +
                "{\n" +
                "mediump vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "mediump vec4 mask = texture2D(inputImageTexture2, textureCoordinate2);\n" +
                "mediump vec4 blurred = texture2D(inputImageTexture3, textureCoordinate3);\n" +

                "mediump vec4 blurredMask = mask * blurScale;\n" +
                "blurredMask = clamp(blurredMask, 0.0, 1.0);\n" +

                "mediump vec4 smoothedSkin = mix (textureColor, blurred, blurredMask);\n" +

                // skinTone filter here
                "mediump float skinValue = max(smoothedSkin.r, max(smoothedSkin.g, smoothedSkin.b));\n" +
                "mediump vec3 tmphsv = vec3(tarHSV.r, tarHSV.g, skinValue);\n" +
                "mediump vec3 myintermImg = hsv2rgb(tmphsv);\n" +

                "myintermImg = myintermImg * min(tarHSV.b / skinAvg.a, 1.0);\n" +

                "mask = mask * maskScale; \n" +
                "mask = clamp(mask, 0.0, 1.0);\n" +

                "mediump float cag = (smoothedSkin.r + smoothedSkin.g + smoothedSkin.b)/3.0;\n" +
                "mediump float glossBoost = 1.0 - gamma * (cag - oag);\n" +
                   " glossBoost = max(0.0, min(glossBoost, 1.0));\n" +

                "myintermImg = 1.0 - (1.0 - myintermImg) * glossBoost;\n" +
                "mediump vec4 tmp = vec4(myintermImg, 1.0);\n" +

                "gl_FragColor = mix(smoothedSkin, tmp, mask);\n" +
                "}\n" +
                "else{\n" +
                    "\tgl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "}\n" +

            "}\n";

    static final String TAG = SkinGlossFilter.class.getSimpleName();
    private int blurScaleLocation;
    private float blurScaleValue;

    public SkinGlossFilter() {
        super(FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        // This runs after super.onInit() so it queries mGLProgId as the base leaves it. If the
        // uniform is missing, GL returns -1, and uploads to -1 are ignored.
        blurScaleLocation = GLES20.glGetUniformLocation(mGLProgId, "blurScale");
    }

    @Override
    protected int getChannelCount() {
        return 2;
    }

    public void setBlurScale(float blurScale) {
        // Only stores the value, and the GPU sees it the next time uploadChannelValue runs.
        blurScaleValue = blurScale;
    }

	@Override
	public void setChannelFlags(boolean blush, boolean lips) {
		if (blush) channels.get(0).enabled = 1; else channels.get(0).enabled = 0;
		if (lips) channels.get(1).enabled = 1; else channels.get(1).enabled = 0;
	}

    @Override
    public void setColorParams(float r, float g, float b, float tr, float tg, float tb, float n, float l1, float l2, float l) {

        rgbaValues[0] = r/255.0f;
        rgbaValues[1] = g/255.0f;
        rgbaValues[2] = b/255.0f;
        // The fourth component is the brightest skin channel, the divisor of tarHSV.b in the
        // shader; r=200, g=150, b=100 gives 200/255 ≈ 0.78.
        rgbaValues[3] = (float) Math.max( Math.max(r, g), b)/255.0f;

        rgbValues[0] = tr/255.0f;
        rgbValues[1] = tg/255.0f;
        rgbValues[2] =  tb/255.0f;

        avgValue =(r + g+  b) / 765.0f;

        lValue = l;
        nValue = n;

        channels.get(0).level = l1;
        channels.get(1).level = l2;

        // The target channels are truncated to int, and the hue is divided by 360 to give the 0–1
        // hue that hsv2rgb expects.
        Color.RGBToHSV((int)tr, (int)tg, (int)tb, hsvValues);
        hsvValues[0] /= 360;

        setFloatVec4(rgbaLocation, rgbaValues);
        setFloatVec3(rgbLocation, rgbValues);
        setFloatVec3(hsvLocation, hsvValues);
        setFloat(avgLocation, avgValue);

        setFloat(lLocation, lValue);
        setFloat(nLocation, nValue);
    }

    @Override
    protected void uploadChannelValue(int index) {
        // The same blurScale is uploaded whatever the index, so both channels share one blur
        // strength.
        GLES20.glUniform1f(
                blurScaleLocation,
                blurScaleValue
        );
    }

    @Override
    protected int[] getChannelIndices(boolean precondition) {
        // True selects only channel 0 and false selects only channel 1.
        return precondition ? new int[]{0} : new int[]{1};
    }
}
