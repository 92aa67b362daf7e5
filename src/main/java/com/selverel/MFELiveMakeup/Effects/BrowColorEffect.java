/*
 * Tints the left and right eyebrows with two separate brow color filters, one per side, each with
 * both of its rotation slots set to ROTATION_90 and no flips. setProcedure sends a procedure to
 * the side named by its mask. getFilters hands out one side at a time, so the pipeline treats this
 * as two effects, index 0 for left and 1 for right.
 */
package com.selverel.MFELiveMakeup.Effects;

import com.selverel.MFELiveCommon.JNIMFESkinColorData;
import com.selverel.MFELiveMakeup.Filters.GPUImageBrowColor;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProcedure;
import com.selverel.MFELiveMakeup.Utils.DisplayDimensionsParams;
import com.selverel.libs.livefacetracking.results.TrackingResult;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.Rotation;

/**
 * Default brow color makeup effect
 */
public class BrowColorEffect extends BaseMakeupEffect
{
	private GPUImageBrowColor mLeftFilter = new GPUImageBrowColor();
	private GPUImageBrowColor mRightFilter;

	public BrowColorEffect(){
		mLeftFilter.setRotation(Rotation.ROTATION_90, false, false);
		mLeftFilter.setRotation2(Rotation.ROTATION_90, false, false);

		mRightFilter = new GPUImageBrowColor();
		mRightFilter.setRotation(Rotation.ROTATION_90, false, false);
		mRightFilter.setRotation2(Rotation.ROTATION_90, false, false);

		mFilters.add(mLeftFilter);
		mFilters.add(mRightFilter);
	}

	@Override
	public void updateFilters(float[] displayPoints, TrackingResult trackingData, JNIMFESkinColorData skinColorData, boolean isMirrored, boolean isSuspended, DisplayDimensionsParams displayDimensions){
		super.updateFilters(displayPoints, trackingData, skinColorData, isMirrored, isSuspended, displayDimensions);
	}

	@Override
	public void setProcedure(MFEMakeupProcedure procedure) {
		// A null procedure clears both sides at once; a non-null one replaces the procedure on its
		// own side only, leaving the other side as it was.
		if (procedure == null){
			mLeftFilter.setProcedure(null);
			mRightFilter.setProcedure(null);
		} else if (procedure.mask.isLeft){
			mLeftFilter.setProcedure(procedure);
		} else {
			mRightFilter.setProcedure(procedure);
		}
	}

	@Override
	public List<GPUImageFilter> getFilters(int index) {
		// A new one-element list is built on each call; any index other than 0 or 1 throws.
		List<GPUImageFilter> _filters =  new ArrayList<GPUImageFilter>();
		if (index == 0){
			_filters.add(mLeftFilter);
		}else if (index ==1){
			_filters.add(mRightFilter);
		} else
			throw new RuntimeException("Invalid index");
		return _filters;
	}

	@Override
	public int getNumEffects() {
		return 2;
	}
}
