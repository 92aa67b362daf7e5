/*
 * Draws eye shadow as a stack of subtract-blend passes for each eye. The constructor builds
 * NUM_EYESHADOW_PASSES filters for the left eye and as many horizontally flipped ones for the
 * right, and adds all of them to mFilters so the base updateFilters feeds tracking data to every
 * pass. setProcedure puts each procedure on the pass chosen by its mask's side and subType.
 * getFilters returns one eye's chain, and isChainedEffect reports that the passes are chained.
 */
package com.selverel.MFELiveMakeup.Effects;

import android.util.Log;

import com.selverel.MFELiveCommon.JNIMFESkinColorData;
import com.selverel.MFELiveMakeup.Filters.GPUImageDrawMakeup;
import com.selverel.MFELiveMakeup.Filters.GPUImageMergedMakeupSubtract;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProcedure;
import com.selverel.MFELiveMakeup.Models.MFEMask;
import com.selverel.MFELiveMakeup.Utils.DisplayDimensionsParams;
import com.selverel.libs.bitmap.Preconditions;
import com.selverel.libs.livefacetracking.results.TrackingResult;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.Rotation;

/**
 * Default eye shadow makeup effect
 */
public class EyeShadowEffect extends BaseMakeupEffect
{
	private static final String TAG = EyeShadowEffect.class.getSimpleName();

	// Number of passes in eyeshadow
	private static int NUM_EYESHADOW_PASSES = 5;
	static {
		// Runs once at class load, while the pass count is still 5, and requires one of the two
		// named mask subtypes to equal the last pass index, 4.
		Preconditions.checkArgument(
				MFEMask.EYESHADOW_R_4.subType == NUM_EYESHADOW_PASSES - 1 ||
						MFEMask.EYESHADOW_R_2.subType == NUM_EYESHADOW_PASSES - 1,
				"Create more enums");
	}

	private List<GPUImageFilter> mLeftEyeshadowFilters = new ArrayList<GPUImageFilter>();
	private List<GPUImageFilter> mRightEyeshadowFilters = new ArrayList<GPUImageFilter>();

	public static int getNumEyeShadowPasses() {
		return NUM_EYESHADOW_PASSES;
	}
	public static void setNumEyeShadowPasses(int numEyeShadowPasses) {
		// Only effects constructed after this call use the new count; filter lists that already
		// exist keep their size.
		NUM_EYESHADOW_PASSES = numEyeShadowPasses;
	}

	public EyeShadowEffect() {

		// An even pass count is rejected here, before any filter is built.
		Preconditions.checkArgument((getNumEyeShadowPasses() % 2) == 1, "Number of passes must be odd otherwise the texture will be rotated, this is a bug to be solved");
		for (int i = 0; i < getNumEyeShadowPasses(); i++) {
			GPUImageMergedMakeupSubtract leftEyeshadowFilter = new GPUImageMergedMakeupSubtract();
			leftEyeshadowFilter.setRotation(Rotation.ROTATION_90, false, false);
			mFilters.add(leftEyeshadowFilter);
			mLeftEyeshadowFilters.add(leftEyeshadowFilter);
		}
		// right eye filters are flipped horizontally
		for (int i = 0; i < getNumEyeShadowPasses(); i++) {
			GPUImageMergedMakeupSubtract rightEyeshadowFilters = new GPUImageMergedMakeupSubtract();
			rightEyeshadowFilters.setRotation(Rotation.ROTATION_90, true, false);
			mFilters.add(rightEyeshadowFilters);
			mRightEyeshadowFilters.add(rightEyeshadowFilters);
		}
	}

	/**
	 * Return chain of filters to add to GPUImage pipeline
	 *
	 * @param index 0 or 1
	 */
	@Override
	public List<GPUImageFilter> getFilters(int index) {
		List<GPUImageFilter> filters;
		// Returns the stored list for that eye rather than a copy; indices other than 0 and 1
		// throw.
		if (index == 0){
			filters = mLeftEyeshadowFilters;
		} else if (index ==1){
			filters = mRightEyeshadowFilters;
		} else
			throw new RuntimeException("Invalid index");
		return filters;
	}

	@Override
	public void updateFilters(float[] displayPoints, TrackingResult trackingData, JNIMFESkinColorData skinColorData, boolean isMirrored, boolean isSuspended, DisplayDimensionsParams displayDimensions)
	{
		super.updateFilters(displayPoints, trackingData, skinColorData, isMirrored, isSuspended, displayDimensions);
	}

	/**
	 * Initialize makeup procedure
	 *
	 * @param procedure
	 */
	@Override
	public void setProcedure(MFEMakeupProcedure procedure) {
		if (procedure == null){
			Log.w(TAG, "Procedure is null");
		} else {
			List<GPUImageFilter> filters  = procedure.mask.isLeft ? mLeftEyeshadowFilters : mRightEyeshadowFilters;
			// subType picks the pass: with 5 passes, a left mask with subType 2 lands on the third
			// left filter, and a subType outside 0..passes-1 makes get throw.
			GPUImageDrawMakeup filter = (GPUImageDrawMakeup)filters.get(procedure.mask.subType);
			filter.setProcedure(procedure);
		}
	}

	@Override
	public int getNumEffects() {
		return 2;
	}

	@Override
	public boolean isChainedEffect() {
		return true;
	}
}
