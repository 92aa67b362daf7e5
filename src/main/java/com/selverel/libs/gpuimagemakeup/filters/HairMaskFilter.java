/*
 * Tints masked pixels toward a flat target colour on the GPU. The fragment shader weights the
 * blend by a scaled mask texture and by how far each pixel is from the average skin colour.
 * setColorParams turns 0–255 inputs into 0–1 and HSV uniforms, uploads them through the inherited
 * setters, and stores the two channel levels. setChannelFlags toggles the two channels and
 * getChannelIndices picks one of them.
 */
package com.selverel.libs.gpuimagemakeup.filters;

import android.graphics.Color;

import com.selverel.libs.gpuimagemakeup.filter.ChainedFilterC;

public class HairMaskFilter extends ChainedFilterC {
    public final static int MODE_NORMAL = 0;
    public final static int MODE_ALT = 1;

    /**
     * The blend weight is the mask times maskScale, clamped to 0–1, then multiplied by three times
     * the mean absolute RGB distance from skinAvg. A distance of (0.1, 0.2, 0.05) gives 3 × 0.33 ×
     * 0.35 ≈ 0.35, so pixels near the skin average barely change. When enableFilter is not 1, the
     * input passes through unchanged.
     */
    private final static String FRAGMENT_SHADER = "" +
            "varying mediump vec2 textureCoordinate;\n" +
            "varying mediump vec2 textureCoordinate2;\n" +
            "uniform mediump sampler2D inputImageTexture;\n" +
            "uniform mediump sampler2D inputImageTexture2;\n" +
            "uniform int enableFilter;\n" +
            "uniform mediump vec4 skinAvg;\n" +
            "uniform mediump vec3 tarRGB;\n" +
            "uniform mediump float maskScale;\n" +

            "uniform mediump vec3 tarHSV;\n" +
            "uniform mediump float oag;\n" +
            "uniform mediump float gamma;\n"+
            "uniform mediump float sparkle; \n"+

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

                "mediump float skinValue = max(textureColor.r, max(textureColor.g, textureColor.b));\n" +

                "mask = mask * maskScale; \n" +
                "mask = clamp(mask, 0.0, 1.0); \n" +

                // limit the mask to pixels that differ from the average skin colour
                "mediump float maskHair = 3. * dot(abs(textureColor.rgb - skinAvg.rgb), vec3(0.33));\n" +
                "maskHair = clamp(maskHair, 0.0, 1.0);\n" +
                "mask = mask * maskHair;\n" +

                "gl_FragColor = mix(textureColor, vec4(vec3(tarRGB), 1.), mask);\n" +

                "}\n" +
                "else{\n" +
                    "\tgl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "}\n" +

            "}\n";

    public HairMaskFilter() {
        super(FRAGMENT_SHADER);
    }

    @Override
    protected int getChannelCount() {
        return 2;
    }

	@Override
	public void setChannelFlags(boolean blush, boolean lips) {
		// Channel 0 follows the first flag and channel 1 the second, and each is stored as the int
		// 1 or 0.
		if (blush) channels.get(0).enabled = 1; else channels.get(0).enabled = 0;
		if (lips) channels.get(1).enabled = 1; else channels.get(1).enabled = 0;
	};

    @Override
    public void setColorParams(float r, float g, float b, float tr, float tg, float tb, float n, float l1, float l2, float l) {

        rgbaValues[0] = r/255.0f;
        rgbaValues[1] = g/255.0f;
        rgbaValues[2] = b/255.0f;
        rgbaValues[3] = (float) Math.max( Math.max(r, g), b)/255.0f;

        rgbValues[0] = tr/255.0f;
        rgbValues[1] = tg/255.0f;
        rgbValues[2] =  tb/255.0f;

        // Dividing by 765 (3 × 255) gives the mean channel in 0–1, so r=200, g=150, b=100 gives
        // 450/765 ≈ 0.59, while the fourth rgba component is the brightest channel, 200/255 ≈
        // 0.78.
        avgValue =(r + g+  b) / 765.0f;

        lValue = l;
        nValue = n;

        channels.get(0).level = l1;
        channels.get(1).level = l2;

        // RGBToHSV returns hue in degrees, and dividing by 360 gives the 0–1 hue that the shader's
        // fract-based hsv2rgb expects, so green at 120° becomes 0.333.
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
    }

    @Override
    protected int[] getChannelIndices(boolean precondition) {
        // True selects only channel 0 and false selects only channel 1.
        return precondition ? new int[]{0} : new int[]{1};
    }
}
