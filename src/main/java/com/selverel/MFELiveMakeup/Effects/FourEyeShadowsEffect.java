/*
 * Sends eye shadow procedures to four mask slots per eye, held in the left and right filter
 * arrays.
 */
package com.selverel.MFELiveMakeup.Effects;

import android.util.Log;

import com.selverel.MFELiveMakeup.Filters.GPUImageMergedMakeupSubtract;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProcedure;

/**
 * Eye shadow effect that uses 4 masks
 */
public class FourEyeShadowsEffect extends MultipleFiltersSymmetricalEffect {
	private static final String TAG = "FourEyeShadowEffect";
	public static final int NumberOfMasks = 4;

	@Override
	protected int getNumMasks() {
		return NumberOfMasks;
	}

	/**
	 * Initialize makeup procedure
	 * @param procedure
	 */
	@Override
	public void setProcedure(MFEMakeupProcedure procedure) {
		// A null procedure clears all four slots on both eyes.
		if (procedure == null){
			for (int i=0; i< getNumMasks(); i++){
				mLeftFilters[i].setProcedure(null);
				mRightFilters[i].setProcedure(null);
			}
		} else {
			GPUImageMergedMakeupSubtract[] filters  = procedure.mask.isLeft ? mLeftFilters : mRightFilters;
			int index = procedure.mask.subType;
			// Only subTypes 0 to 3 are accepted: a right mask with subType 2 sets
			// mRightFilters[2], while subType 4 is logged and dropped.
			if (index >=0 && index < getNumMasks()){
				filters[index].setProcedure(procedure);
			} else
				Log.w(TAG, "Procedure index out of range");
		}
	}
}
