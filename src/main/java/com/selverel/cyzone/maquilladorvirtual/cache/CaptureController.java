/*
 * Turns bottom-bar gestures into capture actions and face-tracking frames into saved JPEG images,
 * and reports each outcome to a weakly held listener. A tap marks a static capture and asks the
 * listener to capture. The frame that comes back through onFrameResult is converted to a bitmap
 * and written on a dedicated handler thread, and success or error is posted back on the UI thread.
 * A long press starts a video into one fixed temp file, and a release or a 20-second timer stops
 * it. publishVideo later hands out that file's Uri, but only after a stop that ended a recording;
 * the recording, videoReady and recordingId fields link these steps.
 */
package com.selverel.cyzone.maquilladorvirtual.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;

import com.selverel.cyzone.maquilladorvirtual.bars.BottomBarController;
import com.selverel.cyzone.maquilladorvirtual.utils.capture.CaptureHelper;
import com.selverel.libs.bitmap.BitmapUtils;
import com.selverel.libs.bitmap.ThreadUtils;
import com.selverel.libs.livefacetracking.results.Frame;
import com.selverel.libs.livefacetracking.utils.BitmapConverter;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class CaptureController implements BottomBarController.GestureListener, FaceTrackingManager.FrameListener {
    public final static String IMAGE_EXTENSION = "jpg";
    private static final String IMAGE_FILE_NAME = "maquilladorvirtuallocal.jpg";
    private static final String TAG = CaptureController.class.getSimpleName();
    /**
     * Held weakly so the controller does not keep the Context reachable; getImageFile returns null
     * once it is collected.
     */
    private final WeakReference<Context> contextRef;
    /**
     * One file under the app's external Movies directory, handed to the listener for every
     * recording.
     */
    private final File tempVideo;
    /**
     * Only onLongPress2 checks this flag; taps and releases go ahead regardless.
     */
    private boolean enabled = true;
    private CaptureHelper helper = null;
    /**
     * Set by notifyVideoStopped when a recording was in progress, and cleared by publishVideo so a
     * Uri is published at most once per stop.
     */
    private boolean videoReady = false;
    private boolean recording = false;
    /**
     * Bumped on each long press so a timer can tell it is stale: press (id 1), release, press
     * again (id 2); when the first timer fires, recording is true but 1 != 2, so nothing stops.
     */
    private int recordingId = 0;
    private CaptureMode mode = CaptureMode.NONE;
    /**
     * Created on the first queueSave, so all image writes run in order on one looper.
     */
    private SaveThread saveThread = null;
    private final WeakReference<CaptureListener> listenerRef;

    public CaptureController(Context context, CaptureListener listener) {
        contextRef = new WeakReference<>(context);
        listenerRef = new WeakReference<>(listener);
        // createNewFile only creates the file if it is absent; a failure is printed and
        // construction still completes.
        tempVideo = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "temp.mp4");
        try {
            tempVideo.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    @Override
    public void onTap(BottomBarController controller) {
        mode = CaptureMode.STATIC;
        CaptureListener listener = listenerRef.get();
        if (listener != null) {
            listener.onStaticCaptured();
        }
    }

    @Override
    public void onLongPress2(BottomBarController controller) {
        if (!enabled) {
            return;
        }

        mode = CaptureMode.VIDEO;
        CaptureListener listener = listenerRef.get();
        // With no listener, no recording state is set and no timer is posted.
        if (listener != null) {
            recording = true;
            final int id = ++recordingId;
            listener.onVideoSaved(tempVideo);
            //Stop recording on video longer than 20 seconds.
            ThreadUtils.postDelayedSeconds(new Runnable() {
                @Override
                public void run() {
                    if (recording && id == recordingId) {
                        notifyVideoStopped();
                    }
                }
            }, 20.0);
        }
    }

    @Override
    public void onRelease(BottomBarController controller) {
        notifyVideoStopped();
    }

    private void notifyVideoStopped() {
        CaptureListener listener = listenerRef.get();
        if (listener != null) {
            // A stop with no recording in progress, such as a second stop after the timer fired,
            // leaves videoReady false; with no listener, no state changes at all.
            videoReady = recording;
            recording = false;
            listener.onVideoStopped();
        }
    }

    public void publishVideo() {
        if (videoReady) {
            videoReady = false;
            ThreadUtils.runOnUiThreadSafely(new Runnable() {
                @Override
                public void run() {
                    CaptureListener listener = listenerRef.get();
                    if (listener != null && tempVideo != null) {
                        listener.onVideoUri(Uri.fromFile(tempVideo));
                    }
                }
            });
        }
    }

    @Override
    public void onFrameResult(Frame frame) {
        // A frame that cannot be converted is reported the same way as a tracking reset, through
        // onCaptureError.
        Bitmap bitmap = BitmapConverter.frameToBitmap(frame);
        if (bitmap != null) {
            queueSave(bitmap);
        } else {
            onTrackingReset();
        }
        mode = CaptureMode.NONE;
    }

    @Override
    public void onTrackingReset() {
        // Frames arrive on a pool thread; the listener hides views, so it is told on the UI thread.
        ThreadUtils.runOnUiThreadSafely(new Runnable() {
            @Override
            public void run() {
                CaptureListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onCaptureError();
                }
            }
        });
        mode = CaptureMode.NONE;
    }

    public File getImageFile() {
        Context context = contextRef.get();
        // Every save uses the same file name in the app's external files directory.
        return context != null ? new File(context.getExternalFilesDir(null), IMAGE_FILE_NAME) : null;
    }

    /**
     * Runs on the save thread; the listener is then notified on the UI thread rather than from that
     * thread.
     */
    private void saveBitmap(Bitmap bitmap) {
        Uri uri = null;
        File imageFile = getImageFile();

        // A collected Context or a failed write both end in onCaptureError instead of
        // onImageSaved.
        if (imageFile != null && BitmapUtils.saveBitmap(bitmap, imageFile)) {
            uri = Uri.fromFile(imageFile);
        }

        if (uri != null) {
            final Uri savedUri = uri;
            ThreadUtils.runOnUiThreadSafely(new Runnable() {
                @Override
                public void run() {
                    CaptureListener listener = listenerRef.get();
                    if (listener != null) {
                        listener.onImageSaved(bitmap, savedUri);
                    }
                }
            });
        } else {
            ThreadUtils.runOnUiThreadSafely(new Runnable() {
                @Override
                public void run() {
                    CaptureListener listener = listenerRef.get();
                    if (listener != null) {
                        listener.onCaptureError();
                    }
                }
            });
        }
    }

    private void queueSave(Bitmap bitmap) {
        // Lazy creation means the thread is only started once a frame actually needs saving.
        if (this.saveThread == null) {
            this.saveThread = new SaveThread();
        }

        synchronized (saveThread) {
            this.saveThread.enqueue(bitmap);
        }
    }

    private enum CaptureMode {
        NONE,
        STATIC,
        VIDEO
    }

    /**
     * onVideoSaved fires when a recording starts, with the temp file; onVideoUri fires only from
     * publishVideo.
     */
    public interface CaptureListener {
        void onImageSaved(Bitmap bitmap, Uri uri);

        void onVideoSaved(File video);
        void onVideoUri(Uri uri);
        void onStaticCaptured();
        void onVideoStopped();
        void onCaptureError();
    }

    private class SaveThread extends HandlerThread {
        Handler handler = null;
        SaveThread() {
            super("SaveImageHandlerThread");
            // Started before getLooper, which waits until the thread's looper is prepared, so the
            // Handler is bound to this thread.
            this.start();
            handler = new Handler(this.getLooper());
        }

        void enqueue(final Bitmap bitmap) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    saveBitmap(bitmap);
                }
            });
        }
    }
}
