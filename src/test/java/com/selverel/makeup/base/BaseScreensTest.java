/*
 * Walks AdjustView, the face point editor, through its eye and mouth steps by clicking its buttons
 * and dragging its dots, and checks what it writes back into an AdjustFacePoints; also covers
 * LoadingLayout's show and hide counting and the out-of-memory toast. Every click is followed by
 * idle(), which runs the looper until the step's zoom has landed, so screen positions computed
 * from the dot view's matrix match what the view shows. The face is synthetic, with eye and mouth
 * points on ellipses at known places, so dragged indices and values can be checked by hand.
 */
package com.selverel.makeup.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.selverel.cyzone.maquilladorvirtual.Await;
import com.selverel.cyzone.maquilladorvirtual.MainActivity;
import com.selverel.cyzone.maquilladorvirtual.R;
import com.selverel.libs.image.ZoomAnimator;
import com.selverel.libs.livefacetracking.results.FacePoints;
import com.selverel.libs.widget.dotview.DotView;
import com.selverel.makeup.base.layout.LoadingLayout;
import com.selverel.makeup.base.util.LayoutSizes;
import com.selverel.makeup.base.util.MemoryManager;
import com.selverel.makeup.base.widgets.adjustview.AdjustFacePoints;
import com.selverel.makeup.base.widgets.adjustview.AdjustView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BaseScreensTest
{
    final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final AdjustView adjustView = new AdjustView(activity);
    /**
     * Baseline points; edited gets a clone so this array keeps the unedited values to compare
     * against.
     */
    final float[] tracked = face();
    final AdjustFacePoints edited = new AdjustFacePoints(tracked.clone());
    /**
     * Set by the delegate when the view reports it has been hidden.
     */
    AdjustView hidden;

    /** Shows the view the way FaceTrackingManager does on a static frame. */
    void show()
    {
        activity.setContentView(adjustView);
        adjustView.setVisibility(View.GONE);
        adjustView.setDelegate(new AdjustView.Delegate() {
            @Override
            public void onHidden(AdjustView view)
            {
                hidden = view;
            }
        });
        adjustView.setMinZoom(LayoutSizes.minRatio);
        adjustView.setMaxZoom(LayoutSizes.maxRatio);
        // Lets the layout pass run before show() is called.
        idle();

        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffc08070);
        adjustView.setVisibility(View.INVISIBLE);
        adjustView.show(bitmap, new FacePoints(tracked), edited);
        adjustView.setVisibility(View.VISIBLE);
        idle();
    }

    @Test
    public void stepsThroughEyesAndMouthAndHandsBackTheDraggedPoints()
    {
        show();
        assertEquals(activity.getString(R.string.mv_adjust_bottom_bar_left_eye_text), text(R.id.adjust_bottom_bar_text));
        assertEquals(View.GONE, view(R.id.adjust_bottom_mouth_bar_layout).getVisibility());
        // Left-eye dot 0 is float index 4, at (60 - 12, 80) = (48, 80); it moves by (10, -6).
        dragDot(0, 0, 10, -6);
        click(R.id.adjust_bottom_bar_next_button_click_view);

        assertEquals(activity.getString(R.string.mv_adjust_bottom_bar_right_eye_text), text(R.id.adjust_bottom_bar_text));
        // Checked once Next has left the step: 48 + 10 and 80 - 6.
        assertEquals(48 + 10, edited.points[4], 0.01);
        assertEquals(80 - 6, edited.points[5], 0.01);
        click(R.id.adjust_bottom_bar_next_button_click_view);

        assertEquals(activity.getString(R.string.mv_adjust_bottom_bar_mouth_text), text(R.id.adjust_bottom_bar_text));
        assertEquals(View.VISIBLE, view(R.id.adjust_bottom_mouth_bar_layout).getVisibility());
        assertEquals(1, dots().getCurvesCount());
        // Yes turns on the inner mouth step, which adds a second curve.
        click(R.id.adjust_bottom_mouth_bar_yes_button_click_view);

        assertEquals(activity.getString(R.string.mv_adjust_bottom_bar_inner_mouth_text), text(R.id.adjust_bottom_bar_text));
        assertTrue(view(R.id.adjust_bottom_mouth_bar_yes_button_layout).isSelected());
        assertEquals(2, dots().getCurvesCount());
        // Inner-mouth dot 2 is float index 40 + 4 = 44; at angle π/2 it sits at (100, 150 - 5) =
        // (100, 145) and moves up 3.
        dragDot(1, 2, 0, -3);
        click(R.id.adjust_bottom_bar_next_button_click_view);

        // The last Next hides the view and calls the delegate.
        assertSame(adjustView, hidden);
        assertEquals(View.GONE, adjustView.getVisibility());
        assertTrue(edited.innerEnabled);
        assertEquals(145 - 3, edited.points[44 + 1], 0.01);
        // Index 12 is the right eye's first x, never dragged, so it keeps the tracked value.
        assertEquals(tracked[12], edited.points[12], 0.01);
    }

    @Test
    public void resetAndAClosedMouthDropTheEdits()
    {
        show();
        // Left-eye dot 1 moves, then reset discards the move before the steps go on.
        dragDot(0, 1, 5, 5);
        click(R.id.adjust_bottom_bar_reset_button);
        click(R.id.adjust_bottom_bar_next_button_click_view);
        click(R.id.adjust_bottom_bar_next_button_click_view);
        click(R.id.adjust_bottom_mouth_bar_yes_button_click_view);
        dragDot(1, 0, 0, 8);
        // No after an inner-mouth drag turns the inner mouth off and drops that drag.
        click(R.id.adjust_bottom_mouth_bar_no_button_click_view);
        assertTrue(view(R.id.adjust_bottom_mouth_bar_no_button_layout).isSelected());
        // Hiding before the last step still reaches the delegate.
        adjustView.hide();

        assertSame(adjustView, hidden);
        assertFalse(edited.innerEnabled);
        // Every point equals the tracked one: neither edit survived.
        assertArrayEquals(tracked, edited.points, 0.01f);
    }

    @Test
    public void loadingLayoutShowsUntilTheLastHide()
    {
        LoadingLayout loading = new LoadingLayout(activity, null);
        activity.setContentView(loading);
        loading.show();
        loading.show();
        // Two shows need two hides: after one hide2 the layout stays visible.
        loading.hide2();
        assertEquals(View.VISIBLE, loading.getVisibility());
        loading.hide2();
        assertEquals(View.GONE, loading.getVisibility());
        assertFalse(loading.isShowing());

        loading.showFull();
        // After showFull, show and hide2 leave it up; only hideFull2 hides it.
        loading.show();
        loading.hide2();
        // idle lets posted visibility changes run before the check.
        idle();
        assertEquals(View.VISIBLE, loading.getVisibility());
        loading.hideFull2();
        idle();
        assertEquals(View.GONE, loading.getVisibility());
        assertFalse(loading.isShowing());
    }

    @Test
    public void outOfMemoryToastsFromAnyThread() throws InterruptedException
    {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run()
            {
                // Called off the main thread; the toast appears only after the main looper idles.
                MemoryManager.onOutOfMemory(false);
            }
        });
        worker.start();
        // join makes sure the call has happened before the looper is run.
        worker.join();
        idle();
        assertEquals(activity.getString(R.string.toast_nomem_message), ShadowToast.getTextOfLatestToast());
    }

    /** Drags dot i of the given curve by (dx, dy) picture pixels, starting on the dot on screen. */
    void dragDot(int curve, int i, float dx, float dy)
    {
        DotView dots = dots();
        Matrix m = new Matrix();
        dots.copyMatrixTo(m);
        // Point and delta share the array: indices 0-1 are mapped as a point, 2-3 as a vector, so
        // the zoom scales the delta but the translation does not shift it.
        float[] p = {(float) dots.getCurvePoints(curve)[i].x, (float) dots.getCurvePoints(curve)[i].y, dx, dy};
        m.mapPoints(p, 0, p, 0, 1);
        m.mapVectors(p, 2, p, 2, 1);
        dots.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, p[0], p[1]));
        // A 1-pixel move first starts the drag, since DotView counts from where the finger starts
        // moving; the next move then adds exactly the mapped (dx, dy).
        dots.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, p[0] + 1, p[1]));
        dots.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, p[0] + 1 + p[2], p[1] + p[3]));
        dots.dispatchTouchEvent(event(MotionEvent.ACTION_UP, p[0] + 1 + p[2], p[1] + p[3]));
    }

    static MotionEvent event(int action, float x, float y)
    {
        // Single-pointer event with zero times and meta state.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    DotView dots()
    {
        return (DotView) view(R.id.adjust_dv_dots);
    }

    View view(int id)
    {
        return adjustView.findViewById(id);
    }

    String text(int id)
    {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id)
    {
        // performClick returns false when no click listener is set, which fails the test.
        assertTrue(view(id).performClick());
        idle();
    }

    /**
     * Lets the 500 ms zoom to the step finish: ZoomAnimator's ticks come from a timer thread through
     * the main looper, and the first one after the clock has passed the zoom's end lands it on its
     * end rect, however late the thread runs.
     */
    void idle()
    {
        // 600 ms of looper time passes the 500 ms zoom's end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // zoomAnimator and its rects are private and read by reflection; no animator means nothing
        // to wait for.
        Await.until(() -> {
            ZoomAnimator zoom = getField(adjustView, "zoomAnimator");
            return zoom == null || getField(zoom, "currentRect").equals(getField(zoom, "endRect"));
        }, Duration.ofMillis(20));
        // Runs whatever the final tick posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 130 floats: eyes at (60,80) and (140,80), outer mouth around (100,150), inner mouth within it. */
    static float[] face()
    {
        // 130 floats are 65 points, all set to (100, 110) before the eyes and mouth overwrite
        // theirs.
        float[] f = new float[130];
        for (int i = 0; i < 130; i += 2) {
            f[i] = 100;
            f[i + 1] = 110;
        }
        // start is a float index and n a point count: left eye 4..11, right eye 12..19, outer
        // mouth 20..39, inner mouth 40..55.
        ellipse(f, 4, 4, 60, 80, 12, 6);
        ellipse(f, 12, 4, 140, 80, 12, 6);
        ellipse(f, 20, 10, 100, 150, 30, 12);
        ellipse(f, 40, 8, 100, 150, 20, 5);
        return f;
    }

    /** From the leftmost point over the top, the order in which DotView keeps a closed curve. */
    static void ellipse(float[] f, int start, int n, float cx, float cy, float rx, float ry)
    {
        for (int k = 0; k < n; k++) {
            // Angle 0 gives (cx - rx, cy), the leftmost point; subtracting the sine puts k = n / 4
            // at the top, since y grows downward.
            double a = 2 * Math.PI * k / n;
            f[start + 2 * k] = cx - (float) (rx * Math.cos(a));
            f[start + 2 * k + 1] = cy - (float) (ry * Math.sin(a));
        }
    }
}
