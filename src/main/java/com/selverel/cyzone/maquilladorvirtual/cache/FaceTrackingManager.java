/*
 * Connects a live face-tracking view and an adjust view to the app's error, points and frame
 * listeners. The constructor creates the MFE tracker, registers this object with the view for GL
 * state, points, captured frames and camera errors, and hides the adjust view. Tracking results
 * pass through onFrame. In static mode it copies the frame into a bitmap and shows the adjust
 * view; once static mode ends, it swaps in the user's adjusted landmarks and then hands results to
 * the ManagerListener. staticMode, staticFrame and adjustState are shared by the session methods,
 * onFrame and onHidden. release drops the view and closes the tracker, so it comes last.
 */
package com.selverel.cyzone.maquilladorvirtual.cache;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.selverel.MFELiveMakeup.Utils.VPointsHelper;
import com.selverel.cyzone.maquilladorvirtual.utils.overlay.OverlayHelper;
import com.selverel.libs.bitmap.BitmapUtils;
import com.selverel.libs.bitmap.ThreadUtils;
import com.selverel.libs.livefacetracking.camera.CameraController;
import com.selverel.libs.livefacetracking.results.FacePoints;
import com.selverel.libs.livefacetracking.results.Frame;
import com.selverel.libs.livefacetracking.results.TrackingResult;
import com.selverel.libs.livefacetracking.facetracker.mfe.MFEFaceTracker;
import com.selverel.libs.livefacetracking.facetracker.mfe.MfeTrackerException;
import com.selverel.libs.livefacetracking.utils.BitmapConverter;
import com.selverel.libs.livefacetracking.utils.RawImageConverter;
import com.selverel.libs.livefacetracking.widgets.BeforeSurfaceView;
import com.selverel.libs.livefacetracking.widgets.FaceTrackingView;
import com.selverel.libs.livefacetracking.widgets.PointsListener;
import com.selverel.makeup.base.util.LayoutSizes;
import com.selverel.makeup.base.widgets.adjustview.AdjustFacePoints;
import com.selverel.makeup.base.widgets.adjustview.AdjustView;

import java.lang.ref.WeakReference;

public class FaceTrackingManager implements CameraController.ErrorListener, MFEFaceTracker.ErrorCallback, FaceTrackingView.FrameListener, FaceTrackingView.GlStateListener, PointsListener, AdjustView.Delegate {
    private static final String LOG_TAG = "FaceTrackingManager";

    // References to views and listeners
    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    /**
     * Views and listeners are all held weakly, so each method reads them again and does nothing
     * once they have been collected.
     */
    private WeakReference<FaceTrackingView> trackingViewRef = new WeakReference<>(null);
    private WeakReference<AdjustView> adjustViewRef = new WeakReference<>(null);
    private final WeakReference<ErrorListener> errorListenerRef;
    private final WeakReference<ManagerListener> managerListenerRef;
    private final WeakReference<FrameListener> frameListenerRef;

    // Options
    boolean livePreviewEnabled = true;

    OverlayHelper overlayHelper = null;
    int defaultLevel = 100;

    // Track the current makeup tracking state
    private boolean staticMode = false;

    // Static image mode state
    private Bitmap staticBitmap = null;
    /**
     * Landmarks of the first valid static frame after a reset; given to the adjust view as the
     * reference points.
     */
    private FacePoints staticFrame = null;
    /**
     * Editable copy of those landmarks used by the adjust view; after static mode ends, its points
     * replace the tracked landmarks in static results.
     */
    private AdjustFacePoints adjustState = null;

    /**
     * Shared with the view; release detaches it from the view before closing it and setting it to
     * null.
     */
    private MFEFaceTracker faceTracker;

    public FaceTrackingManager(Activity activity,
                               FaceTrackingView faceTrackingView,
                               AdjustView adjustView,
                               ErrorListener errorListener,
                               ManagerListener managerListener,
                               FrameListener frameListener) {
        this.activityRef = new WeakReference<>(activity);
        this.trackingViewRef = new WeakReference<>(faceTrackingView);
        this.adjustViewRef = new WeakReference<>(adjustView);
        this.errorListenerRef = new WeakReference<>(errorListener);
        this.managerListenerRef = new WeakReference<>(managerListener);
        this.frameListenerRef = new WeakReference<>(frameListener);

        // Initialize and configure the face tracking resources.
        faceTracker = new MFEFaceTracker(activity, true, this);
        faceTrackingView.setFaceTracker(faceTracker);
        faceTrackingView.setGLStateListener(this);
        faceTrackingView.setPointsListener(this);
        faceTrackingView.setCaptureFrameListener(this);
        faceTrackingView.setCameraFailedToOpenListener(this);
        faceTrackingView.setSessionOnResumeCondition(
                FaceTrackingView.ResumeCondition.START_LIVE_AND_STATIC_ON_RESUME);
        faceTrackingView.setStaticFallbackState(FaceTrackingView.StaticFallbackState.LIVE);
        faceTrackingView.setShowStaticBeforeTracking(FaceTrackingView.StaticDisplayMode.SHOW_IMAGE);

        // Stays hidden until onFrame sees a valid static frame in static mode; onHidden hides it
        // again.
        adjustView.setVisibility(View.GONE);
        adjustView.setDelegate(this);

        // Zoom is bounded by the shared layout ratios.
        adjustView.setMinZoom(LayoutSizes.minRatio);
        adjustView.setMaxZoom(LayoutSizes.maxRatio);
    }

    /*
     * EVENTS
     */

    @Override
    public void onError(MfeTrackerException e) {
        // Tracker errors are passed on as warnings, while camera errors below go to onError; if
        // the listener has been collected, the report is dropped.
        final ErrorListener listener = errorListenerRef.get();
        if (listener != null) {
            listener.onWarning(e);
        }
    }

    @Override
    public void onError(Exception e) {
        final ErrorListener listener = errorListenerRef.get();
        if (listener != null) {
            listener.onError(e);
        }
    }

    /*
     * CAMERA AND TRACKING
     */

    public void attachPreview(BeforeSurfaceView preview) {
        final FaceTrackingView view = trackingViewRef.get();
        if (view != null) {
            view.setBeforeSurfaceView(preview);
        }
    }

    public void clearStaticImage() {
        final FaceTrackingView view = trackingViewRef.get();
        if (view != null) {
            // Static state is reset only while the view still exists, and before the session
            // switch, so a later static session builds fresh landmarks and a fresh adjust copy.
            staticMode = false;
            staticFrame = null;
            adjustState = null;
            view.startLiveSession();
        }
    }

    public void showStaticImage(Bitmap bmp) {
        final FaceTrackingView view = trackingViewRef.get();
        if (view != null) {
            staticMode = true;
            // Clearing both makes onFrame re-create them from the first valid frame of this
            // bitmap, instead of reusing the previous image's points.
            staticFrame = null;
            adjustState = null;
            view.startStaticSession(bmp);
        }
    }

    public void showAfterOnly() {
        final FaceTrackingView view = trackingViewRef.get();
        if (view != null) {
            // The captured result comes back through onFrames.
            view.requestCapture(FaceTrackingView.CaptureMode.AFTER_ONLY);
        }
    }

    /*
     * OVERLAY
     */

    public void toggleLivePreview() {
        final FaceTrackingView view = trackingViewRef.get();
        // Acts only during a live session; the flag flips together with the camera switch, so in
        // other states both stay unchanged.
        if (view != null && view.getSessionState() == FaceTrackingView.SessionState.LIVE) {
            view.switchCamera();
            livePreviewEnabled = !livePreviewEnabled;
        }
    }

    public void resumeLivePreview() {
        // If the session is not live at this point, toggleLivePreview does nothing and the flag
        // stays false.
        if (!livePreviewEnabled) {
            toggleLivePreview();
        }
    }

    public void requestRedraw() {
        final FaceTrackingView view = trackingViewRef.get();
        if (view != null) {
            view.requestRender();
        }
    }

    public void setOverlayOnTop(boolean onTop) {
        final com.selverel.libs.livefacetracking.widgets.FaceTrackingView view = trackingViewRef.get();
        if (view != null) {
            view.setZOrderMediaOverlay(onTop);
        }
    }

    /*
     * FACETRACKING METHODS
     */

    public interface FrameListener {
        void onFrameResult(Frame frame);
        void onTrackingReset();
    }

    @Override
    public void onFrames(Frame beforeFrame, final Frame resultFrame) {
        // The listener runs on the pool, off the thread that delivered the frames; the captured
        // frames are released only after onFrameResult returns.
        ThreadUtils.executeOnPool(new Runnable() {
            @Override
            public void run() {
                // Send result frame of makeup
                final FrameListener listener = frameListenerRef.get();
                if (listener != null) {
                    listener.onFrameResult(resultFrame);
                }

                // Release the captured frames
                final FaceTrackingView faceTrackingView = trackingViewRef.get();
                if (faceTrackingView != null) {
                    faceTrackingView.releaseCapturedFrames();
                }
            }
        });
    }

    public void resetTracking() {
        final FaceTrackingView view = trackingViewRef.get();
        if (view != null) {
            // Filters are removed before the tracker reset and reapplied after it, so the reset
            // happens with no filter in place.
            view.clearFilters();
            view.resetTracker();
            view.applyFilters();
        }
    }

    public void release() {
        final FaceTrackingView view = trackingViewRef.get();
        if (view != null) {
            // The listener is told after filters are cleared but before the tracker is detached
            // and the view released, so it can still unbind from a working view.
            view.clearFilters();

            // Allow the client to unbind itself
            final ManagerListener listener = managerListenerRef.get();
            if (listener != null) {
                listener.onViewDestroyed(view);
            }

            // Detach resources from view and release it
            view.setFaceTracker(null);
            view.release();

            // Clearing the reference turns later view calls into no-ops and keeps a second release
            // from touching the view again.
            trackingViewRef = new WeakReference<>(null);
        }

        // Close the tracker if any
        if (faceTracker != null) {
            faceTracker.close();
            faceTracker = null;
        }
    }

    @Override
    public void onBeforeResume(FaceTrackingView view) {
        // Do nothing
    }

    @Override
    public void onAfterResume(FaceTrackingView view) {
        // Resume and pause are forwarded as ready and paused; MakeupController builds its filter
        // session on ready and clears it on pause.
        final ManagerListener listener = managerListenerRef.get();
        if (listener != null) {
            listener.onViewReady(view);
        }
    }

    @Override
    public void onAfterPause(FaceTrackingView view) {
        final ManagerListener listener = managerListenerRef.get();
        if (listener != null) {
            listener.onViewPaused(view);
        }
    }

    /*
     * PROPERTIES
     */

    public int getGpuSurfaceWidth() {
        final FaceTrackingView view = trackingViewRef.get();
        // -1 means the view is gone.
        return view != null ? view.getGPUSurfaceWidth() : -1;
    }

    public int getGpuSurfaceHeight() {
        final FaceTrackingView view = trackingViewRef.get();
        return view != null ? view.getGPUSurfaceHeight() : -1;
    }

    public void showStaticOverlay() {
        // Turns static mode on without starting a static session or clearing saved points, then
        // redraws.
        staticMode = true;
        requestRedraw();
    }

    public interface ErrorListener {
        void onWarning(Exception e);
        void onError(Exception e);
    }

    public interface ManagerListener {
        void onPointsUpdated(TrackingResult points, PointsListener.SourceMode source);
        void onViewReady(FaceTrackingView trackingView);
        void onViewPaused(FaceTrackingView trackingView);
        void onViewDestroyed(FaceTrackingView trackingView);
    }

    /*
     * PointsListener Impl
     */

    @Override
    public void onFrame(TrackingResult result, PointsListener.SourceMode mode) {
        // Works on a copy, so landmarks can be replaced and mouthOpen set without changing the
        // view's result; a null result stays null and is still forwarded.
        TrackingResult before = result != null ? result.copy() : null;

        if (before != null && before.isValid()) {
            float[] beforePoints = before.landmarks.points;
            // The mouth-open flag is computed from the tracked points for every valid result, live
            // or static.
            before.mouthOpen = VPointsHelper.isMouthOpen(beforePoints);
        }

        // Handle showing/hiding the adjust view
        if (mode == PointsListener.SourceMode.STATIC) {
            if (before != null && before.isValid()) {
                // While static mode is on, the frame is shown for adjustment and its landmarks are
                // passed on unchanged.
                if (staticMode) {
                    final int width = before.frame.width;
                    final int height = before.frame.height;
                    final byte[] bgrBytes = before.frame.data;

                    // Only the first valid static frame after a reset sets these; later frames
                    // keep the same reference points and the user's edits.
                    if (staticFrame == null) {
                        staticFrame = before.landmarks;
                    }

                    if (adjustState == null) {
                        adjustState = new AdjustFacePoints(
                                before.landmarks.points.clone());
                        // Starts from the mouth-open test of that first frame, and later replaces
                        // mouthOpen in static results.
                        adjustState.innerEnabled = before.mouthOpen;
                    }

                    // The bitmap is reused across frames and re-created only when the size
                    // changes, e.g. a 720x1280 frame after a 1080x1920 one.
                    if (staticBitmap == null ||
                            staticBitmap.getWidth() != width ||
                            staticBitmap.getHeight() != height) {
                        staticBitmap = BitmapUtils.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    }

                    // Tracker frames are BGR, so they are converted to RGB before filling the ARGB
                    // bitmap.
                    byte[] rgbArray = RawImageConverter.convertBgrToRgb(width, height, bgrBytes);
                    BitmapConverter.fillBitmapFromRgb(staticBitmap, width, height, rgbArray);

                    // The adjust view may only be touched on the UI thread; if it has been
                    // collected, the update is skipped.
                    ThreadUtils.runOnUiThreadSafely(new Runnable() {
                        @Override
                        public void run() {
                            final AdjustView adjustView = adjustViewRef.get();
                            if (adjustView != null) {
                                // Hide the view while its contents are updated
                                adjustView.setVisibility(View.INVISIBLE);
                                adjustView.show(staticBitmap, staticFrame, adjustState);
                                adjustView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } else {
                    // Once out of static mode, the user's adjusted points replace the tracked
                    // ones. If no adjustment was captured, the tracked landmarks stay.
                    if (adjustState != null) {
                        before.landmarks = adjustState;
                        before.mouthOpen = adjustState.innerEnabled;
                    }
                }
            }
        }

        // Forwarded in every mode, including invalid or null results, so the listener must handle
        // both.
        final ManagerListener listener = managerListenerRef.get();
        if (listener != null) {
            listener.onPointsUpdated(before, mode);
        }
    }

    /*
     * AdjustView.Delegate Impl -- used to reset static mode
     */

    @Override
    public void onHidden(AdjustView view) {
        // Called when the adjust view is dismissed: the view leaves the layout and static mode
        // ends, but adjustState is kept so later static results use the adjusted points.
        final AdjustView adjustView = adjustViewRef.get();
        if (adjustView != null) {
            adjustView.setVisibility(View.GONE);
        }

        staticMode = false;
        requestRedraw();
    }
}
