/*
 * Recolours masked pixels to a target hue and saturation, keeping each pixel's brightness. A third
 * texture is subtracted from the mask to exclude regions. Each of the two channels carries its own
 * intensity in a ChannelState. uploadChannelValue sends that intensity as the subExtensions
 * uniform, which scales the subtracted texture. setChannelValue writes an intensity only in modes
 * 1 and 2. The other parameters pass through setColorParams, as in the sibling filters.
 */
package com.selverel.libs.gpuimagemakeup.filters;

import android.graphics.Color;
import android.opengl.GLES20;

import com.selverel.libs.bitmap.Preconditions;
import com.selverel.libs.gpuimagemakeup.filter.ChainedFilterC;

import java.util.ArrayList;

public class SkinToneFilter extends ChainedFilterC {
    public final static int MODE_NORMAL = 0;
    public final static int MODE_ALT = 1;

    /**
     * The final blend weight is clamp(mask × maskScale, 0, 1) minus clamp(maskneg × subExtensions,
     * 0, 1), clamped again. A mask of 0.8 with a maskneg of 0.3 gives a blend of 0.5. Each pixel's
     * new colour is hsv2rgb of the target hue and saturation with the pixel's brightest channel as
     * value.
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
            "uniform mediump float subExtensions;\n" +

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
                "mediump vec4 maskneg = texture2D(inputImageTexture3, textureCoordinate3);\n" +


                // skinTone filter here
                "mediump float skinValue = max(textureColor.r, max(textureColor.g, textureColor.b));\n" +
                "mediump vec3 tmphsv = vec3(tarHSV.r, tarHSV.g, skinValue);\n" +
                "mediump vec3 myintermImg = hsv2rgb(tmphsv);\n" +

                "mask = mask * maskScale; \n" +
                "mask = clamp(mask, 0.0, 1.0);\n" +

                "maskneg = maskneg * subExtensions;\n" +
                "maskneg = clamp(maskneg, 0.0, 1.0);\n" +

                "mediump vec4 tmp = vec4(myintermImg, 1.0);\n" +
                "gl_FragColor = mix(textureColor, tmp, clamp(mask - maskneg, 0.0, 1.0));\n" +
                "}\n" +
                "else{\n" +
                    "\tgl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "}\n" +

            "}\n";

    private int subExtensionsLocation;
    private float subExtensionsValue;
    /**
     * This defaults to 0 (MODE_NORMAL), in which setChannelValue writes nothing.
     */
    private int mode;

    class ChannelState extends ChannelBase {
        /**
         * This is the per-channel value uploaded as subExtensions, and it starts at 0, so nothing
         * is subtracted until a value is set.
         */
        float intensity = 0.0f;
    }
    static final String TAG = SkinToneFilter.class.getSimpleName();
    public SkinToneFilter() {
        super(FRAGMENT_SHADER);
    }

    @Override
    protected void initChannels() {
        super.initChannels();
        // The list from super is replaced with ChannelState entries so that the casts in
        // uploadChannelValue and setChannelValue succeed. One entry is created per
        // getChannelCount().
        channels = new ArrayList<>(getChannelCount());
        for (int i=0; i<getChannelCount(); i++) {
            channels.add(new ChannelState());
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        // This is looked up after super.onInit() so it uses the program id set up there.
        subExtensionsLocation = GLES20.glGetUniformLocation(mGLProgId, "subExtensions");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // This uploads subExtensionsValue once the program is ready, and uploadChannelValue later
        // overwrites it with the channel's intensity.
        setFloat(subExtensionsLocation, subExtensionsValue);
    }

    @Override
    public void setColorParams(float r, float g, float b, float tr, float tg, float tb, float n, float l1, float l2, float l) {

        rgbaValues[0] = r/255.0f;
        rgbaValues[1] = g/255.0f;
        rgbaValues[2] = b/255.0f;
        // The fourth component is the brightest skin channel; r=200, g=150, b=100 gives 200/255 ≈
        // 0.78.
        rgbaValues[3] = (float) Math.max( Math.max(r, g), b)/255.0f;

        rgbValues[0] = tr/255.0f;
        rgbValues[1] = tg/255.0f;
        rgbValues[2] =  tb/255.0f;

        avgValue =(r + g+  b) / 765.0f;

        lValue = l;
        nValue = n;

        channels.get(0).level = l1;
        channels.get(1).level = l2;

        // Hue in degrees is divided by 360 so hsv2rgb receives 0–1; the target channels are
        // truncated to int first.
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
    protected int getChannelCount() {
        return 2;
    }

    @Override
    public void setChannelFlags(boolean blush, boolean lips) {
        // Channel 0 follows the first flag and channel 1 the second, each stored as 1 or 0.
        if (blush) channels.get(0).enabled = 1; else channels.get(0).enabled = 0;
        if (lips) channels.get(1).enabled = 1; else channels.get(1).enabled = 0;
    }

    @Override
    protected void uploadChannelValue(int index) {
        // The cast relies on initChannels having filled the list with ChannelState.
        GLES20.glUniform1f(
                subExtensionsLocation,
                ((ChannelState) channels.get(index)).intensity
        );
    }

    public void setChannelValue(int channelIndex, float value) {
        // Only the upper bound is checked, so a negative index fails in channels.get instead. The
        // value argument is stored only in MODE_ALT and mode 2.
        Preconditions.check(channelIndex < getChannelCount(), "Index is too large");
        if (mode == 2) {
            ((ChannelState) channels.get(channelIndex)).intensity = value;
        } else if (mode == MODE_ALT) {
            ((ChannelState) channels.get(channelIndex)).intensity = value;
        }
    }

    public void setMode(int mode) {
        // The mode is not validated, and only 1 and 2 make setChannelValue store values.
        this.mode = mode;
    }

    @Override
    protected int[] getChannelIndices(boolean precondition) {
        // True selects only channel 0 and false selects only channel 1.
        return precondition ? new int[]{0} : new int[]{1};
    }
}
