/*
 * Measures wall-clock intervals from a start mark taken with SystemClock.elapsedRealtime, which
 * keeps counting through deep sleep. The mark is set on construction, by reset() or by
 * resetWithOffset(). Every reading is taken against that mark, and the log helpers write the
 * reading to the debug log.
 */
package com.selverel.utils;

import android.os.SystemClock;
import android.util.Log;

public class ElapsedTimer {

    static final String TAG = ElapsedTimer.class.getSimpleName();
    private long startTime;

    public ElapsedTimer() {
        reset();
    }

    public void reset() {
        startTime = SystemClock.elapsedRealtime();
    }

    /**
     * The offset moves the start mark into the future, so readings come out lower. For example, an
     * offset of 1.5 gives 1500 ms, and elapsedMillis() right afterwards returns about -1500.
     */
    public void resetWithOffset(double offsetInSeconds) {
        long offsetInMillis = (long) Math.round(offsetInSeconds * 1000.0);
        startTime = SystemClock.elapsedRealtime() + offsetInMillis;
    }

    public long elapsedMillis() {
        return SystemClock.elapsedRealtime() - startTime;
    }

    public double elapsedSeconds() {
        return elapsedMillis() / 1000.0;
    }

    /**
     * Treats the interval since the mark as one frame's duration, so 0.02 s reads as 50 fps. Call
     * reset() once per frame to keep it meaningful.
     */
    public double fps() {
        return 1.0 / elapsedSeconds();
    }

    public void logFps(String tag, String message) {
        Log.d(tag, message + ": " + fps() + " fps");
    }

    public void logFps(String message) {
        logFps(TAG, message);
    }

    public void logSeconds(String tag, String message) {
        Log.d(tag, message + ": " + elapsedSeconds() + " s");
    }

    public void logSeconds(String message) {
        logSeconds(TAG, message);
    }

    public void logMillis(String tag, String message) {
        Log.d(tag, message + ": " + elapsedMillis() + " ms");
    }

    public void logMillis(String message) {
        logMillis("Timer", message);
    }
}
