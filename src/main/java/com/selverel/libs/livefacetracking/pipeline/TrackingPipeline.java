/*
 * Each camera frame is copied and handed to a single-thread executor. The busy flag lets only one
 * live frame be queued or running at a time; still images have no such gate. Results are published
 * into volatile fields only if the job's captured generation still matches, so stopThread silences
 * jobs already queued. The listener is called on the worker thread for tracked results, and on the
 * calling thread for queueBitmap.
 */
package com.selverel.libs.livefacetracking.pipeline;

import android.graphics.Bitmap;

import com.selverel.libs.livefacetracking.FaceTracker;
import com.selverel.libs.livefacetracking.camera.CameraUtils;
import com.selverel.libs.livefacetracking.results.Frame;
import com.selverel.libs.livefacetracking.results.TrackingResult;
import com.selverel.libs.livefacetracking.utils.BitmapConverter;
import com.selverel.libs.livefacetracking.utils.RawImageConverter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the face tracker off the UI and GL threads, one job at a time on its own worker thread.
 * Live camera frames arriving while a frame is being tracked are dropped; still images are always
 * tracked. After each result the listener is told, and the newest results are read with getResult
 * (live) and getImageResult (still).
 */
public class TrackingPipeline {

    public interface PipelineListener {
        void onTrackingComplete();
    }

    private final PipelineListener listener;
    /**
     * Jobs read this once into a local, so a setTracker(null) during a job can't null it between
     * the check and the call.
     */
    private volatile FaceTracker tracker;

    private ExecutorService worker;
    /**
     * Counts stopThread calls; a job started before the latest one publishes nothing.
     */
    private volatile int generation = 0;

    /**
     * Claimed in processFrame and released in the job's finally block. A tracking exception
     * therefore still frees it for the next frame.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Starts true so the first tracked frame resets the tracker. It is consumed only when a
     * tracker is present.
     */
    private final AtomicBoolean resetRequested = new AtomicBoolean(true);
    /**
     * Written by caller threads and read on the worker, hence volatile.
     */
    private volatile boolean enabled = false;
    private volatile boolean suspended = false;

    private volatile TrackingResult result = null;
    private volatile TrackingResult imageResult = null;

    public TrackingPipeline(PipelineListener listener) {
        this.listener = listener;
    }

    /**
     * A null tracker detaches the current one; live frames are then only oriented, with no face.
     */
    public void setTracker(FaceTracker tracker) {
        this.tracker = tracker;
        resetRequested.set(true);
    }

    /**
     * Live frames are tracked from now on, starting with a tracker reset.
     */
    public void enable() {
        resetRequested.set(true);
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    /**
     * Stops taking live frames and forgets the last results, so a new session shows none of the
     * old one.
     */
    public void pause() {
        enabled = false;
        result = null;
        imageResult = null;
    }

    /**
     * Keeps the last results but tracks no new frame until resume.
     */
    public void suspend() {
        suspended = true;
    }

    public void resume() {
        suspended = false;
    }

    /**
     * The next live frame is tracked from scratch.
     */
    public void reset() {
        resetRequested.set(true);
    }

    public TrackingResult getResult() {
        return result;
    }

    public TrackingResult getImageResult() {
        return imageResult;
    }

    /**
     * Tracks a camera preview frame (NV21). The data is copied, so the caller may hand its buffer
     * back to the camera at once.
     */
    public void processFrame(int width, int height, byte[] data, final CameraUtils.Rotation rotation) {
        // The compareAndSet comes last, so busy is claimed only when a job will surely be
        // submitted. Claiming it earlier and then returning would leave it stuck true and drop
        // every later frame.
        if (!enabled || suspended || data == null || !busy.compareAndSet(false, true)) {
            return;
        }

        final Frame frame = new Frame(width, height, data.clone(), Frame.FrameFormat.FRAME_ANDROID_CAMERA, rotation);
        // Captured on the calling thread, so a stopThread between submit and run is detected.
        final int jobGeneration = generation;
        submit(new Runnable() {
            @Override
            public void run() {
                try {
                    TrackingResult tracked = trackFrame(frame);
                    // the tracker reuses its frame buffer for the next frame
                    tracked = tracked.deepCopy();
                    // odd rotation codes are the mirrored (_FLIP) ones
                    tracked.flipHorizontal = rotation.getRotation() % 2 == 1;
                    // Enabled is checked again because pause or disable may arrive mid-track.
                    // Without that check, a result could reappear after pause cleared it.
                    if (enabled && jobGeneration == generation) {
                        result = tracked;
                        notifyListener();
                    }
                } finally {
                    busy.set(false);
                }
            }
        });
    }

    /**
     * With a tracker, the pending reset flag is passed and cleared in one atomic step. Without
     * one, the frame is only oriented, marked BGR and wrapped with no face data.
     */
    private TrackingResult trackFrame(Frame frame) {
        final FaceTracker t = tracker;
        if (t != null) {
            return t.trackFrame(frame, resetRequested.getAndSet(false));
        }

        Frame oriented = RawImageConverter.orientCameraFrame(frame);
        oriented.format = Frame.FrameFormat.FRAME_BGR;
        return new TrackingResult(oriented, false, 0.0, null, (int[]) null, null);
    }

    /**
     * Shows the image at once, before tracking has found its face: a result with the image and no
     * points.
     */
    public void queueBitmap(Bitmap bitmap) {
        // Runs on the calling thread with no generation check, so it publishes even after
        // stopThread.
        Frame frame = new Frame(bitmap.getWidth(), bitmap.getHeight(), BitmapConverter.bitmapToBgr(bitmap),
                Frame.FrameFormat.FRAME_BGR);
        imageResult = new TrackingResult(frame, false, 0.0, null, (int[]) null, null);
        notifyListener();
    }

    public void trackImage(final Bitmap bitmap) {
        // There is no busy gate here, so every still image is queued. If no tracker is set when
        // the job runs, nothing is published and the queueBitmap result stays.
        final int jobGeneration = generation;
        submit(new Runnable() {
            @Override
            public void run() {
                final FaceTracker t = tracker;
                if (t != null) {
                    TrackingResult tracked = t.trackImage(bitmap, true);
                    // Unlike live frames, there is no enabled check: still results publish while
                    // live tracking is paused.
                    if (jobGeneration == generation) {
                        imageResult = tracked;
                        notifyListener();
                    }
                }
            }
        });
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onTrackingComplete();
        }
    }

    /**
     * It is synchronized with stopThread, so a job never reaches an executor that is shutting
     * down. Such an executor would reject it, and since stopThread nulls worker, the next submit
     * builds a fresh one.
     */
    private synchronized void submit(Runnable job) {
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor();
        }
        worker.execute(job);
    }

    /**
     * Lets the worker thread end after its jobs, whose results are then dropped; a later job
     * starts a new thread.
     */
    public synchronized void stopThread() {
        // This is bumped before the shutdown. Queued jobs still run, but their captured generation
        // no longer matches, so they publish nothing.
        generation++;
        if (worker != null) {
            worker.shutdown();
            worker = null;
        }
    }

    /**
     * stopThread comes first, so jobs still queued can't republish the results cleared below.
     */
    public void release() {
        stopThread();
        tracker = null;
        result = null;
        imageResult = null;
    }
}
