/*
 * Animates a ScrollZoomView from one content rectangle to another. A java.util.Timer fires every
 * intervalMillis and posts onTick to a Handler, so ticks run on the thread that built this object.
 * Each tick turns elapsed time into a fraction of the duration, eases it, interpolates the
 * rectangle and calls zoomToRect. Each animate call cancels the running Timer and starts a new
 * one, and the Timer is cancelled once the fraction reaches 1.
 */
package com.selverel.libs.image;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;

import com.selverel.libs.widget.ScrollZoomView;
import com.selverel.utils.ElapsedTimer;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class ZoomAnimator {

    public static enum Easing {
        LINEAR,
        ACCELERATE,
        DECCELERATE
    }

    static final String TAG = ZoomAnimator.class.getSimpleName();
    /**
     * Replaced in startTimer, because a cancelled Timer cannot schedule further tasks.
     */
    Timer timer = new Timer(false);
    /**
     * Bound to the constructing thread's looper.
     */
    Handler handler = new Handler();
    WeakReference<ScrollZoomView> view;
    RectF startRect, endRect, currentRect;
    ElapsedTimer stopwatch;
    /**
     * -1 until animate sets a duration.
     */
    long durationMillis = -1;
    /**
     * 20 ms gives about 50 ticks per second.
     */
    long intervalMillis = 20;
    Easing easing = Easing.LINEAR;

    public ZoomAnimator (ScrollZoomView view) {
        stopwatch = new ElapsedTimer();
        this.view = new WeakReference<ScrollZoomView>(view);
        endRect = new RectF();
        startRect = new RectF();
        currentRect = new RectF();
    }

    public void setEasing(Easing easing) {
        this.easing = easing;
    }

    /**
     * go from current view rect to endRect
     */
    public void animateTo(RectF endRect, int durationMillis) {
        // When the view has been collected, getVisibleRect returns null and animate does nothing.
        RectF startRect = getVisibleRect();
        animate(startRect, endRect, durationMillis);
    }

    public void animate(RectF startRect, RectF endRect, int durationMillis) {
        if (startRect != null) {
            this.durationMillis = durationMillis;
            this.startRect.set(startRect);
            this.endRect.set(endRect);
            // Reset before the timer starts, so the first tick sees about zero elapsed.
            stopwatch.reset();
            startTimer();
        }
    }

    private ScrollZoomView getView() {
        return view != null ? view.get() : null;
    }

    private void onTick() {
        ScrollZoomView view = getView();
        if (view != null) {
            // Example: 150 ms into a 300 ms animation gives 0.5. A zero duration first gives NaN
            // at 0 ms (interpolated as 0, the start), then Infinity, which ends at the end
            // rectangle. A negative duration cancels without moving.
            double t = (double)stopwatch.elapsedMillis() / durationMillis;
            if (t < 0.0) {
                timer.cancel();
            } else {
                if (t >= 1.0) {
                    timer.cancel();
                    t = 1.0;
                }
                interpolate(t);
                // Each tick hands zoomToRect the same reused currentRect.
                view.zoomToRect(currentRect, true, 0);
            }
        }
    }

    private void startTimer() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onTick();
                    }
                });
            }
        };
        timer.cancel();
        timer = new Timer(false);
        // Zero delay, so the first tick is posted at once.
        timer.schedule(task, 0, intervalMillis);
    }

    private RectF getVisibleRect() {
        RectF rect = null;
        ScrollZoomView view = getView();
        if (view != null) {
            rect = new RectF();
            rect.right = view.getWidth();
            rect.bottom = view.getHeight();
            Matrix matrix = new Matrix();
            view.copyMatrixTo(matrix);
            Matrix inverse = new Matrix();
            matrix.invert(inverse);
            // Mapping the view bounds through the inverse matrix gives the visible area in content
            // coordinates.
            inverse.mapRect(rect);
            // A view not laid out yet (one just made visible) shows nothing; once laid out, its
            // reset scale shows the whole content, so the zoom starts from there.
            if (rect.isEmpty()) {
                rect.set(0, 0, view.getContentWidth(), view.getContentHeight());
            }
        }
        return rect;
    }

    private void interpolate(double t) {
        // Clamps t to [0,1]; NaN fails both comparisons and ends up as 0.
        t = t >= 0.0 ? t : 0.0;
        t = t > 1.0 ? 1.0 : t;
        switch (easing) {
            case LINEAR:
                break;
            case ACCELERATE:
                // At the halfway point ACCELERATE gives 0.25, DECCELERATE about 0.707.
                t = t*t;
                break;
            case DECCELERATE:
                t = Math.sqrt(t);
                break;
        }
        // Each edge moves on its own, e.g. left 0 to 100 at eased t 0.5 gives 50.
        currentRect.left = (float)(startRect.left + (endRect.left - startRect.left) * t);
        currentRect.top = (float)(startRect.top + (endRect.top - startRect.top) * t);
        currentRect.right = (float)(startRect.right + (endRect.right - startRect.right) * t);
        currentRect.bottom = (float)(startRect.bottom + (endRect.bottom - startRect.bottom) * t);
    }

}
