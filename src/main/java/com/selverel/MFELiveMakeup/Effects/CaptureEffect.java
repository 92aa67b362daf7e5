/*
 * Records the rendered stream to a file through one video capture filter, which is the effect's
 * only pipeline stage; makeup procedures are ignored.
 */
package com.selverel.MFELiveMakeup.Effects;

import com.selverel.MFELiveMakeup.Filters.VideoCaptureGPUImageFilter;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProcedure;

import java.io.File;

/**
 * Effect that captures the video stream to a file
 */
public class CaptureEffect extends BaseMakeupEffect {
    VideoCaptureGPUImageFilter mFilter = new VideoCaptureGPUImageFilter();

    public CaptureEffect(){
        mFilters.add(mFilter);
    }

    public void startCapture(File outputFile){
        // The output file is set before recording is switched on, so recording always starts with
        // its destination in place.
        mFilter.setOutputFile(outputFile);
        mFilter.setRecordingEnabled(true);
    }

    public void stopCapture(){
        mFilter.setRecordingEnabled(false);
    }

    public void setCallback(VideoCaptureGPUImageFilter.VideoCaptureFilterCallback callback) {mFilter.setCallback(callback);}

    @Override
    public void setProcedure(MFEMakeupProcedure procedure) {
        // ignore
    }
}
