/*
 * Builds a makeup effect with a left and a right group of GPUImageMergedMakeupSubtract filters,
 * one pair per mask, all registered in the inherited mFilters list. setProcedure routes a
 * procedure to one side by its mask's isLeft flag, and getFilters hands back one side's group for
 * effect index 0 or 1. Both groups are sized by getNumMasks, which subclasses override to add
 * masks.
 */
package com.selverel.MFELiveMakeup.Effects;

import com.selverel.MFELiveCommon.JNIMFESkinColorData;
import com.selverel.MFELiveMakeup.Filters.GPUImageMergedMakeupSubtract;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProcedure;
import com.selverel.MFELiveMakeup.Utils.DisplayDimensionsParams;
import com.selverel.libs.livefacetracking.results.TrackingResult;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.util.Rotation;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * This effect contains multiple GPUImageMergedMakeupSubtract per side
 */
public class MultipleFiltersSymmetricalEffect extends BaseMakeupEffect {

    // left mask filters
    protected GPUImageMergedMakeupSubtract[] mLeftFilters = new GPUImageMergedMakeupSubtract[getNumMasks()];
    // right mask filters
    protected GPUImageMergedMakeupSubtract[] mRightFilters = new GPUImageMergedMakeupSubtract[getNumMasks()];

    /**
     * The arrays are sized by getNumMasks during field initialization, before any subclass
     * constructor body runs, so an override must return a value that does not read subclass
     * fields.
     */
    public MultipleFiltersSymmetricalEffect() {

        for (int i = 0; i < getNumMasks(); i++) {

            mLeftFilters[i] = new GPUImageMergedMakeupSubtract();
            mLeftFilters[i].setRotation(Rotation.ROTATION_90, false, false);
            mRightFilters[i] = new GPUImageMergedMakeupSubtract();
            mRightFilters[i].setRotation(Rotation.ROTATION_90, true, false);

            // Filters enter mFilters interleaved per mask, left then right, e.g. L0, R0, L1, R1
            // for two masks.
            mFilters.add(mLeftFilters[i]);
            mFilters.add(mRightFilters[i]);
        }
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

        // Null clears every mask on both sides; a non-null procedure reaches only the side its
        // mask names, leaving the other side's last procedure in place, so each side needs its own
        // call.
        if (procedure == null) {
            for (int i = 0; i < getNumMasks(); i++) {
                mLeftFilters[i].setProcedure(null);
                mRightFilters[i].setProcedure(null);
            }
        } else {
            for (int i = 0; i < getNumMasks(); i++) {
                if (procedure.mask.isLeft) {
                    mLeftFilters[i].setProcedure(procedure);
                } else {
                    mRightFilters[i].setProcedure(procedure);
                }
            }
        }
    }

    @Override
    public List<GPUImageFilter> getFilters(int effectIndex) {

        List<GPUImageFilter> filters = new ArrayList<>();

        // A fresh list is built each call; an index other than 0 or 1 throws only once the loop
        // runs, so with zero masks any index yields an empty list.
        for (int i = 0; i < getNumMasks(); i++) {

            switch (effectIndex) {
                case 0:
                    filters.add(mLeftFilters[i]);
                    break;

                case 1:
                    filters.add(mRightFilters[i]);
                    break;

                default:
                    throw new RuntimeException("Invalid index");
            }
        }
        return filters;
    }

    // method that subclasses can override to support more than 1 mask
    protected int getNumMasks() {
        return 1;
    }

}
