package com.selverel.libs.livefacetracking.widgets;

/**
 * The name the tracking view and its clients give FrameListener; one SourceMode enum serves both.
 */
public interface PointsListener extends FrameListener {
}
