/*
 * Draws lip liner through one filter whose three rotation slots are all set to ROTATION_90 without
 * flips; each procedure, null included, goes straight to that filter.
 */
package com.selverel.MFELiveMakeup.Effects;

import com.selverel.MFELiveCommon.JNIMFESkinColorData;
import com.selverel.MFELiveMakeup.Filters.GPUImageLipliner;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProcedure;
import com.selverel.MFELiveMakeup.Utils.DisplayDimensionsParams;
import com.selverel.libs.livefacetracking.results.TrackingResult;

import jp.co.cyberagent.android.gpuimage.util.Rotation;

/**
 * Default lipliner makeup effect
 */
public class LiplinerEffect extends BaseMakeupEffect
{
    private GPUImageLipliner mLiplinerFilter = new GPUImageLipliner();

    public LiplinerEffect(){
        mLiplinerFilter.setRotation(Rotation.ROTATION_90, false, false);
        mLiplinerFilter.setRotation2(Rotation.ROTATION_90, false, false);
        mLiplinerFilter.setRotation3(Rotation.ROTATION_90, false, false);
        mFilters.add(mLiplinerFilter);
    }
    
	@Override
	public void updateFilters(float[] displayPoints, TrackingResult trackingData, JNIMFESkinColorData skinColorData, boolean isMirrored, boolean isSuspended, DisplayDimensionsParams displayDimensions)
	{
		// The base update passes the display points, landmarks, skin color and display dimensions
		// to the lip liner filter.
		super.updateFilters(displayPoints, trackingData, skinColorData, isMirrored, isSuspended, displayDimensions);
	}

    @Override
    public void setProcedure(MFEMakeupProcedure procedure) {
        mLiplinerFilter.setProcedure(procedure);
    }
}
