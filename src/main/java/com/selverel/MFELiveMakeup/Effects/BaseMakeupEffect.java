package com.selverel.MFELiveMakeup.Effects;

import com.selverel.MFELiveCommon.JNIMFESkinColorData;
import com.selverel.MFELiveMakeup.Filters.GPUImageDrawMakeup;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProcedure;
import com.selverel.MFELiveMakeup.Utils.DisplayDimensionsParams;
import com.selverel.libs.livefacetracking.results.TrackingResult;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Base class for makeup effect logic.
 */
public abstract class BaseMakeupEffect
{
    /**
     * Every filter this effect renders with; subclasses append in their constructors, and update
     * and clear walk this list in insertion order.
     */
    protected List<GPUImageFilter> mFilters = new ArrayList<GPUImageFilter>();

    /**
     * Initialize makeup procedure
     */
    public abstract void setProcedure(MFEMakeupProcedure procedure);

    /**
     * Update filter's tracking data
     */
    public void updateFilters(float[] displayPoints,
                              TrackingResult trackingData,
                              JNIMFESkinColorData skinColorData,
                              boolean isMirrored,
                              boolean isSuspended,
                              DisplayDimensionsParams displayDimensions)
    {

        // Only GPUImageDrawMakeup filters receive tracking data; any other filter in the list is
        // skipped. trackingData, its landmarks and its frame must be non-null here.
        for (GPUImageFilter _filter : mFilters)
        {
            if (_filter instanceof GPUImageDrawMakeup){
                GPUImageDrawMakeup filter = (GPUImageDrawMakeup)_filter;
                filter.setDisplayParams(displayDimensions);
                filter.setSkinColorData(skinColorData);
                filter.updateWithTrackingData(
                        displayPoints,
                        trackingData.landmarks.points,
                        trackingData.ready,
                        trackingData.frame.width,
                        trackingData.frame.height);
            }
        }
    }

    /**
     * Return chain of filters to add to GPUImage pipeline
     * @param index effect type (for mirrored effects right/left)
     */
    public List<GPUImageFilter> getFilters(int index){
        // The index is ignored here, so single effects return the whole list, which is the shared
        // instance rather than a copy.
        return mFilters;
    }

    public void clearFilters() {
        // Only GPUImageDrawMakeup filters have vertices to clear; other filter types are left
        // untouched.
        for (GPUImageFilter _filter : mFilters){
            if (_filter instanceof GPUImageDrawMakeup){
                GPUImageDrawMakeup filter = (GPUImageDrawMakeup) _filter;
                filter.clearVertices();
            }
        }
    }

    /**
     * Return number of effects: 2 for effects that can be mirrored
     */
    public int getNumEffects() {
        // Callers ask for getFilters(i) for i from 0 up to this count, so a subclass that returns
        // 2 must accept index 1.
        return 1;
    }

    /**
     * Return true if filters in the effect are chained (only the first needs to be added to gpuimage)
     */
    public boolean isChainedEffect(){
        return false;
    }
}
