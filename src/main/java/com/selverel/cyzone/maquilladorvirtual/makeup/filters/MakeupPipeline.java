/*
 * Builds a GPUImage filter graph that applies makeup to camera frames, then updates the filter
 * parameters on each frame from face tracking and skin color data. The constructor wires the graph
 * once. The frame enters a passthrough filter and moves through sharpen, the skin smoothing
 * sub-filters and skin tone; after that it branches to the two cheek filters and the lip overlay,
 * and each of these takes inputs from two upstream stages. Call setIntensity and setSettings
 * before updateWithTracking. That method multiplies the shared intensity by each per-effect amount
 * in the current ColorSettings to get every filter's strength.
 */
package com.selverel.cyzone.maquilladorvirtual.makeup.filters;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.selverel.MFELiveCommon.JNIMFESkinColorData;
import com.selverel.MFELiveMakeup.Effects.EffectUtils;
import com.selverel.MFELiveMakeup.Models.JNILipMask;
import com.selverel.MFELiveMakeup.Utils.DisplayDimensionsParams;
import com.selverel.MFELiveMakeup.Utils.TextureRotationUtilAddon;
import com.selverel.libs.livefacetracking.results.TrackingResult;

import jp.co.cyberagent.android.gpuimage.util.Rotation;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;

/**
 * Chains the makeup filters into one group; each member is registered with addFilter() so the
 * group drives it.
 */
public class MakeupPipeline extends GPUImageFilterGroup
{
	/**
	 * Lower bound on intensity for showing the lip overlay; updateWithTracking hides the lips
	 * below 0.01.
	 */
	protected static final float MIN_INTENSITY = 0.01f;

	protected SkinSmoothingFilter skinSmoothing = new SkinSmoothingFilter();
	protected GPUImageSharpenFilter sharpen = new GPUImageSharpenFilter();
	protected SkinToneFilter skinTone = new SkinToneFilter();
	protected CheekFilter leftCheek = new CheekFilter(true);
	protected CheekFilter rightCheek = new CheekFilter(false);
	protected LipOverlayFilter lipOverlay = new LipOverlayFilter();
	protected JNILipMask lipMask = new JNILipMask();

	/**
	 * Starts at zero, so every strength is zero and the lips stay hidden until setIntensity is
	 * called.
	 */
	protected float intensity = 0f;
	protected ColorSettings settings = new ColorSettings();

	public MakeupPipeline()
	{
		// Runs before the lip mask and overlay are configured below, and, as Java does for
		// overridden methods called from a constructor, before any subclass field initializers
		// run.
		buildPipeline();

		lipMask.setBlurFactor(5f);
		lipOverlay.setRotation(Rotation.ROTATION_90, true, false);
	}

	protected void buildPipeline()
	{
		// First filter added to the group, so the group's input frame arrives here; it feeds both
		// sharpen and the lip overlay.
		GPUImageFilter passthrough = new GPUImageFilter();
		addFilter(passthrough);

		passthrough.addTarget(sharpen, 0);
		addFilter(sharpen);

		// The smoothing stage is not added to the group as a whole, so each of its internal
		// filters is registered separately for the group to drive.
		skinSmoothing.attachTo(sharpen);
		for(GPUImageFilter filter : skinSmoothing.getFilters())
		{
			addFilter(filter);
		}

		skinSmoothing.addOutputTarget(skinTone, 0);
		// Skin tone takes the smoothed output and the sharpened frame as its two inputs.
		sharpen.addTarget(skinTone, -1);
		addFilter(skinTone);

		// Second passthrough that joins the skin tone result with the smoothed output; both cheek
		// filters read from it.
		GPUImageFilter pass2 = new GPUImageFilter();
		skinTone.addTarget(pass2, 0);
		skinSmoothing.addOutputTarget(pass2, -1);
		addFilter(pass2);

		// cheek filters - branch from pass2
		pass2.addTarget(leftCheek, 0);
		skinTone.addTarget(leftCheek, -1);
		leftCheek.setEnabled(true);
		addFilter(leftCheek);

		pass2.addTarget(rightCheek, 0);
		skinTone.addTarget(rightCheek, -1);
		rightCheek.setEnabled(true);
		addFilter(rightCheek);

		// The lip overlay reads the untouched input frame alongside the skin tone output.
		passthrough.addTarget(lipOverlay, 0);
		skinTone.addTarget(lipOverlay, -1);
		addFilter(lipOverlay);
	}

	public void setIntensity(float amount)
	{
		intensity = amount;
	}

	public void setSettings(@NonNull ColorSettings settings)
	{
		this.settings = settings;
	}

	public void updateWithTracking(TrackingResult trackingData, JNIMFESkinColorData skinColorData, DisplayDimensionsParams ddp)
	{
		// Takes one snapshot of intensity and settings, so every filter in this update uses the
		// same values.
		float intensity = this.intensity;
		ColorSettings colors = this.settings;

		// step one - main skin smoothing(sharpen)
		skinSmoothing.setStrength(colors.smoothingAmount * intensity);

		sharpen.updateTexelValues();
		// Line size and sharpness both equal 1 plus a small boost; for example, intensity 1 with
		// sharpenAmount 0.5 gives 1 + 0.04 × 1 × 0.5 = 1.02, and intensity 0 leaves both at 1.
		sharpen.setLineSize(1f + (0.04f * intensity * colors.sharpenAmount));
		sharpen.setSharpness(1f + (0.04f * intensity * colors.sharpenAmount));

		// step two - skin tone
		skinTone.strength = intensity * colors.skinToneAmount;
		skinTone.setSkinColor(skinColorData.skinColorRGB);

		leftCheek.setStrength(intensity * colors.cheekAmount);
		leftCheek.update(trackingData, skinColorData.leftSkinColorRGB, ddp);

		rightCheek.setStrength(intensity * colors.cheekAmount);
		rightCheek.update(trackingData, skinColorData.rightSkinColorRGB, ddp);

		// step four - lip filter
		boolean useLips = (intensity >= MIN_INTENSITY && (colors.skinToneAmount > 0 || colors.smoothingAmount > 0 || colors.sharpenAmount > 0));
		if(useLips && trackingData != null && trackingData.isValid())
		{
			lipMask.updateWithTrackingData(trackingData.landmarks.points, trackingData.pose.angles, false, trackingData.frame.width, trackingData.frame.height);
			Pair<Bitmap, float[]> data = lipMask.getMask();
			lipOverlay.setOpacity(0.7f);
			lipOverlay.setBitmap(data.first);

			// The mask's display-space coordinates become GPU vertices through the display
			// dimensions, and are then flipped vertically before the overlay draws them.
			float[] glVertices = new float[data.second.length];
			EffectUtils.transformDisplayCoordsToGPUVertices(data.second, glVertices, ddp);
			float[] vertices = TextureRotationUtilAddon.flipVerticesVertical(glVertices);
			lipOverlay.setVertices(vertices);
		}
		else
		{
			// Sets opacity to zero and clears the mask, so no stale lip image from an earlier
			// frame stays visible.
			lipOverlay.setOpacity(0f);
			lipOverlay.clearMask();
		}
	}
}
