/*
 * Drives the main screen by clicking views, reading visibility and waiting on conditions. Each
 * test calls start first, which grants or withholds the camera permission before building the
 * activity, so the fields are valid only after it and tearDown relies on it. Private state of the
 * tracking view, its camera controller and the zoom animator is read by field name through
 * ReflectionHelpers, so renaming those fields breaks these tests at run time, not compile time.
 */
package com.selverel.cyzone.maquilladorvirtual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.selverel.geometry.Vector2D2;
import com.selverel.libs.image.ZoomAnimator;
import com.selverel.libs.livefacetracking.camera.CameraController;
import com.selverel.libs.livefacetracking.widgets.FaceTrackingView;
import com.selverel.libs.widget.BitmapView;
import com.selverel.libs.widget.dotview.DotView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * The main screen as the README's start runs it, against the server stand-in: the launch screen,
 * the live and photo sessions, the adjust screen, the top and bottom bars, and the permissions.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest
{
    /**
     * Set by start, not setUp; tearDown dereferences it, so every test must call start.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private FaceTrackingView view;

    @Before
    public void setUp()
    {
    }

    @After
    public void tearDown()
    {
        controller.pause().stop().destroy();
    }

    private void start(boolean cameraAllowed)
    {
        if (cameraAllowed)
        {
            // Granted before the activity is built; when withheld, setup ends with a permission
            // request, which the denied-permission test reads back.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        view = (FaceTrackingView) activity.findViewById(R.id.main_face_tracking_view);
    }

    /** Runs the main looper (camera frames come every 66 ms of its clock) until the condition holds. */
    private static void await(BooleanSupplier condition)
    {
        Await.until(condition, Duration.ofMillis(20));
    }

    private View view(int id)
    {
        return activity.findViewById(id);
    }

    private boolean shown(int id)
    {
        // Only VISIBLE counts: INVISIBLE and GONE both read as not shown.
        return view(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id)
    {
        // performClick returns false for a view with no click listener, so the assert catches a
        // tap that does nothing; idling the main looper then runs what the click posted.
        assertTrue(view(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id)
    {
        return ((TextView) view(id)).getText().toString();
    }

    /** The tracking view's camera is open and sends its preview. */
    private boolean previewing()
    {
        CameraController camera = ReflectionHelpers.getField(view, "cameraController");
        // getCamera is checked for null first, since the camera may not be open yet or may never
        // open.
        return camera.getCamera() != null && shadowOf(camera.getCamera()).isPreviewing();
    }

    @Test
    public void launchScreenShowsPhotoLiveAndShare()
    {
        start(true);

        assertTrue(shown(R.id.main_launch_screen));
        assertEquals("Live", text(R.id.mv_launch_screen_bottom_bar_live_button));
        assertTrue(shown(R.id.mv_launch_screen_bottom_bar_photo_button_layout));
        assertTrue(shown(R.id.mv_launch_screen_bottom_bar_share_button_layout));
        // its screen hit went through the Application's tracker
        Tracker tracker = ((Application) activity.getApplication()).getDefaultTracker();
        // "&cd" is the hit's screen-name key; index 0 is the first hit sent, the launch screen's.
        assertEquals("PANTALLA INICIAL", tracker.hits.get(0).get("&cd"));
        // first run: the tutorial over it, closed by its button
        assertTrue(shown(R.id.mv_tutorial_screen_layout_container));
        click(R.id.mv_tutorial_screen_close_button);
        assertFalse(shown(R.id.mv_tutorial_screen_layout_container));
    }

    @Test
    public void liveStartsTheCameraSessionWithTheMakeupChain() throws Exception
    {
        start(true);
        click(R.id.mv_launch_screen_bottom_bar_live_button);

        // The launch screen hides at once, but the session and the camera start later, hence the
        // waits.
        assertFalse(shown(R.id.main_launch_screen));
        await(() -> view.getSessionState() == FaceTrackingView.SessionState.LIVE);
        await(this::previewing);
        // The live session first opens camera id 1; the switch-camera test expects 0 after one
        // tap.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        GPUImageFilter filter = ReflectionHelpers.getField(view, "gpuFilter");
        // Exactly the base GPUImageFilter class would mean no makeup chain is set; any subclass
        // passes.
        assertTrue(filter.getClass() != GPUImageFilter.class);
        assertTrue(shown(R.id.mv_top_bar_switch_camera_button));
    }

    /** Picks a photo (a file of the given colour) through the gallery chooser's activity result. */
    private void pickPhoto(int color) throws Exception
    {
        // A made-up gallery activity whose filter answers ACTION_GET_CONTENT for image types, so
        // the package manager has an activity that resolves the photo button's intent.
        ComponentName gallery = new ComponentName("gallery.example", "gallery.example.Pick");
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(gallery, filter);

        click(R.id.mv_launch_screen_bottom_bar_photo_button_layout);
        // The request is only recorded; the same intent is passed to receiveResult below so the
        // result is matched to this request.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // A flat 240 by 320 image of the given colour, saved as PNG in the cache dir and returned
        // as a file Uri, the shape of result a gallery gives.
        Bitmap photo = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        File file = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void photoIsPickedAndShownInStaticModeAndAdjustOpensTheAdjustScreen() throws Exception
    {
        start(true);
        pickPhoto(Color.rgb(210, 170, 150));

        // STATIC is the session state for a picked photo where LIVE is the camera's; the
        // switch-camera button is hidden in it.
        await(() -> view.getSessionState() == FaceTrackingView.SessionState.STATIC);
        assertFalse(shown(R.id.main_launch_screen));
        assertTrue(shown(R.id.mv_bottom_bar_adjust_button));
        assertFalse(shown(R.id.mv_top_bar_switch_camera_button));
        // the first tracked frame of a photo opens the adjust screen on it
        await(() -> shown(R.id.main_adjust_screen));
        // Walks the adjust steps: next, next, the mouth bar's no, next; the screen closes after
        // the last one, so a change in the number of steps changes this sequence.
        click(R.id.adjust_bottom_bar_next_button_click_view);
        click(R.id.adjust_bottom_bar_next_button_click_view);
        click(R.id.adjust_bottom_mouth_bar_no_button_click_view);
        click(R.id.adjust_bottom_bar_next_button_click_view);
        assertFalse(shown(R.id.main_adjust_screen));

        // The bottom bar's adjust button reopens the same screen on the photo.
        click(R.id.mv_bottom_bar_adjust_button);
        await(() -> shown(R.id.main_adjust_screen));
    }

    /** The zoom to the adjust step is done; all along, the photo is drawn (its matrix is finite). */
    private boolean zoomDoneWithAFiniteMatrix()
    {
        // All nine matrix values are checked on every poll, not only at the end, so a non-finite
        // value at any frame of the zoom fails at once.
        float[] values = new float[9];
        ((BitmapView) view(R.id.adjust_bv_model)).getInnerTransformationMatrix().getValues(values);
        for (float value : values)
        {
            assertTrue(Float.isFinite(value));
        }
        ZoomAnimator zoom = ReflectionHelpers.getField(view(R.id.main_adjust_screen), "zoomAnimator");
        // The zoom counts as done when its current rectangle equals its end rectangle, both read
        // from private fields.
        return ReflectionHelpers.getField(zoom, "currentRect").equals(ReflectionHelpers.getField(zoom, "endRect"));
    }

    private void assertDotsInView()
    {
        DotView dots = (DotView) view(R.id.adjust_dv_dots);
        Matrix matrix = new Matrix();
        dots.copyMatrixTo(matrix);
        // Each point of curve 0 is mapped through the DotView's matrix into view coordinates and
        // must lie within 0..width and 0..height, edges included.
        for (Vector2D2 dot : dots.getCurvePoints(0))
        {
            float[] p = {(float) dot.x, (float) dot.y};
            matrix.mapPoints(p);
            assertTrue(p[0] >= 0 && p[0] <= dots.getWidth() && p[1] >= 0 && p[1] <= dots.getHeight());
        }
    }

    @Test
    public void adjustScreenZoomsThePhotoToEachStepWithItsDots() throws Exception
    {
        start(true);
        click(R.id.mv_tutorial_screen_close_button);
        pickPhoto(Color.rgb(210, 170, 150));
        await(() -> shown(R.id.main_adjust_screen));

        // the first zoom starts before the screen, just made visible, has been laid out
        await(this::zoomDoneWithAFiniteMatrix);
        assertDotsInView();
        // One step on, the zoom runs again to the next step's region with the same checks.
        click(R.id.adjust_bottom_bar_next_button_click_view);
        await(this::zoomDoneWithAFiniteMatrix);
        assertDotsInView();
    }

    @Test
    public void topBarCloseResetsToTheLaunchScreen() throws Exception
    {
        start(true);
        click(R.id.mv_launch_screen_bottom_bar_live_button);
        assertFalse(shown(R.id.main_launch_screen));

        click(R.id.mv_top_bar_close_button);
        assertTrue(shown(R.id.main_launch_screen));
        // The survey returns too, since it has not been completed in this test's fresh
        // application.
        assertTrue(shown(R.id.main_survey_screen));
    }

    @Test
    public void switchCameraChangesTheFacingInLiveMode() throws Exception
    {
        start(true);
        click(R.id.mv_launch_screen_bottom_bar_live_button);
        await(this::previewing);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        click(R.id.mv_top_bar_switch_camera_button);
        // The other camera may open on a later frame, so the id and the preview are awaited
        // together.
        await(() -> ShadowCamera.getLastOpenedCameraId() == 0 && previewing());
    }

    @Test
    public void bottomMenuToggles()
    {
        start(true);
        click(R.id.mv_launch_screen_bottom_bar_live_button);
        assertTrue(shown(R.id.main_mid_bottom_bar_layout));

        click(R.id.mv_bottom_bar_close_button);
        // Closing hides the bar with GONE, not INVISIBLE; a second tap brings it back.
        assertEquals(View.GONE, view(R.id.main_mid_bottom_bar_layout).getVisibility());
        click(R.id.mv_bottom_bar_close_button);
        assertTrue(shown(R.id.main_mid_bottom_bar_layout));
    }

    @Test
    public void deniedCameraPermissionLeavesTheAppRunningWithoutCamera() throws Exception
    {
        start(false);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        // The result goes straight to the activity under MainActivity.PERMISSIONS_REQUEST, with
        // every entry denied, as the system would deliver a refusal.
        activity.onRequestPermissionsResult(MainActivity.PERMISSIONS_REQUEST, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        click(R.id.mv_launch_screen_bottom_bar_live_button);
        // A fixed 500 ms of looper time rather than a wait: the test shows the camera never
        // starts, so there is no condition to wait for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(previewing());
        assertFalse(shown(R.id.main_launch_screen));
    }
}
