/*
 * Puts the FaceTracker interface over a native tracker from the mfefacetracker library.
 * Construction stores a directory and an error callback, then starts a thread that resolves the
 * resource path, calls jniInitializeTracker and keeps the returned handle in mNativeState.
 * trackFrame and trackImage block on initializationLock until that thread sets fullyInitialized.
 * They then orient or convert the image to BGR and hand it to trackData. trackData calls the
 * native tracker under mNativeStateLock and wraps the points, tracker info and Euler angles in a
 * TrackingResult, converted to the visage layout if requested. close() frees the handle, or leaves
 * that to the init thread if initialization is still running.
 */
package com.selverel.libs.livefacetracking.facetracker.mfe;

import android.content.Context;
import android.graphics.Bitmap;

import com.selverel.libs.livefacetracking.FaceTracker;
import com.selverel.libs.livefacetracking.results.FacePoints;
import com.selverel.libs.livefacetracking.results.Frame;
import com.selverel.libs.livefacetracking.results.TrackingResult;
import com.selverel.libs.livefacetracking.facetracker.mfe.utils.MFEFacePointsHelper;
import com.selverel.libs.livefacetracking.utils.AssetPathUtils;
import com.selverel.libs.livefacetracking.utils.BitmapConverter;
import com.selverel.libs.livefacetracking.utils.RawImageConverter;
import com.selverel.utils.ElapsedTimer;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class MFEFaceTracker implements FaceTracker {

    // // Constants // //
    private static final String TrackerAssetDir = "MFEFaceTrackerBundle";
    private static final String TrackerSaveDir = "MFEFaceTrackerBundle";
    private static final String  TAG = MFEFaceTracker.class.getSimpleName();
    private final String trackerPassedDir;

    // // Native Data // //
    long mNativeState;
    final Object mNativeStateLock = new Object();
    private boolean useVisagePoints;
    /**
     * Held weakly, so the caller must keep its own strong reference or initialization errors may
     * go unreported; close() sets it to null.
     */
    private WeakReference<ErrorCallback> mExceptionCallbackRef = new WeakReference<>(null);

    public interface ErrorCallback {
        void onError(MfeTrackerException exception);
    }

    /**
     * Also weak: if the context is collected before the init thread reads it, no native tracker is
     * created, though waiters are still released.
     */
    private WeakReference<Context> mContextRef = new WeakReference<>(null);

    /**
     * Set true only after a non-zero handle is obtained and back to false by destroyNative;
     * decides which branch trackFrame and trackImage take.
     */
    private AtomicBoolean faceTrackerInitialized = new AtomicBoolean(false);
    /**
     * Lets the init thread destroy a tracker whose close() arrived while initialization was still
     * running.
     */
    private AtomicBoolean closeCalled = new AtomicBoolean(false);
    private Object initializationLock = new Object();
    /**
     * Guarded by initializationLock; once true, track calls stop waiting, whether initialization
     * succeeded or not.
     */
    private boolean fullyInitialized = false;

    /**
     * Reused by every trackFrame call as the oriented output frame, with tmpBGRFrame as its
     * scratch buffer.
     */
    Frame bgrFrame = new Frame();
    byte[] tmpBGRFrame = null;

    /**
     * Stores the directory and callback before init so the background thread sees them;
     * construction returns without waiting for the native tracker.
     */
    public MFEFaceTracker(Context context, boolean useVisagePoints,
                                String trackerPassedDir,
                                ErrorCallback
                                        errorCallback) {

        this.trackerPassedDir = trackerPassedDir;
        mExceptionCallbackRef = new WeakReference<>(errorCallback);

        init(context, useVisagePoints);

    }

    /**
     * A non-empty passed directory wins; otherwise the bundle path is looked up under the same
     * folder name for both asset and save directory.
     */
    private String getTrackerResourcesPath(Context context) {
        // explicitly defined directory will override any result from AssetPathUtils.getBundlePath
        if (this.trackerPassedDir != null && !this.trackerPassedDir.isEmpty()) {
            return trackerPassedDir;
        }
        else {
            return AssetPathUtils.getBundlePath(context, TrackerAssetDir, TrackerSaveDir);
        }
    }

    public MFEFaceTracker(Context context, boolean useVisagePoints){
        this(context, useVisagePoints, (String) null, (ErrorCallback) null);
    }

    public MFEFaceTracker(Context context, boolean useVisagePoints, String useDirectory){
        this(context, useVisagePoints, useDirectory, (ErrorCallback) null);
    }

    public MFEFaceTracker(Context context, boolean useVisagePoints, ErrorCallback errorCallback){
        this(context, useVisagePoints, (String) null, errorCallback);
    }

    static {
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("mfefacetracker");
        registerNatives();
    }
    private static native void registerNatives();

    /**
     * The thread runs at maximum priority; track calls block on initializationLock until it
     * finishes.
     */
    private void init(Context context, boolean useVisagePoints) {
        this.useVisagePoints = useVisagePoints;

        mContextRef = new WeakReference<>(context);

        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() { runTrackerInit(); }
        });
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    private void runTrackerInit() {
        synchronized (initializationLock) {

            // close() may already have cleared the references
            WeakReference<Context> contextRef = mContextRef;
            Context context = contextRef != null ? contextRef.get() : null;
            if(context != null) {
                final String trackerPath = getTrackerResourcesPath(context);

                // Only when a callback is still reachable does this report the failure and end
                // early; without one, the code goes on to the native call with the path as it is.
                if(trackerPath == null || trackerPath.isEmpty()) {
                    WeakReference<ErrorCallback> callbackRef = mExceptionCallbackRef;
                    ErrorCallback callback = callbackRef != null ? callbackRef.get() : null;
                    if(callback != null) {
                        callback.onError(new MfeTrackerException(MfeTrackerException.MfeErrorCode.INITIALIZATION_ERROR_RESOURCE_COPY_FAILED));
                        fullyInitialized = true;
                        initializationLock.notifyAll();
                        return;
                    }
                }

                mNativeState = jniInitializeTracker(trackerPath);

                Boolean trackerInitSucess = (mNativeState != 0);
                // With a reachable callback the method returns after waking waiters; without one
                // it falls through and still sets fullyInitialized below.
                if (!trackerInitSucess) {
                    WeakReference<ErrorCallback> callbackRef = mExceptionCallbackRef;
                    ErrorCallback callback = callbackRef != null ? callbackRef.get() : null;
                    if (callback != null) {
                        callback.onError(new MfeTrackerException(MfeTrackerException.MfeErrorCode.INITIALIZATION_ERROR));
                        fullyInitialized = true;
                        initializationLock.notifyAll();
                        return;
                    }
                } else {
                    faceTrackerInitialized.getAndSet(trackerInitSucess);
                }

                // close() skips destruction while faceTrackerInitialized is false, so a close()
                // during initialization is carried out here; destroyNative ignores a zero handle,
                // so a second call does nothing.
                if (closeCalled.get()) {
                    destroyNative();
                }
            }

            fullyInitialized = true;
            initializationLock.notifyAll();
        }
    }

    @Override
    public TrackingResult trackFrame(Frame frame, boolean resetTracking) {

        // Waits for the notifyAll from the init thread; an interrupt only prints the stack trace
        // and the call carries on.
        synchronized (initializationLock) {
            try {
                if(!fullyInitialized) initializationLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        TrackingResult result = null;

        // With no tracker but a valid frame, the frame is still oriented and returned with
        // zero-filled points, angles and info, fps 0 and no face.
        if (!faceTrackerInitialized.get() && frame != null && frame.isValid()) {

            // Reallocated only when the pixel count changes, e.g. 640x480 at three bytes per pixel
            // needs 921600 bytes.
            if (tmpBGRFrame == null || tmpBGRFrame.length != frame.width * frame.height * 3) {
                tmpBGRFrame = new byte[frame.width * frame.height * 3];
            }

            RawImageConverter.orientCameraFrameInto(frame, bgrFrame, tmpBGRFrame);

            float[] facePointsArray = new float[MFEFacePointsHelper.facePointsArraySize()];
            float[] eulerAngles = new float[3];
            int[] trackerInfo = new int[4];

            FacePoints facePoints = new FacePoints(facePointsArray);
            result = new TrackingResult(bgrFrame.width, bgrFrame.height, bgrFrame.data,
                    Frame.FrameFormat.FRAME_BGR, 0.0, false, facePoints, trackerInfo, eulerAngles);


        } else {
            // Reached when the tracker is up or the frame is null or invalid; both invalid cases
            // give an empty TrackingResult.
            if (!faceTrackerInitialized.get() || frame == null || !frame.isValid()) {

                result = new TrackingResult();
            } else {


                if (tmpBGRFrame == null || tmpBGRFrame.length != frame.width * frame.height * 3) {
                    tmpBGRFrame = new byte[frame.width * frame.height * 3];
                }

                RawImageConverter.orientCameraFrameInto(frame, bgrFrame, tmpBGRFrame);
                result = trackData(bgrFrame.width, bgrFrame.height, bgrFrame.data, resetTracking);
            }
        }

        return result;

    }


    @Override
    public TrackingResult trackImage(Bitmap bitmap, boolean resetTracking) {
        synchronized (initializationLock) {
            try {
                if(!fullyInitialized) initializationLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        TrackingResult result = null;
        // The resetTracking argument is not used here; bitmaps are converted to BGR and always
        // tracked with reset set to true.
        if (faceTrackerInitialized.get() && bitmap != null &&
                bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            result = trackData(bitmap.getWidth(), bitmap.getHeight(),
                    BitmapConverter.bitmapToBgr(bitmap), true);
        } else {
            result = new TrackingResult();
        }


        return result;

    }

    /**
     * If the handle is zero, e.g. after close(), no native call is made and an empty
     * TrackingResult is returned.
     */
    private TrackingResult trackData(int width, int height, byte[] data, boolean resetTracking) {
        // elapsed timer
        ElapsedTimer elapsedTimer = new ElapsedTimer();

        // New arrays on each call, sized by the native point count, three Euler angles and four
        // tracker info values, so results from different frames never share them.
        final float[] facePoints = new float[MFEFacePointsHelper.facePointsArraySize()];
        final float[] eulerAngles = new float[3];
        final int[] trackerInfo = new int[4];
        boolean faceDetected = false;
        boolean ranDetector = false;

        // Holding this lock keeps destroyNative from freeing the handle while jniTrackFaceInFrame
        // uses it.
        synchronized (mNativeStateLock) {

            if (mNativeState != 0) {

                ranDetector = true;
                ElapsedTimer elapsedTimer1 = new ElapsedTimer();
                faceDetected = jniTrackFaceInFrame(width, height, data,
                        resetTracking, facePoints, trackerInfo, eulerAngles);

                elapsedTimer1.logSeconds(TAG, "MFE face tracking reset=" + resetTracking + " time");
            }
        }

        TrackingResult result = null;

        if (ranDetector) {
            FacePoints facePointsAdapter = null;
            // In visage mode the points are converted, with tracker info and angles, into a new
            // array; otherwise the raw native points are wrapped.
            if (useVisagePoints) {
                float[] visagePoints = MFEFacePointsHelper.convertToVisage(facePoints, trackerInfo, eulerAngles);
                facePointsAdapter = new FacePoints(visagePoints);
            } else {
                facePointsAdapter = new FacePoints(facePoints);
            }
            result = new TrackingResult(width, height, data, Frame.FrameFormat.FRAME_BGR,
                    elapsedTimer.fps(), faceDetected, facePointsAdapter, trackerInfo, eulerAngles);
        } else {
            result = new TrackingResult();
        }


        return result;
    }

    /**
     * Clears the flag first so new track calls stop using the tracker, then frees the handle under
     * the same lock trackData holds.
     */
    private void destroyNative() {
        faceTrackerInitialized.getAndSet(false);
        synchronized (mNativeStateLock) {
            if (mNativeState != 0) {
                jniDestroy();
                mNativeState = 0;
            }
        }
    }

    /**
     * Nulling the references makes an init thread that has not yet read them skip its work; if it
     * is already past that point, closeCalled makes it destroy the handle itself.
     */
    public void close() {
        if(faceTrackerInitialized.get()) {
            destroyNative();
        }
        closeCalled.getAndSet(true);
        mContextRef = null;
        mExceptionCallbackRef = null;
    }

    public long getNativeState() {
        return mNativeState;
    }

    private native long jniInitializeTracker(String trackerPath);

    private native boolean jniTrackFaceInFrame(int width, int height,
                                               byte[] imageData,
                                               boolean reset,
                                               float[] facePoints,
                                               int[] trackerInfo,
            float[] eulerAngles);

    private native void jniDestroy();
}
