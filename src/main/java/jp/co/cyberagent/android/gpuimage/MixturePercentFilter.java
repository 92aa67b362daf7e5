/*
 * Two-input filter that feeds one float uniform named mixturePercent to its fragment shader,
 * defaulting to 0.5. The value is kept in a field and sent in onInitialized, because the uniform
 * location is only looked up in onInit.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

public class MixturePercentFilter extends GPUImageTwoInputFilter
{
    private int mixtureLocation;
    private float mixturePercent;

    public MixturePercentFilter(final String fragmentShader)
    {
        this(fragmentShader, 0.5f);
    }

    public MixturePercentFilter(final String fragmentShader, float mixturePercent)
    {
        super(fragmentShader);
        this.mixturePercent = mixturePercent;
    }

    @Override
    public void onInit()
    {
        super.onInit();
        mixtureLocation = GLES20.glGetUniformLocation(getProgram(), "mixturePercent");
    }

    @Override
    public void onInitialized()
    {
        super.onInitialized();
        setMixturePercent(mixturePercent);
    }

    public void setMixturePercent(final float newValue)
    {
        mixturePercent = newValue;
        // Also used before init, where the stored field is what onInitialized later sends.
        setFloat(mixtureLocation, mixturePercent);
    }
}
