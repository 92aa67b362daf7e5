/*
 * Draws lipstick through one filter that also samples a noise texture, loaded once from the bundle
 * asset at construction. Each procedure goes to the filter, and a lipstick procedure also supplies
 * the product the filter renders with.
 */
package com.selverel.MFELiveMakeup.Effects;

import android.graphics.Bitmap;

import com.selverel.MFELiveCommon.JNIMFESkinColorData;
import com.selverel.MFELiveMakeup.Filters.GPUImageLipstick;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProcedure;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProcedureLipstick;
import com.selverel.MFELiveMakeup.Utils.DisplayDimensionsParams;
import com.selverel.libs.bitmap.BitmapUtils;
import com.selverel.libs.livefacetracking.results.TrackingResult;

import jp.co.cyberagent.android.gpuimage.util.Rotation;

/**
 * Default lipstick makeup effect
 */
public class LipstickEffect extends BaseMakeupEffect
{
	private static final  String EyeShadowNoiseMaskPath = "asset://MFELiveMakeupBundle/Noise/noise.png";
	private GPUImageLipstick mLipstickFilter = new GPUImageLipstick();
	
	public LipstickEffect() {
		// Rotation slots 1, 3 and 4 are set to ROTATION_90; slot 2 is left at the filter's
		// default.
		mLipstickFilter.setRotation(Rotation.ROTATION_90, false, false);
		mLipstickFilter.setRotation3(Rotation.ROTATION_90, false, false);
		mLipstickFilter.setRotation4(Rotation.ROTATION_90, false, false);
		// The noise image is loaded once for each effect instance and bound as the filter's third
		// bitmap.
		mLipstickFilter.setBitmap3(BitmapUtils.loadBitmap(EyeShadowNoiseMaskPath, Bitmap.Config.ARGB_8888));

		mFilters.add(mLipstickFilter);
	}

	@Override
	public void updateFilters(float[] displayPoints, TrackingResult trackingData, JNIMFESkinColorData skinColorData, boolean isMirrored, boolean isSuspended, DisplayDimensionsParams displayDimensions)
	{
		super.updateFilters(displayPoints, trackingData, skinColorData, isMirrored, isSuspended, displayDimensions);
	}

	/**
	 * Set makeup procedure
	 * @param procedure
	 */
	@Override
	public void setProcedure(MFEMakeupProcedure procedure) {
		// The filter always takes the new procedure, even null; the product is then taken from a
		// lipstick procedure, and null or any other procedure type clears it, so an earlier
		// product does not remain.
		mLipstickFilter.setProcedure(procedure);

		// make sure the lipstick product gets updated.
		if (procedure != null && procedure instanceof MFEMakeupProcedureLipstick){
			MFEMakeupProcedureLipstick proc = (MFEMakeupProcedureLipstick)procedure;
			mLipstickFilter.setCosmic(proc.mCosmicProduct);
		} else
			mLipstickFilter.setCosmic(null);
	}

}
