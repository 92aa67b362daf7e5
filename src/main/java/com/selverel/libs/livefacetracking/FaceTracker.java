package com.selverel.libs.livefacetracking;

import android.graphics.Bitmap;

import com.selverel.libs.livefacetracking.results.Frame;
import com.selverel.libs.livefacetracking.results.TrackingResult;

/**
 * Face tracking interface.
 */
public interface FaceTracker {

    /**
     * Process single frame and calculate face tracking data.
     *
     * @param frame data of current frame to process
     * @return Tracking results.
     */
    TrackingResult trackFrame(Frame frame, boolean track);

    /**
     * Process single image and find faces on it.
     *
     * @param bitmap image to process
     * @return Tracking results.
     */
    TrackingResult trackImage(Bitmap bitmap, boolean search);
}
