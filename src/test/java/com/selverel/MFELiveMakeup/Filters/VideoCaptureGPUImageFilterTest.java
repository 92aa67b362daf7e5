/*
 * Drives VideoCaptureGPUImageFilter through init, sizing, recording and two draws. Checks that the
 * done callback fires exactly once, when recording is switched off, and never during the draws.
 */
package com.selverel.MFELiveMakeup.Filters;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.FloatBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoCaptureGPUImageFilterTest
{
    /**
     * A counter rather than a flag, so a second report would show up as 2.
     */
    private int done;

    @Test
    public void stoppingARecordingReportsTheCaptureDone()
    {
        VideoCaptureGPUImageFilter capture = new VideoCaptureGPUImageFilter();
        capture.setCallback(new VideoCaptureGPUImageFilter.VideoCaptureFilterCallback() {
            @Override
            public void onCaptureDone()
            {
                done++;
            }
        });
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "capture.mp4");
        capture.setOutputFile(file);
        // Initialised before it is sized, matching the order a filter chain uses.
        capture.ifNeedInit();
        capture.onOutputSizeChanged(64, 48);
        capture.setRecordingEnabled(true);
        // An all-zero quad serves as both vertex and texture coordinates. The frame content plays
        // no part here, and 1 is the input texture name.
        FloatBuffer quad = FloatBuffer.wrap(new float[8]);
        capture.onDraw(1, quad, quad, false);
        capture.onDraw(1, quad, quad, false);
        // Draws while recording must not report completion.
        assertEquals(0, done);
        capture.setRecordingEnabled(false);
        assertEquals(1, done);
    }
}
