/*
 * Robolectric tests with native graphics for the library widgets, each run inside a real
 * MainActivity. The tests drive views by laying them out, by dragging through the shared
 * TouchViewsTest helpers and by running the main looper for set times. They check results by
 * drawing a view into a bitmap and reading pixels, or through Robolectric shadows. The camera test
 * also uses the shadow camera and the fake surface holder, which startPreview steps through
 * creation and resize.
 */
package com.selverel.libs.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.selverel.cyzone.maquilladorvirtual.Await;
import com.selverel.cyzone.maquilladorvirtual.MainActivity;
import com.selverel.cyzone.maquilladorvirtual.widgets.ImagePagerAdapter;
import com.selverel.geometry.Vector2D;
import com.selverel.libs.bitmap.ThreadUtils;
import com.selverel.libs.graphics.ItemDisplay;
import com.selverel.libs.widget.logoview.IOLogoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryWidgetsTest
{
    /**
     * JUnit makes a new instance for each test method, so every test gets its own activity,
     * brought up by setup() through create, start and resume.
     */
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();

    @Test
    public void beforeAfterViewTogglesBetweenItsTwoPictures()
    {
        // Both pictures are 20 by 20 solids in a 20 by 20 view, so centre reads pixel (10, 10) of
        // whichever picture is showing.
        BeforeAfterView view = new BeforeAfterView(activity);
        view.setBefore(solid(Color.RED));
        view.setAfter(solid(Color.BLUE));
        view.layout(0, 0, 20, 20);
        assertEquals(Color.RED, centre(view));

        // toggle returns true when the after picture is now showing.
        assertTrue(view.toggle());
        assertEquals(Color.BLUE, centre(view));
        assertFalse(view.toggle());
        assertEquals(Color.RED, centre(view));

        // without an after picture there is nothing to toggle to
        view.setAfter(null);
        assertFalse(view.toggle());
        assertEquals(Color.RED, centre(view));
    }

    @Test
    public void paintViewPaintsAndErasesAlongTheFinger()
    {
        BitmapPaintView view = new BitmapPaintView(activity);
        // The bitmap matches the view's 100 by 100 layout, so the drag along y = 50 lands on
        // bitmap row 50.
        view.setBitmapSize(100, 100);
        view.layout(0, 0, 100, 100);
        final List<BitmapPaintView> changes = new ArrayList<>();
        view.listener = new BitmapPaintView.OnPaintChangeListener() {
            public void onPaintChanged(BitmapPaintView v) {
                changes.add(v);
            }
        };
        view.setBrushColor(Color.GREEN);
        TouchViewsTest.drag(view, 10, 50, 30, 50, 50, 50, 70, 50, 90, 50);
        assertEquals(Color.GREEN, view.getBitmap().getPixel(40, 50));
        // Row 20 is never touched and keeps the transparent value 0.
        assertEquals(0, view.getBitmap().getPixel(40, 20));
        assertFalse(changes.isEmpty());

        view.setErase(true);
        TouchViewsTest.drag(view, 10, 50, 30, 50, 50, 50, 70, 50, 90, 50);
        assertEquals(0, view.getBitmap().getPixel(40, 50));

        view.setErase(false);
        TouchViewsTest.drag(view, 10, 50, 30, 50, 50, 50, 70, 50, 90, 50);
        // init clears the stroke painted just before it, back to transparent.
        view.init();
        assertEquals(0, view.getBitmap().getPixel(40, 50));
    }

    @Test
    public void itemDisplayMovesAStickerAndItsCloseHandleRemovesIt()
    {
        ItemDisplay display = new ItemDisplay(activity.getResources());
        display.setEditable(true);
        // The item covers 100 to 200 on both axes, so its centre is (150, 150).
        display.addItem(solid(Color.RED), new RectF(100, 100, 200, 200));
        View host = new View(activity);
        host.setOnTouchListener(display);

        // The drag starts on the item's centre and ends at (190, 170), so the centre moves by (40,
        // 20). That leaves the item spanning 140 to 240 in x and 120 to 220 in y.
        TouchViewsTest.drag(host, 150, 150, 160, 150, 190, 170);
        Vector2D centre = display.getItemCenter(0);
        assertEquals(190, centre.x, 0.5);
        assertEquals(170, centre.y, 0.5);

        // the close handle sits above the item's top right corner: (240, 120 - 32)
        TouchViewsTest.drag(host, 240, 88);
        // A one-point drag is a tap on the handle.
        assertEquals(0, display.getItemCount());
    }

    @Test
    public void progressOverlaysShowWhileSomethingIsPending() throws Exception
    {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // forActivity returns one overlay per activity, placed in the content view and hidden
        // until something is watched.
        ProgressOverlay overlay = ProgressOverlay.forActivity(activity);
        assertSame(overlay, ProgressOverlay.forActivity(activity));
        assertSame(content, overlay.getParent());
        assertEquals(View.GONE, overlay.getVisibility());
        Object loading = new Object(), saving = new Object();
        overlay.addWatcher(loading);
        overlay.addWatcher(saving);
        // The overlay stays visible while any watcher remains and hides only when the last one is
        // removed.
        overlay.removeWatcher(loading);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.removeWatcher(saving);
        assertEquals(View.GONE, overlay.getVisibility());

        ProgressOverlay2 overlay2 = ProgressOverlay2.getOverlayFromActivity(activity);
        assertSame(overlay2, ProgressOverlay2.getOverlayFromActivity(activity));
        final boolean[] ran = {false};
        // addTask returns a wrapper around the runnable; the overlay shows at once and becomes the
        // last, topmost child of the content view.
        Runnable task = overlay2.addTask(new Runnable() {
            public void run() {
                ran[0] = true;
            }
        });
        assertEquals(View.VISIBLE, overlay2.getVisibility());
        assertSame(overlay2, content.getChildAt(content.getChildCount() - 1));
        // The wrapper runs on a pool thread. Await.until then waits for the overlay to be hidden,
        // and both checks after it depend on that wait.
        ThreadUtils.executeOnPool(task);
        Await.until(() -> overlay2.getVisibility() == View.GONE, Duration.ZERO);
        assertTrue(ran[0]);
        assertEquals(View.GONE, overlay2.getVisibility());
    }

    @Test
    public void gridImageViewShowsOneCellAndRedrawsItsDrawable()
    {
        // a src that a layout gives is taken in
        GridImageView view = new GridImageView(activity, Robolectric.buildAttributeSet().addAttribute(android.R.attr.src, "@android:color/white").build());
        activity.addContentView(view, new ViewGroup.LayoutParams(20, 10));
        view.setGridSize(1, 2);
        view.setOffset(0, 1);
        view.layout(0, 0, 20, 10);
        // Offset (0, 1) in a 1 by 2 grid over a 20 px width places the drawable's bounds on the
        // second 10 px cell, x 10 to 20.
        assertEquals(new Rect(10, 0, 20, 10), view.getDrawable().getBounds());

        // a new drawable shows at once, and its next frame comes when it asks
        shadowOf(view).clearWasInvalidated();
        ColorDrawable next = new ColorDrawable(Color.RED);
        view.setDrawable(next);
        assertTrue(shadowOf(view).wasInvalidated());
        final boolean[] ran = {false};
        // scheduleSelf reaches the view as the drawable's callback. The runnable firing after 100
        // ms of main looper time shows that the view posted it.
        next.scheduleSelf(() -> ran[0] = true, SystemClock.uptimeMillis() + 100);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(ran[0]);
    }

    @Test
    public void floatingLayoutLinesUpWithItsAnchorAndFollowsADrag()
    {
        View anchor = new View(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(50, 40);
        // The 50 by 40 anchor sits 200 px down in the content view.
        params.topMargin = 200;
        activity.addContentView(anchor, params);
        FloatingLayout floating = new FloatingLayout(activity);
        floating.animate = false;
        // anchored before it has a parent, it lines up once attached: its 100 px just above
        floating.setAnchor(anchor);
        floating.attachTo(anchor);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        int[] anchorAt = new int[2];
        // getLocationIn gives the anchor's position relative to the floating layout's parent, the
        // frame that getPosition also uses.
        FloatingLayout.getLocationIn(anchor, (View) floating.getParent(), anchorAt);
        assertEquals(anchorAt[1] - 100, floating.getPosition().y, 0.5);

        // the relayouts that the moves bring wait for the finger (the pan counts from the first move)
        floating.dispatchTouchEvent(TouchViewsTest.event(MotionEvent.ACTION_DOWN, 10, 10));
        floating.dispatchTouchEvent(TouchViewsTest.event(MotionEvent.ACTION_MOVE, 10, 40));
        floating.dispatchTouchEvent(TouchViewsTest.event(MotionEvent.ACTION_MOVE, 10, 70));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The pan counts from the first move at y = 40, so the drag adds 70 - 40 = 30 and moves
        // the top from 100 above the anchor to 70 above it.
        assertEquals(anchorAt[1] - 70, floating.getPosition().y, 0.5);
    }

    @Test
    public void imagePagerEmptiedWithNoUrlsDropsItsPages()
    {
        ViewPager pager = new ViewPager(activity);
        ImagePagerAdapter adapter = new ImagePagerAdapter();
        // A URL that cannot load still yields one page.
        adapter.setUrls(new String[]{"file:///missing/1.jpg"});
        pager.setAdapter(adapter);
        activity.addContentView(pager, new ViewGroup.LayoutParams(100, 100));
        ShadowLooper.idleMainLooper();
        assertEquals(1, pager.getChildCount());

        // Null URLs empty the adapter, and the pager removes its page.
        adapter.setUrls(null);
        ShadowLooper.idleMainLooper();
        assertEquals(0, pager.getChildCount());
    }

    @Test
    public void logoViewWithAPictureThatDoesNotLoadLeavesTheScreen()
    {
        // The picture at this path cannot load, so the logo removes itself and ends up with no
        // parent.
        IOLogoView logo = new IOLogoView(activity, activity.findViewById(android.R.id.content), "/missing/logo.png");
        assertNull(logo.getParent());
    }

    @Test
    public void cameraViewForwardsTheCamerasFramesSwitchesAndReleasesOnPause()
    {
        // With a front camera present, the view opens camera id 1 first.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);

        CameraView view = new CameraView(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        activity.getSignalManager().register(view);
        final List<String> frames = new ArrayList<>();
        view.setListener(new CameraView.CameraViewListener() {
            public void onReady(CameraView v) {}
            public void onCaptured(CameraView v, Bitmap b) {}
            public void onStopped(CameraView v) {}
            public void onError(CameraView v) {}
            public void onClose(CameraView v) {}
            public void onFrame(CameraView v, byte[] data, int w, int h) {
                frames.add(data.length + ":" + w + "x" + h);
            }
        }, true);

        // the front camera opens a second after the start; the camera stand-in then sends frames
        view.startCamera();
        // Frames are recorded only after startPreview has run the delayed open and the surface
        // callbacks.
        CameraPreview preview = startPreview(view);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Camera.Size size = preview.camera.getParameters().getPreviewSize();
        assertTrue(frames.size() >= 3);
        // The default NV21 preview uses 12 bits per pixel, so for example a 640 by 480 preview
        // gives 640 * 480 * 3 / 2 = 460800 bytes.
        assertEquals(size.width * size.height * 3 / 2 + ":" + size.width + "x" + size.height, frames.get(0));

        // Switching drops the preview, and the other camera is opened on the next delayed start.
        view.findViewById(R.id.switch_cam).performClick();
        assertNull(view.preview);
        startPreview(view);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // The camera is kept here because the preview field becomes null once the view is paused.
        Camera camera = view.preview.camera;
        controller.pause();
        assertNull(view.preview);
        assertTrue(shadowOf(camera).isReleased());
    }

    static CameraPreview startPreview(CameraView view)
    {
        // A second of main looper time lets the delayed open run, so the preview exists.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        CameraPreview preview = view.preview;
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(preview)).getFakeSurfaceHolder();
        // Looping over a copy keeps a callback that adds or removes holder callbacks from
        // disturbing the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
            callback.surfaceCreated(holder);
        // The surface is reported at the preview's own size, which starts the camera previewing.
        holder.emitSurfaceChanged(0, preview.previewWidth, preview.previewHeight);
        assertTrue(shadowOf(preview.camera).isPreviewing());
        return preview;
    }

    static Bitmap solid(int color)
    {
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    static int centre(View view)
    {
        // The view must already be laid out: a zero width or height makes Bitmap.createBitmap
        // throw.
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        return screen.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }
}
