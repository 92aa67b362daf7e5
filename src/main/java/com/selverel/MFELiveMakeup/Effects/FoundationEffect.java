/*
 * Applies foundation through one filter and keeps the last procedure it was given, so callers can
 * ask whether foundation is on.
 */
package com.selverel.MFELiveMakeup.Effects;

import com.selverel.MFELiveCommon.JNIMFESkinColorData;
import com.selverel.MFELiveMakeup.Filters.GPUImageFoundation;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProcedure;
import com.selverel.MFELiveMakeup.Utils.DisplayDimensionsParams;
import com.selverel.libs.livefacetracking.results.TrackingResult;

import jp.co.cyberagent.android.gpuimage.util.Rotation;

/**
 * Default foundation makeup effect
 */
public class FoundationEffect extends BaseMakeupEffect
{
	MFEMakeupProcedure mProcedure = null;

	private GPUImageFoundation mFoundationFilter = new GPUImageFoundation();

	public FoundationEffect() {
		mFoundationFilter.setRotation(Rotation.ROTATION_90, false, false);
		mFilters.add(mFoundationFilter);
	}

	@Override
	public void updateFilters(float[] displayPoints, TrackingResult trackingData, JNIMFESkinColorData skinColorData, boolean isMirrored, boolean isSuspended, DisplayDimensionsParams displayDimensions)
	{
		super.updateFilters(displayPoints, trackingData, skinColorData, isMirrored, isSuspended, displayDimensions);
	}

	@Override
	public void setProcedure(MFEMakeupProcedure procedure) {
		// The same procedure is stored here and passed to the filter, so null both clears the
		// filter's procedure and makes isEnabled return false.
		mProcedure = procedure;
		mFoundationFilter.setProcedure(procedure);
	}

	/**
	 * Enabled means only that the last procedure set was non-null; the filter itself is not
	 * consulted.
	 */
	public boolean isEnabled(){
		return mProcedure != null;
	}
}
