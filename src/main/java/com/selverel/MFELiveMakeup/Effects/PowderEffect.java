/*
 * Wraps a single GPUImagePowder filter as a makeup effect whose procedure both feeds the filter
 * and decides whether the effect counts as enabled.
 */
package com.selverel.MFELiveMakeup.Effects;

import com.selverel.MFELiveCommon.JNIMFESkinColorData;
import com.selverel.MFELiveMakeup.Filters.GPUImagePowder;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProcedure;
import com.selverel.MFELiveMakeup.Utils.DisplayDimensionsParams;
import com.selverel.libs.livefacetracking.results.TrackingResult;

import jp.co.cyberagent.android.gpuimage.util.Rotation;

public class PowderEffect extends BaseMakeupEffect {

    MFEMakeupProcedure mProcedure = null;
    private GPUImagePowder mFoundationFilter = new GPUImagePowder();

    public PowderEffect() {
        // No flip flags are set, unlike the right-side filters of the symmetrical effects.
        mFoundationFilter.setRotation(Rotation.ROTATION_90, false, false);
        mFilters.add(mFoundationFilter);
    }

    @Override
    public void updateFilters(float[] landmarks, TrackingResult tracker, JNIMFESkinColorData skinColorData, boolean UseAltIris,
                              boolean guidesEnabled, DisplayDimensionsParams dimsParams) {
        super.updateFilters(landmarks, tracker, skinColorData, UseAltIris, guidesEnabled, dimsParams);
    }

    @Override
    public void setProcedure(MFEMakeupProcedure procedure) {
        // Kept so isEnabled reflects the latest call; passing null both clears the filter's
        // procedure and disables the effect.
        mProcedure = procedure;
        mFoundationFilter.setProcedure(procedure);
    }

    public boolean isEnabled() {
        return mProcedure != null;
    }

}
