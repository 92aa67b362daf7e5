/*
 * Builds MainActivity, lays a fresh FaceTrackingView and AdjustView over its content and joins
 * them with a new FaceTrackingManager, then checks what reaches the test's listeners. One
 * Listeners object plays all four listener roles, sorting tracking results into live and still
 * lists by source mode, captured frames into captures and warnings and errors into errors. The
 * lists are CopyOnWriteArrayLists so callbacks can add to them while the test reads. Each test
 * calls start first, then clearStaticImage to get live camera frames or showStaticImage for a
 * still image, and waits with lastFace or await while the main looper runs.
 */
package com.selverel.cyzone.maquilladorvirtual;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.selverel.cyzone.maquilladorvirtual.cache.FaceTrackingManager;
import com.selverel.libs.livefacetracking.results.Frame;
import com.selverel.libs.livefacetracking.results.TrackingResult;
import com.selverel.libs.livefacetracking.utils.BitmapConverter;
import com.selverel.libs.livefacetracking.utils.BoundsChecker;
import com.selverel.libs.livefacetracking.widgets.FaceTrackingView;
import com.selverel.libs.livefacetracking.widgets.PointsListener;
import com.selverel.makeup.base.widgets.adjustview.AdjustView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The tracking view and adjust view in MainActivity, joined by FaceTrackingManager as the app
 * joins them: frames of the camera stand-in (the picture src/test/resources/host/camera.png) or
 * of a still image go through the tracker to the manager's listener, and captures come back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceTrackingTest
{
    private final List<TrackingResult> live = new CopyOnWriteArrayList<>();
    private final List<TrackingResult> still = new CopyOnWriteArrayList<>();
    private final List<Frame> captures = new CopyOnWriteArrayList<>();
    private final List<Exception> errors = new CopyOnWriteArrayList<>();
    // the manager and the view hold their listeners weakly
    private final Listeners listeners = new Listeners();
    private ActivityController<MainActivity> controller;
    private FaceTrackingView view;
    private AdjustView adjustView;
    private FaceTrackingManager manager;

    /**
     * Only onPointsUpdated, onFrameResult, onFrames, onWarning and onError record anything; the
     * view lifecycle callbacks and onTrackingReset are ignored.
     */
    private class Listeners implements FaceTrackingManager.ErrorListener, FaceTrackingManager.ManagerListener,
            FaceTrackingManager.FrameListener, FaceTrackingView.FrameListener
    {
        public void onWarning(Exception e) { errors.add(e); }
        public void onError(Exception e) { errors.add(e); }
        public void onPointsUpdated(TrackingResult points, PointsListener.SourceMode source)
        {
            (source == PointsListener.SourceMode.LIVE ? live : still).add(points);
        }
        public void onViewReady(FaceTrackingView trackingView) { }
        public void onViewPaused(FaceTrackingView trackingView) { }
        public void onViewDestroyed(FaceTrackingView trackingView) { }
        public void onFrameResult(Frame frame) { captures.add(frame); }
        public void onTrackingReset() { }
        public void onFrames(Frame beforeFrame, Frame afterFrame)
        {
            // Before is added first and after second, so a single capture leaves them at indices 0
            // and 1.
            captures.add(beforeFrame);
            captures.add(afterFrame);
        }
    }

    private void start(boolean cameraAllowed)
    {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        if (cameraAllowed)
        {
            // Granted after setup() but before the manager exists, so the later camera open sees
            // it; left out, the open fails with a SecurityException.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        view = new FaceTrackingView(activity);
        adjustView = new AdjustView(activity);
        activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the tracking view, so the adjust view lies above it.
        activity.addContentView(adjustView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        manager = new FaceTrackingManager(activity, view, adjustView, listeners, listeners, listeners);
        view.setToReceiveSignals(activity);
    }

    /** Runs the main looper (frames come every 66 ms of its clock) until the condition holds. */
    private static void await(BooleanSupplier condition)
    {
        Await.until(condition, Duration.ofMillis(20));
    }

    private static TrackingResult lastFace(List<TrackingResult> results) throws InterruptedException
    {
        // Waits on the newest result only, so an older result with a face does not satisfy it.
        await(() -> !results.isEmpty() && results.get(results.size() - 1).hasFace());
        return results.get(results.size() - 1);
    }

    private static int rgbAt(TrackingResult result, int x, int y)
    {
        // Frame data is packed BGR, three bytes a pixel in rows of frame.width; at width 240,
        // pixel (120, 5) starts at (5 * 240 + 120) * 3 = 3960.
        int i = (y * result.frame.width + x) * 3;
        byte[] bgr = result.frame.data;
        return Color.rgb(bgr[i + 2] & 0xFF, bgr[i + 1] & 0xFF, bgr[i] & 0xFF);
    }

    private static void assertFace(TrackingResult result, int width, int height)
    {
        assertTrue(result.isValid());
        assertEquals(width, result.frame.width);
        assertEquals(height, result.frame.height);
        // The tracker is expected to give 130 landmark points per face.
        assertEquals(130, result.landmarks.points.length);
        assertTrue(BoundsChecker.arePointsInBounds(result.landmarks.points, width, height));
    }

    private static Bitmap image(int color)
    {
        Bitmap image = Bitmap.createBitmap(200, 260, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        return image;
    }

    @Test
    public void liveSessionTracksTheFrontCameraUpright() throws Exception
    {
        start(true);
        manager.clearStaticImage();
        TrackingResult result = lastFace(live);

        // Camera id 1 is the facing whose frames come mirrored (flipHorizontal); after the switch,
        // id 0 does not.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // the 320x240 preview of a camera mounted at 270 degrees, turned upright
        assertFace(result, 240, 320);
        assertTrue(result.flipHorizontal);
        // the picture's blue background at the top, its green shirt at the bottom
        int top = rgbAt(result, 120, 5);
        int bottom = rgbAt(result, 120, 315);
        assertTrue(Color.blue(top) > Color.red(top) && Color.green(bottom) > Color.red(bottom));
    }

    @Test
    public void switchingCameraReopensTheOtherFacing() throws Exception
    {
        start(true);
        manager.clearStaticImage();
        lastFace(live);

        manager.toggleLivePreview();
        await(() -> ShadowCamera.getLastOpenedCameraId() == 0);
        // Cleared only after the other camera has opened, so lastFace waits for a result from the
        // new facing.
        live.clear();
        TrackingResult result = lastFace(live);

        assertFace(result, 240, 320);
        assertFalse(result.flipHorizontal);
    }

    @Test
    public void withoutCameraPermissionTheErrorReachesTheListener() throws Exception
    {
        start(false);
        manager.clearStaticImage();

        await(() -> !errors.isEmpty());
        // The first error recorded is the failed camera open.
        assertTrue(errors.get(0) instanceof SecurityException);
    }

    @Test
    public void staticSessionTracksTheImageAndShowsTheAdjustScreen() throws Exception
    {
        start(true);
        manager.showStaticImage(image(Color.rgb(230, 180, 150)));

        assertFace(lastFace(still), 200, 260);
        await(() -> adjustView.getVisibility() == View.VISIBLE);
        // No live session was started, so only still results arrived.
        assertTrue(live.isEmpty());

        // a still frame that comes in after the image is cleared keeps its tracked points
        TrackingResult late = still.get(still.size() - 1);
        manager.clearStaticImage();
        still.clear();
        // Calls the manager directly with a STATIC result after the image is cleared; still.get(0)
        // is that forwarded result.
        manager.onFrame(late, PointsListener.SourceMode.STATIC);
        assertFace(still.get(0), 200, 260);
    }

    @Test
    public void staticSessionComesBackAfterThePause() throws Exception
    {
        start(true);
        manager.showStaticImage(image(Color.WHITE));
        lastFace(still);

        controller.pause().resume();
        // Cleared after resume, so lastFace waits for a result made after the pause.
        still.clear();

        assertFace(lastFace(still), 200, 260);
        assertEquals(FaceTrackingView.SessionState.STATIC, view.getSessionState());
    }

    @Test
    public void captureGivesTheInputBeforeAndAfterTheFilters() throws Exception
    {
        start(true);
        Bitmap image = image(Color.rgb(40, 90, 200));
        view.setCaptureFrameListener(listeners);
        manager.showStaticImage(image);
        lastFace(still);

        view.requestCapture(FaceTrackingView.CaptureMode.BEFORE_AND_AFTER);
        await(() -> captures.size() == 2);

        Frame before = captures.get(0);
        Frame after = captures.get(1);
        // The before frame is the raw input, byte for byte as BitmapConverter turns the bitmap
        // into RGB.
        assertArrayEquals(BitmapConverter.bitmapToRgb(image), before.data);
        assertEquals(view.getGPUSurfaceWidth() / 2, after.width);
        assertEquals(view.getGPUSurfaceHeight() / 2, after.height);
        // RGBA frames use four bytes a pixel, others three. Unlike the BGR tracking frames, byte 0
        // is red and byte 2 blue here: for the image (40, 90, 200), the centre pixel shows 40 and
        // 200.
        int channels = after.format == Frame.FrameFormat.FRAME_RGBA ? 4 : 3;
        int centre = (after.height / 2 * after.width + after.width / 2) * channels;
        assertEquals(200, after.data[centre + 2] & 0xFF);
        assertEquals(40, after.data[centre] & 0xFF);
    }

    @Test
    public void afterOnlyCaptureReachesTheManagersListener() throws Exception
    {
        start(true);
        manager.showStaticImage(image(Color.RED));
        lastFace(still);

        // showAfterOnly delivers a single filtered frame through onFrameResult.
        manager.showAfterOnly();
        await(() -> !captures.isEmpty());

        assertEquals(view.getGPUSurfaceWidth() / 2, captures.get(0).width);
        // The first byte is red of the first pixel, full for the pure red image.
        assertEquals(255, captures.get(0).data[0] & 0xFF);
    }

    @Test
    public void withoutTrackerLiveFramesStillShowWithoutFace() throws Exception
    {
        start(true);
        // With no tracker, live frames still arrive, upright at width 240, carrying a frame but no
        // face.
        view.setFaceTracker(null);
        manager.clearStaticImage();

        await(() -> !live.isEmpty());
        TrackingResult result = live.get(0);
        assertFalse(result.isEmpty());
        assertFalse(result.hasFace());
        assertEquals(240, result.frame.width);
    }
}
