/*
 * Draws the latest Frame onto a SurfaceView, scaled so it covers the surface without distortion
 * and clipped to a rectangle given in fractions of the surface size. The SurfaceHolder callbacks
 * keep the holder field current, and drawing is skipped while no surface exists. setFrame converts
 * the frame into a reused ARGB bitmap and draws it under a blocking lock. Clip changes redraw only
 * when that lock is free, so they never wait behind frame rendering.
 */
package com.selverel.libs.livefacetracking.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.selverel.libs.bitmap.BitmapUtils;
import com.selverel.libs.livefacetracking.results.Frame;
import com.selverel.libs.livefacetracking.utils.BitmapConverter;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Renders Frame objects to the surface. The drawn image can be clipped to a rectangle
 * relative to the surface, so if you want to show the left half, you can use
 * a rect with coordinates {@code 0, 0, 0.5, 1}.
 */
public class BeforeSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    final static private String TAG = "BeforeSurfaceView";

    /**
     * Chooses which edge the visible part is anchored to in setVisibleAmount.
     */
    public static enum Side {
        LEFT,
        RIGHT
    }

    private SurfaceHolder holder;

    private final Object clipLock = new Object();
    /**
     * Held as fractions of the surface, not pixels. It is replaced under clipLock and copied out
     * by getRelativeClipRect, so drawFrame works on a snapshot that later setters cannot change
     * mid-draw.
     */
    private RectF relativeClipRect = new RectF(0, 0, 1, 1);
    private Side visibleSide = Side.LEFT;

    /**
     * Reused while the frame size stays the same; setFrame writes into it, and drawFrame reads it
     * through a local copy of the reference.
     */
    Bitmap frameBitmap;
    /**
     * Serializes drawFrame: setFrame waits for this lock, while clip changes skip drawing when it
     * is held.
     */
    Lock drawLock = new ReentrantLock();

    public BeforeSurfaceView(Context context) {
        super(context);
        registerCallback();
    }

    public BeforeSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerCallback();
    }

    public BeforeSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        registerCallback();
    }

    private void registerCallback() {
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;

        if (holder != null) {
            // The transparent format lets the areas outside the clip, which drawFrame clears to
            // transparent, stay see-through instead of opaque.
            holder.setFormat(PixelFormat.TRANSPARENT);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.holder = holder;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so that drawFrame and clearSurface stop locking canvases on a surface that is
        // gone.
        this.holder = null;
    }

    public void setRelativeClipRect(final RectF rect) {
        synchronized (clipLock) {
            relativeClipRect = rect;
        }

        // If a draw is running, nothing is drawn here and the new clip shows with the next frame.
        drawIfUnlocked();
    }

    public RectF getRelativeClipRect() {
        synchronized (clipLock) {
            return new RectF(relativeClipRect);
        }
    }

    public void setVisibleSide(final Side side) {
        this.visibleSide = side;
    }

    public void setVisibleAmount(final float amount) {
        // Clamped to 0..1. For example, 0.3 with LEFT gives the clip 0,0,0.3,1 (left 30% shown),
        // and with RIGHT gives 0.3,0,1,1 (right 70% shown).
        final float visibleProgress = Math.min(1, Math.max(0, amount));

        if (visibleSide == Side.LEFT) {
            setRelativeClipRect(new RectF(0, 0, visibleProgress, 1));
        }
        else {
            setRelativeClipRect(new RectF(visibleProgress, 0, 1, 1));
        }
    }

    public void setFrame(final Frame frame) {

        if (frame != null && frame.isValid()) {

            // A new bitmap is allocated only when the frame size changes; otherwise the existing
            // one is overwritten in place.
            if (frameBitmap == null
                || frameBitmap.getWidth() != frame.width
                || frameBitmap.getHeight() != frame.height) {
                frameBitmap = BitmapUtils.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888);
            }

            BitmapConverter.copyRgbToBitmap(frame.width, frame.height, frame.data, frameBitmap);

            // Blocks until any clip-triggered draw finishes, so each valid frame passed in gets
            // drawn.
            drawWithLock();

        }

    }

    private void drawIfUnlocked() {
        if (drawLock.tryLock()) {
            try {
                drawFrame();
            }
            finally {
                drawLock.unlock();
            }
        }
    }

    private void drawWithLock() {
        drawLock.lock();

        try {
            drawFrame();
        }
        finally {
            drawLock.unlock();
        }
    }

    private void drawFrame() {
        // The fields are read once into locals, so the checks and the drawing use the same bitmap
        // and holder even if the fields change meanwhile.
        final Bitmap bitmap = frameBitmap;
        if (bitmap == null) return;

        final SurfaceHolder holder = this.holder;
        if (holder == null) return;

        final RectF clipRect = getRelativeClipRect();
        final Canvas canvas = holder.lockCanvas();

        if (canvas != null) {

            // The whole surface is cleared first, because only the clipped area is drawn and the
            // rest would otherwise keep old pixels.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);

            final Rect rect = holder.getSurfaceFrame();
            final float dstW = rect.width();
            final float dstH = rect.height();
            final Matrix matrix = computeMatrix(bitmap.getWidth(), bitmap.getHeight(), dstW, dstH);

            canvas.save();
            // The relative clip is turned into surface pixels; for example, clip 0,0,0.5,1 on a
            // 1080x1920 surface gives 0,0,540,1920.
            canvas.clipRect(
                Math.round(clipRect.left * dstW), Math.round(clipRect.top * dstH),
                Math.round(clipRect.right * dstW), Math.round(clipRect.bottom * dstH)
            );
            canvas.drawBitmap(bitmap, matrix, null);
            canvas.restore();

            try {
                holder.unlockCanvasAndPost(canvas);
            }
            catch (final IllegalArgumentException ex) {
                ex.printStackTrace();
            }

        }

    }

    /**
     * Center-crop: one uniform scale makes the bitmap cover the destination, and the overflowing
     * axis is centered. For example, a 640x480 source on a 1080x1920 surface: 640*1920 exceeds
     * 1080*480, so scale = 1920/480 = 4. The scaled width 2560 gives dx = (1080-2560)/2 = -740,
     * and the translation becomes (int)(-739.5) = -739.
     */
    private Matrix computeMatrix(
        final float srcWidth, final float srcHeight,
        final float dstWidth, final float dstHeight) {

        float scale;
        float dx;
        float dy;

        final Matrix matrix = new Matrix();

        // A zero or negative source size returns the identity matrix, which avoids dividing by
        // zero.
        if (srcWidth <= 0 || srcHeight <= 0) {
            return matrix;
        }

        if (srcWidth * dstHeight > dstWidth * srcHeight) {
            scale = dstHeight / srcHeight;
            dx = (dstWidth - scale * srcWidth) * 0.5f;
            dy = 0;
        }
        else {
            scale = dstWidth / srcWidth;
            dx = 0;
            dy = (dstHeight - scale * srcHeight) * 0.5f;
        }

        matrix.setScale(scale, scale);
        matrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));

        return matrix;
    }

    public void clearSurface() {
        final SurfaceHolder holder = this.holder;
        if (holder == null) return;

        final Canvas canvas = holder.lockCanvas();

        if (canvas != null) {
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);

            try {
                holder.unlockCanvasAndPost(canvas);
            }
            catch (final IllegalArgumentException ex) {
                ex.printStackTrace();
            }

        }

    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        // The view is hidden first and then cleared; the clearing does nothing if the surface has
        // already been destroyed.
        setVisibility(View.GONE);
        clearSurface();
    }

}
