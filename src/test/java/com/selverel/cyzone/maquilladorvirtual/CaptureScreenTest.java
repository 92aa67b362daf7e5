/*
 * Drives MainActivity under Robolectric through photo and video capture, the captured screen's
 * buttons, the launch screen's share and the applied-products panel. Results are checked on disk,
 * in views, in content resolver inserts, in toasts and in the Intents the activity starts. Each
 * test begins in setUp, which grants camera and storage permissions, brings the activity up and
 * closes the tutorial screen; tearDown takes it back down. Helpers click views and then idle the
 * main looper, send raw touch events to the capture button, and wait with Await.until while camera
 * frames arrive. capturePhoto and recordVideo both open the live screen first, so the tests that
 * use them start on the captured screen.
 */
package com.selverel.cyzone.maquilladorvirtual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.selverel.cyzone.maquilladorvirtual.product.ProductCatalog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Capture from the live makeup screen through the capture button (a tap for a photo, a hold for a
 * video), the captured screen's Save, Share and Back, the launch screen's Share, and "what I'm
 * wearing" with its shop links; opened links and shares are read from the Intent started.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureScreenTest
{
    /**
     * Built fresh by setUp for each test; tearDown uses it to run the same activity down.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp()
    {
        // Granted before setup() so the activity already holds them while it is created; without
        // CAMERA the tracker reports a SecurityException instead of frames, as FaceTrackingTest
        // checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup() takes the activity through create, start, resume and visible, so its views can
        // be found and clicked right away.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        click(R.id.mv_tutorial_screen_close_button);
    }

    @After
    public void tearDown()
    {
        // Walks the activity back through the lifecycle in order, mirroring setUp.
        controller.pause().stop().destroy();
    }

    /** Runs the main looper (camera frames come every 66 ms of its clock) until the condition holds. */
    private static void await(BooleanSupplier condition)
    {
        Await.until(condition, Duration.ofMillis(20));
    }

    private boolean shown(int id)
    {
        // Only VISIBLE counts; INVISIBLE and GONE both read as hidden, and the parents' visibility
        // is not checked.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id)
    {
        click(activity.findViewById(id));
    }

    private static void click(View view)
    {
        // performClick returns false when the view has no click listener, so the assert catches an
        // unwired button; idle() then runs what the click posted before the test reads the screen.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touchCaptureButton(int action)
    {
        long now = SystemClock.uptimeMillis();
        // Down and up carry the same time stamp; how long the press lasts is set by how far the
        // main looper's clock moves between the two calls, so a tap sends both at once and a hold
        // waits between them.
        activity.findViewById(R.id.mv_bottom_bar_capture_button).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    private Intent nextStarted()
    {
        // Each call takes the next Intent off the shadow's queue, so two calls in one test read
        // two successive launches in order.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The Intent a chooser started by the app offers. */
    private Intent nextShared()
    {
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The Intent actually shared is the one wrapped in the chooser's EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private void capturePhoto() throws Exception
    {
        click(R.id.mv_launch_screen_bottom_bar_live_button);
        tapCaptureButton();
    }

    private void tapCaptureButton()
    {
        touchCaptureButton(MotionEvent.ACTION_DOWN);
        touchCaptureButton(MotionEvent.ACTION_UP);
        // The loading screen must already show right after the up, before the photo is ready;
        // await then runs the looper until the captured screen appears.
        assertTrue(shown(R.id.main_loading_screen));
        await(() -> shown(R.id.mv_captured_screen_container));
    }

    private File recordVideo() throws Exception
    {
        click(R.id.mv_launch_screen_bottom_bar_live_button);
        touchCaptureButton(MotionEvent.ACTION_DOWN);
        // The File is made before waiting so the lambda can poll its length; a length above zero
        // means recording has begun.
        File video = new File(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "temp.mp4");
        // past a second the hold records, with the menu hidden, until the button is let go
        await(() -> video.length() > 0);
        assertFalse(shown(R.id.main_mid_bottom_bar_layout));
        touchCaptureButton(MotionEvent.ACTION_UP);
        await(() -> shown(R.id.mv_captured_screen_container));
        // The menu comes back once the recording ends.
        assertTrue(shown(R.id.main_mid_bottom_bar_layout));
        return video;
    }

    /**
     * Mean difference per channel (0-255) between the picture and the camera picture cropped to
     * its shape and scaled to its size, as the screen shows it.
     */
    private static double differenceFromCameraPicture(Bitmap picture)
    {
        Bitmap camera = BitmapFactory.decodeStream(CaptureScreenTest.class.getResourceAsStream("/host/camera.png"));
        // The larger ratio crops the camera picture to the picture's aspect. For a 240x320 picture
        // and a 320x240 camera image: scale = max(0.75, 1.333) = 1.333, width 180, height 240,
        // cropped from x 70, y 0, then scaled up to 240x320.
        float scale = Math.max((float) picture.getWidth() / camera.getWidth(), (float) picture.getHeight() / camera.getHeight());
        int width = Math.round(picture.getWidth() / scale);
        int height = Math.round(picture.getHeight() / scale);
        Bitmap expected = Bitmap.createScaledBitmap(Bitmap.createBitmap(camera, (camera.getWidth() - width) / 2,
                (camera.getHeight() - height) / 2, width, height), picture.getWidth(), picture.getHeight(), true);
        long sum = 0;
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                // Shifts 0, 8 and 16 pick blue, green and red of the ARGB int; alpha at 24 is left
                // out.
                for (int shift = 0; shift < 24; shift += 8) {
                    sum += Math.abs((picture.getPixel(x, y) >> shift & 0xFF) - (expected.getPixel(x, y) >> shift & 0xFF));
                }
            }
        }
        // Divides by three channels and the pixel count, so 0 means identical and 255 is the
        // largest possible.
        return sum / (3.0 * picture.getWidth() * picture.getHeight());
    }

    @Test
    public void tapCapturesThePhotoIntoTheCapturedScreen() throws Exception
    {
        // a blush on (its masks are filter inputs the chain uploads on every frame)
        Await.loaded();
        click(R.id.mv_launch_screen_bottom_bar_live_button);
        click(child(activity.findViewById(R.id.mv_main_cat_bar_cat_container), 0));
        click(child(activity.findViewById(R.id.mv_sub_cat_bar_cat_container), 3));
        tapCaptureButton();

        // The loading screen is hidden again once the captured screen shows.
        assertFalse(shown(R.id.main_loading_screen));
        assertTrue(shown(R.id.mv_captured_screen_captured_image_view));
        // the photo is the frame the screen shows: the camera picture, the right way up
        File jpeg = new File(activity.getExternalFilesDir(null), "maquilladorvirtuallocal.jpg");
        byte[] bytes = Files.readAllBytes(jpeg.toPath());
        Bitmap photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // A mean below 10 of 255 per channel leaves room for JPEG loss and rescaling.
        assertTrue(differenceFromCameraPicture(photo) < 10);
        // The casts require the captured image view to hold a BitmapDrawable.
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.mv_captured_screen_captured_image_view)).getDrawable()).getBitmap();
        assertTrue(differenceFromCameraPicture(shown) < 10);
    }

    /** The video encoders' threads still alive. */
    private static long encoderThreads()
    {
        // Counts every live thread in the JVM with this exact name, including ones left by earlier
        // tests.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("RecordVideoHandlerThread")).count();
    }

    @Test
    public void holdRecordsAVideoThatTheCapturedScreenPlays() throws Exception
    {
        // Taken before recording so leftover threads from earlier tests cannot fail the later
        // check, which only needs the count to drop back.
        long threads = encoderThreads();
        File video = recordVideo();
        // the encoder's thread ends with the recording
        await(() -> encoderThreads() <= threads);

        VideoView player = (VideoView) activity.findViewById(R.id.mv_captured_screen_captured_video_view);
        assertEquals(Uri.fromFile(video).toString(), shadowOf(player).getVideoURIString());
        assertFalse(shown(R.id.mv_captured_screen_captured_image_view));
        // the frames carry the screen (the camera picture), not a blank read-back (black: Y 16)
        byte[] frames = Files.readAllBytes(video.toPath());
        assertNotEquals(16, frames[0] & 0xFF);
    }

    @Test
    public void aHeldRecordingStopsAtTwentySeconds() throws Exception
    {
        click(R.id.mv_launch_screen_bottom_bar_live_button);
        touchCaptureButton(MotionEvent.ACTION_DOWN);
        // The hold starts recording after one second and stops it twenty seconds later, near 21 s:
        // at 20.9 s the captured screen is still hidden, and 200 ms more takes the clock past that
        // point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20900));
        assertFalse(shown(R.id.mv_captured_screen_container));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(shown(R.id.mv_captured_screen_container));
        assertTrue(shown(R.id.main_mid_bottom_bar_layout));
    }

    @Test
    public void aSecondRecordingIsNotStoppedByTheFirstOnesTimer() throws Exception
    {
        recordVideo();
        // Back returns to the live screen, so the next hold needs no click on the live button.
        click(R.id.mv_captured_screen_bottom_bar_back_button);

        touchCaptureButton(MotionEvent.ACTION_DOWN);
        // Had the first recording's twenty-second timer still been pending, it would have fired
        // during these 20.9 s and shown the captured screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20900));
        assertFalse(shown(R.id.mv_captured_screen_container));
        touchCaptureButton(MotionEvent.ACTION_UP);
        await(() -> shown(R.id.mv_captured_screen_container));
    }

    @Test
    public void saveStoresThePhotoInPicturesAndShowsItAsThePastCapture() throws Exception
    {
        capturePhoto();
        // The past-capture thumbnail stays disabled until something has been saved.
        assertFalse(activity.findViewById(R.id.mv_bottom_bar_past_imageview).isEnabled());

        click(R.id.mv_captured_screen_bottom_bar_save_button);
        // The toast marks that the save has finished.
        await(() -> ShadowToast.getLatestToast() != null);

        File saved = new File(Environment.getExternalStorageDirectory(), "Pictures/MaquilladorVirtual/maquillaje1.jpg");
        assertTrue(saved.length() > 0);
        // The first insert seen by this activity's resolver is the save's MediaStore entry.
        ShadowContentResolver.InsertStatement entry = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, entry.getUri());
        assertEquals(saved.getAbsolutePath(), entry.getContentValues().getAsString("_data"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("maquillaje1"));
        assertTrue(activity.findViewById(R.id.mv_bottom_bar_past_imageview).isEnabled());
    }

    @Test
    public void saveCopiesTheVideoToMovies() throws Exception
    {
        File video = recordVideo();

        click(R.id.mv_captured_screen_bottom_bar_save_button);
        await(() -> ShadowToast.getLatestToast() != null);

        File saved = new File(Environment.getExternalStorageDirectory(), "Movies/MaquilladorVirtual/video1.mp4");
        // Equal lengths show the whole recording was copied.
        assertEquals(video.length(), saved.length());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("video1"));
    }

    @Test
    public void shareOffersTheCaptureWithItsMimeType() throws Exception
    {
        capturePhoto();
        click(R.id.mv_captured_screen_bottom_bar_share_button);

        Intent send = nextShared();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpg", send.getType());
        File jpeg = new File(activity.getExternalFilesDir(null), "maquilladorvirtuallocal.jpg");
        // The shared stream is the local capture file, not a copy in Pictures, since nothing was
        // saved first.
        assertEquals(Uri.fromFile(jpeg), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareOffersTheVideoAsMp4() throws Exception
    {
        File video = recordVideo();
        click(R.id.mv_captured_screen_bottom_bar_share_button);

        Intent send = nextShared();
        assertEquals("video/mp4", send.getType());
        assertEquals(Uri.fromFile(video), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void launchScreenShareSendsTheAppsShareText()
    {
        click(R.id.mv_launch_screen_bottom_bar_share_button_layout);

        Intent send = nextShared();
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).length() > 0);
    }

    @Test
    public void backReturnsToTheMakeupScreen() throws Exception
    {
        capturePhoto();
        click(R.id.mv_captured_screen_bottom_bar_back_button);

        assertFalse(shown(R.id.mv_captured_screen_container));
        // The capture button showing again means the live screen is back.
        assertTrue(shown(R.id.mv_bottom_bar_capture_button));
    }

    private static View child(View group, int index)
    {
        // The cast fails on anything but a ViewGroup; getChildAt gives null past the last child.
        return ((ViewGroup) group).getChildAt(index);
    }

    @Test
    public void whatImWearingListsTheAppliedProductsAndOpensTheirShopPages() throws Exception
    {
        // the catalogue for the country the server names (mx) has come
        ProductCatalog catalog = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "presenter"), "makeupRepository");
        // Waits until the catalogue holds the product whose colorHex is the code the cart link
        // below sends as pids.
        await(() -> catalog.getProducts().stream().anyMatch(product -> "300101001".equals(product.colorHex)));
        // and the other loaders are done: the served menu or a second catalogue would rebuild the tabs
        Await.loaded();
        // face, foundation, liquid: its first shade
        click(R.id.mv_launch_screen_bottom_bar_live_button);
        click(child(activity.findViewById(R.id.mv_main_cat_bar_cat_container), 0));
        click(child(activity.findViewById(R.id.mv_sub_cat_bar_cat_container), 0));
        click(child(activity.findViewById(R.id.mv_sub_type_bar_sub_type_container), 0));
        click(child(activity.findViewById(R.id.mv_color_bar_color_container), 0));

        click(R.id.mv_top_bar_display_products_button);
        assertTrue(shown(R.id.mv_applied_products_container));
        View list = activity.findViewById(R.id.mv_applied_products_list_container);
        // One product applied gives one row.
        assertEquals(1, ((ViewGroup) list).getChildCount());
        View row = child(list, 0);
        // Child 2 of the row is its text: the product name, then the shade on a second line.
        assertEquals("Base L\u00edquida Mate\nMarfil", ((TextView) child(row, 2)).getText().toString());

        // the checked products go to the cart by their codes for the country (mx)
        click(R.id.mv_applied_products_add_checked_button);
        // Each started Intent is read right after its click, since the queue keeps launches in
        // order.
        assertEquals(Uri.parse("http://www.shop.example/mx/cartajax/index/addproducts?pids=300101001&redirect"), nextStarted().getData());
        // Child 3 of the row opens that product's shop page.
        click(child(row, 3));
        assertEquals(Uri.parse("http://www.shop.example/mx/rostro/base-liquida-mate.html"), nextStarted().getData());

        click(R.id.mv_applied_products_close_button);
        assertFalse(shown(R.id.mv_applied_products_container));
    }
}
