/*
 * Reads the default framebuffer into a top-down RGBA byte array on each draw while recording is
 * on, and queues that array on a VideoRecorder. The recorder is created at the first such draw,
 * sized from the display dimensions. setRecordingEnabled and the recording part of onDraw both
 * synchronize on the filter, so stopping from another thread cannot close the recorder while a
 * frame is being queued. onDraw skips the frame while the output file is null.
 */
package com.selverel.MFELiveMakeup.Filters;

import android.opengl.GLES20;
import android.util.Log;

import com.selverel.cyzone.maquilladorvirtual.utils.c.VideoRecorder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Records what is on the screen into a video file while recording is enabled. It draws nothing:
 * added last to the filter group, it reads back each frame once the others have drawn it.
 */
public class VideoCaptureGPUImageFilter extends GPUImageFilter {

    static final String TAG = VideoCaptureGPUImageFilter.class.getSimpleName();

    public interface VideoCaptureFilterCallback {
        void onCaptureDone();
    }

    private File mOutputFile;
    /**
     * Read and written only under the filter's lock.
     */
    private boolean mRecordingEnabled;
    /**
     * Created lazily in onDraw and stopped and dropped when recording is turned off.
     */
    private VideoRecorder mRecorder;
    private VideoCaptureFilterCallback mCallback;

    public void setOutputFile(File outputFile) {
        mOutputFile = outputFile;
    }

    public void setCallback(VideoCaptureFilterCallback callback) {
        mCallback = callback;
    }

    /**
     * Turning recording off finishes the file and tells the callback.
     */
    public synchronized void setRecordingEnabled(boolean enabled) {
        // Enabling only sets the flag. The recorder is created at the next draw.
        mRecordingEnabled = enabled;
        if (!enabled) {
            if (mRecorder != null) {
                mRecorder.stopRecording();
                mRecorder = null;
            }
            if (mCallback != null) {
                mCallback.onCaptureDone();
            }
        }
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, boolean toScreen) {
        runPendingOnDrawTasks();
        // Encoders take even sizes.
        int width = mDisplayWidth & ~1;
        int height = mDisplayHeight & ~1;
        synchronized (this) {
            if (!mRecordingEnabled || mOutputFile == null || width == 0 || height == 0) {
                return;
            }
            if (mRecorder == null) {
                try {
                    // Uses the sizes of the first recorded frame.
                    mRecorder = new VideoRecorder(mOutputFile, width, height);
                } catch (IOException | RuntimeException e) {
                    // No encoder on this device: nothing is recorded.
                    Log.w(TAG, "Cannot record video", e);
                    // Recording is switched off here without calling the callback.
                    mRecordingEnabled = false;
                    return;
                }
            }
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            // Four bytes per pixel for GL_RGBA with GL_UNSIGNED_BYTE.
            ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            // GL rows run bottom to top.
            byte[] frame = new byte[width * height * 4];
            for (int row = 0; row < height; row++) {
                // Row 0 of the frame comes from GL row height - 1, so the image is stored top to
                // bottom.
                pixels.position((height - 1 - row) * width * 4);
                pixels.get(frame, row * width * 4, width * 4);
            }
            mRecorder.queueFrame(width, height, frame, VideoRecorder.InputFormat.RGBA);
        }
    }
}
