package com.selverel.cyzone.maquilladorvirtual.makeup.filters;

import java.util.Arrays;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.MixturePercentFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageDissolveBlendFilter;

/**
 * Skin smoothing: the attached image mixed with its Gaussian blur by the strength (0 leaves it
 * as it is). Not a filter itself: its filters join the caller's group, and the mix is its output.
 */
public class SkinSmoothingFilter
{
	private final GPUImageGaussianBlurFilter blur = new GPUImageGaussianBlurFilter(2f);
	private final MixturePercentFilter mix = new MixturePercentFilter(GPUImageDissolveBlendFilter.DISSOLVE_BLEND_FRAGMENT_SHADER, 0f);

	/**
	 * The source feeds the blur and the mix's first input; the blur feeds the second.
	 */
	public void attachTo(GPUImageFilter source)
	{
		source.addTarget(blur.getFilters().get(0), 0);
		source.addTarget(mix, 0);
		blur.addTarget(mix, 1);
	}

	public List<GPUImageFilter> getFilters()
	{
		return Arrays.asList(blur, mix);
	}

	public void addOutputTarget(GPUImageFilter target, int slot)
	{
		mix.addTarget(target, slot);
	}

	public void setStrength(float strength)
	{
		mix.setMixturePercent(Math.max(0f, Math.min(1f, strength)));
	}
}
