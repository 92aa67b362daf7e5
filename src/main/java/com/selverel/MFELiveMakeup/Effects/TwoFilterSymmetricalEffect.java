/*
 * Builds a makeup effect from one GPUImageGeneralMakeupSubtract filter per side, both registered
 * in the inherited mFilters list with the left one first. setProcedure routes a procedure to one
 * side by its mask's isLeft flag, and getFilters returns that side's filter for effect index 0 or
 * 1.
 */
package com.selverel.MFELiveMakeup.Effects;

import com.selverel.MFELiveCommon.JNIMFESkinColorData;
import com.selverel.MFELiveMakeup.Filters.GPUImageGeneralMakeupSubtract;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProcedure;
import com.selverel.MFELiveMakeup.Utils.DisplayDimensionsParams;
import com.selverel.libs.livefacetracking.results.TrackingResult;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.util.Rotation;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Basic effect that contains two filters, a left filter and right filter
 */
public class TwoFilterSymmetricalEffect extends BaseMakeupEffect {

    // left mask filter
    private GPUImageGeneralMakeupSubtract mLeftFilter = new GPUImageGeneralMakeupSubtract();
    // right mask filter
    private GPUImageGeneralMakeupSubtract mRightFilter;

    public TwoFilterSymmetricalEffect(boolean UseAltIris) {

        mLeftFilter.setRotation(Rotation.ROTATION_90, false, false);
        mLeftFilter.setRotation2(Rotation.ROTATION_90, false, false);

        mRightFilter = new GPUImageGeneralMakeupSubtract();

        // UseAltIris only matters here at construction: when true the right filter sets the first
        // boolean flag on both rotations, otherwise it is configured exactly like the left one.
        // The flag later passed to updateFilters does not change these rotations.
        if (UseAltIris) {
            mRightFilter.setRotation(Rotation.ROTATION_90, true, false);
            mRightFilter.setRotation2(Rotation.ROTATION_90, true, false);
        } else {
            mRightFilter.setRotation(Rotation.ROTATION_90, false, false);
            mRightFilter.setRotation2(Rotation.ROTATION_90, false, false);
        }

        mFilters.add(mLeftFilter);
        mFilters.add(mRightFilter);
    }

    @Override
    public int getNumEffects() {
        return 2;       // left/right
    }

    @Override
    public void updateFilters(float[] landmarks, TrackingResult tracker, JNIMFESkinColorData skinColorData, boolean UseAltIris,
                              boolean guidesEnabled, DisplayDimensionsParams dimsParams) {
        super.updateFilters(landmarks, tracker, skinColorData, UseAltIris, guidesEnabled, dimsParams);
    }

    @Override
    public void setProcedure(MFEMakeupProcedure procedure) {

        // Null clears both sides; otherwise only the named side changes, so a left procedure
        // leaves the right filter's earlier procedure in place.
        if (procedure == null) {
            mLeftFilter.setProcedure(null);
            mRightFilter.setProcedure(null);
        } else {
            if (procedure.mask.isLeft) {
                mLeftFilter.setProcedure(procedure);
            } else {
                mRightFilter.setProcedure(procedure);
            }
        }
    }

    @Override
    public List<GPUImageFilter> getFilters(int effectIndex) {
        List<GPUImageFilter> filters = new ArrayList<>();

        // Each call builds a new one-element list; any index other than 0 or 1 throws
        // RuntimeException.
        switch (effectIndex) {
            case 0:
                filters.add(mLeftFilter);
                break;

            case 1:
                filters.add(mRightFilter);
                break;

            default:
                throw new RuntimeException("Invalid index");
        }

        return filters;
    }


}
