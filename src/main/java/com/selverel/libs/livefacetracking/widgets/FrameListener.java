/*
 * Callback that receives each TrackingResult together with whether its source is LIVE or STATIC.
 */
package com.selverel.libs.livefacetracking.widgets;

import com.selverel.libs.livefacetracking.results.TrackingResult;

public interface FrameListener {

    public enum SourceMode {
        LIVE,
        STATIC
    }

    void onFrame(TrackingResult event, SourceMode sourceMode);
}
