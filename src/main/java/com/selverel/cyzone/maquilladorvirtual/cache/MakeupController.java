/*
 * Owns the live makeup filter session of a face-tracking view and follows the view's lifecycle as
 * a FaceTrackingManager.ManagerListener. A session is built at construction and when the view
 * becomes ready, and closed when the view pauses or is destroyed. Tracked points, looks, strength
 * and recording calls reach the session only while it exists; calls made in between are dropped.
 * Readiness and the end of a recording are reported to a weakly held listener.
 */
package com.selverel.cyzone.maquilladorvirtual.cache;

import com.selverel.MFELiveMakeup.Filters.VideoCaptureGPUImageFilter;
import com.selverel.cyzone.maquilladorvirtual.config.ProductGroup;
import com.selverel.cyzone.maquilladorvirtual.config.Settings;
import com.selverel.cyzone.maquilladorvirtual.makeup.LiveMakeupFilterManager;
import com.selverel.cyzone.maquilladorvirtual.makeup.LookBuilder;
import com.selverel.libs.livefacetracking.results.TrackingResult;
import com.selverel.libs.livefacetracking.widgets.FaceTrackingView;
import com.selverel.libs.livefacetracking.widgets.PointsListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.EnumMap;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class MakeupController implements VideoCaptureGPUImageFilter.VideoCaptureFilterCallback, FaceTrackingManager.ManagerListener {
    private LiveMakeupFilterManager makeupSession = null;
    private final WeakReference<MakeupControllerListener> listenerRef;

    public MakeupController(FaceTrackingView faceTrackingView, MakeupControllerListener listener) {
        this.listenerRef = new WeakReference<>(listener);
        setupSession(faceTrackingView);
    }

    private void setupSession(FaceTrackingView faceTrackingView) {
        if (faceTrackingView != null) {
            // Any earlier session is closed and the view reset first, so only one session is
            // attached at a time.
            clearFilter(faceTrackingView);
            makeupSession = new LiveMakeupFilterManager(faceTrackingView);
            makeupSession.setRecordingCallback(this);
            // Strength starts at zero, so no makeup shows until setIntensity is called.
            makeupSession.setStrength(0f);
        }
    }

    private void clearFilter(FaceTrackingView faceTrackingView) {
        if (faceTrackingView != null) {
            // A plain pass-through filter replaces the makeup filter on the view before the
            // session is closed.
            faceTrackingView.setGPUFilter(new GPUImageFilter());
        }
        if (makeupSession != null) {
            makeupSession.close();
            makeupSession = null;
        }
    }

    public void startRecording(File outFile) {
        if (makeupSession != null) {
            makeupSession.startRecording(outFile);
        }
    }

    public void stopRecording() {
        if (makeupSession != null) {
            makeupSession.stopRecording();
        }
    }

    public interface MakeupControllerListener {
        void onControllerReady(MakeupController controller);
        void onRecordingFinished();
    }

    /*
     * VideoCaptureGPUImageFilter.VideoCaptureFilterCallback
     */

    @Override
    public void onCaptureDone() {
        final MakeupControllerListener listener = listenerRef.get();
        if (listener != null) {
            listener.onRecordingFinished();
        }
    }

    /*
     * FaceTrackingManager.ManagerListener
     */

    @Override
    public void onViewPaused(FaceTrackingView faceTrackingView) {
        clearFilter(faceTrackingView);
    }

    @Override
    public void onViewReady(FaceTrackingView faceTrackingView) {
        setupSession(faceTrackingView);
        setupSession(faceTrackingView);

        final MakeupControllerListener listener = listenerRef.get();
        if (listener != null) {
            // Reported after the session is set up, so the listener can apply makeup right away.
            listener.onControllerReady(this);
        }
    }

    @Override
    public void onViewDestroyed(FaceTrackingView faceTrackingView) {
        clearFilter(faceTrackingView);
    }

    @Override
    public void onPointsUpdated(TrackingResult facePoints, PointsListener.SourceMode mode) {
        if (makeupSession != null) {
            // Points come from FaceTrackingManager.onFrame and may be null.
            makeupSession.updatePointsInFilters(facePoints, mode);
        }
    }

    public void applyMakeup(EnumMap<ProductGroup, Settings[]> placementMap,
                            ProductLevels levels,
                            ProductIntensities intensities) {
        if (makeupSession != null) {
            // The whole look is rebuilt from placements, levels and intensities on each call.
            makeupSession.updateLook(LookBuilder.build(
                placementMap,
                levels,
                intensities));
        }
    }

    public void setIntensity(float strength) {
        if (makeupSession != null) {
            makeupSession.setStrength(strength);
        }
    }
}
