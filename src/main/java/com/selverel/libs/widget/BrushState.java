/*
 * Keeps an offscreen bitmap that touch input paints into, and draws that bitmap stretched over its
 * bounds as a Drawable. reset must run with a positive size before addPoint can paint, because it
 * creates the canvas; recycle drops the bitmap and canvas again. addPoint handles one gesture: a
 * down starts a stroke, an up with no accepted moves draws a dot, and moves pass through history
 * into smoothed, where a window of three smoothed points yields one cubic segment. The control
 * point computed at the end of one segment becomes the first control point of the next, so
 * consecutive curves leave and enter a joint along one tangent. The drawn flag records any
 * painting until takeDrawn reads it.
 */
package com.selverel.libs.widget;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;

import com.selverel.geometry.CurveGraph;
import com.selverel.geometry.Vector2D;
import com.selverel.libs.bitmap.BitmapUtils;

/**
 * Just the raw pixelpainting part
 */
class BrushState extends Drawable {
    private static final String TAG = "BitmapPaintDrawable";

    Bitmap bitmap;

    Paint strokePaint = new Paint();
    Paint bitmapPaint = new Paint();
    Rect srcRect = new Rect();
    Canvas canvas = null;

    /**
     * applyStyle accepts only this exact instance, so callers must mutate it in place and then
     * call applyStyle.
     */
    BitmapPaintView.BrushSettings strokeStyle = new BitmapPaintView.BrushSettings();
    PorterDuffXfermode eraseMode = null;
    int pointCount;
    boolean drawn = false;

    Vector2D anchor = new Vector2D();
    Vector2D prevPoint = new Vector2D();
    Vector2D ctrlPoint1 = new Vector2D();
    Vector2D ctrlPoint2 = new Vector2D();
    Vector2D tangent = new Vector2D();

    /**
     * Filled lazily on the first addPoint call and reused for every segment afterwards.
     */
    Vector2D[] window = new Vector2D[3];
    Path path = new Path();
    CurveGraph history = new CurveGraph(5);
    CurveGraph smoothed = new CurveGraph(5);

    Paint shadowPaint = new Paint();

    Vector2D dirIn = new Vector2D();
    Vector2D dirOut = new Vector2D();


    public BrushState() {
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Style.STROKE);
        strokePaint.setStrokeCap(Cap.ROUND);
        strokePaint.setStrokeJoin(Join.ROUND);

        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);

        // Passes the instance's own settings, which is what the identity check in applyStyle
        // requires.
        applyStyle(strokeStyle);
    }


    /**
     * Creates, or clears, the painting.
     */
    public void reset(int width, int height, Config cfg) {

        // An existing bitmap is kept and only cleared when size and config match; otherwise it is
        // recycled and replaced.
        if (bitmap != null) {
            if (bitmap.getHeight() != height ||
                    bitmap.getWidth() != width ||
                    bitmap.getConfig() != cfg) {

                bitmap.recycle();
                bitmap = null;
            }
        }

        // A zero or negative dimension leaves no bitmap or canvas, so addPoint returns false until
        // a valid reset.
        if (width > 0 && height > 0) {
            if (bitmap == null) {

                bitmap = BitmapUtils.createBitmap(width, height, cfg);
            }

            canvas = new Canvas(bitmap);
            canvas.drawColor(0, Mode.CLEAR);
            Log.d(TAG, "cleared painting");
        } else {
            bitmap = null;
            canvas = null;
        }

    }


    @Override
    public void draw(Canvas canvas) {
        if (bitmap != null) {
            final Rect srcR = srcRect;
            // The source rect is reused across draws and always covers the whole bitmap, which is
            // scaled to the bounds.
            srcR.set(0, 0, bitmap.getWidth(), bitmap.getHeight());

            canvas.drawBitmap(bitmap, srcR, getBounds(), bitmapPaint);
        }
    }


    @Override
    public int getOpacity() {
        return 0;
    }


    /**
     * Updates the paint style.
     */
    public void applyStyle(BitmapPaintView.BrushSettings style) {

        if (style != strokeStyle)
            throw new RuntimeException("WTTT");

        strokePaint.setColor(style.color);

        strokePaint.setStrokeWidth(style.size);

        if (style.erase) {
            strokePaint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
        } else {
            // With eraseMode null this removes the CLEAR transfer mode, so strokes paint color
            // normally again.
            strokePaint.setXfermode(eraseMode);
        }
    }


    /**
     * Returns and clears the drawn flag.
     */
    public boolean takeDrawn() {
        // Lets the caller poll whether anything was painted since its last check.
        boolean d = drawn;
        drawn = false;
        return d;
    }


    /**
     * Draws the path on a touch event
     */
    public boolean addPoint(final Vector2D mark, int motionAction) {


        boolean drawnSegment = false;
        // Nothing can be painted before reset has created a canvas or after recycle.
        if (canvas == null)
            return false;


        if (window[0] == null) {
            for (int i = 0; i < window.length; i++)
                window[i] = new Vector2D();
        }

        if (motionAction == MotionEvent.ACTION_DOWN) {
            pointCount = 1;

            anchor.setFrom(mark);
            prevPoint.setZero();

            history.clear();
            history.addPoint(mark.x, mark.y);

            smoothed.clear();
            smoothed.addPoint(mark.x, mark.y);

            ctrlPoint1.setZero();

            return false;

        } else if (motionAction == MotionEvent.ACTION_UP && pointCount == 1) {

            // a single tap draws a dot
            strokePaint.setStyle(Style.FILL);
            canvas.drawCircle(mark.x, mark.y, 0.5f * strokeStyle.size, strokePaint);
            strokePaint.setStyle(Style.STROKE);
            drawn = true;
            return false;

        } else {

            // Moves within 2 units of the last anchor are dropped without counting, and the anchor
            // advances only after a segment is drawn.
            if (anchor.isWithinDistance(mark, 2.0f))
                return false;

            float w;
            {
                history.addPoint(mark.x, mark.y);
                pointCount++;

                // Evaluates to 0.6, the weight of window[2] when seeding the first control point.
                w = 1.0f - 1 * 0.4f;
            }

            // Smoothed points start with the third accepted point, and a segment needs three of
            // them.
            if (pointCount >= 3) {

                smoothed.addPoint(history.smoothedX(-2), history.smoothedY(-2));

                if (smoothed.getCount() < 3)
                    return false;

                path.rewind();

                window[0].set((float) smoothed.rawX(-3), (float) smoothed.rawY(-3));
                window[1].set((float) smoothed.rawX(-2), (float) smoothed.rawY(-2));
                window[2].set((float) smoothed.rawX(-1), (float) smoothed.rawY(-1));


                // A near-zero ctrlPoint1 marks the first segment of a stroke; with window[1] (0,0)
                // and window[2] (10,0) the seed is (6,0).
                if (ctrlPoint1.lengthSquared() < 0.1d)
                    ctrlPoint1.set(.4f * window[1].x + w * window[2].x,
                            .4f * window[1].y + w * window[2].y);


                dirIn.setDifference(window[1], window[0]);
                dirOut.setDifference(window[1], window[2]);
                // Angle in radians at window[1] between the two neighbours: a straight run gives
                // about pi, a sharp reversal near 0.
                final float angle = (float) Math.acos(dirOut.dot(dirIn) / (dirOut.length() * dirIn.length()));


                // The segment runs from window[0] to window[1]; window[2] only shapes the tangent
                // at its end.
                path.moveTo(window[0].x, window[0].y);

                // Below 45 degrees the turn is too sharp to average, so the outgoing direction
                // alone is used.
                if (angle < 45 * (float) Math.PI / 180) {

                    tangent.setDifference(window[2], window[1]);

                } else {

                    // average of both directions, each scaled by the other's length
                    final float linMag = dirIn.length();
                    final float ctlMag = dirOut.length();
                    dirOut.normalize();
                    dirIn.normalize();
                    dirOut.scale(-1);
                    dirIn.scale(ctlMag);
                    dirOut.scale(linMag);
                    tangent.setFrom(dirIn);
                    tangent.add(dirOut);
                    tangent.scale(0.5f);
                }

                ctrlPoint2.setFrom(window[1]);
                ctrlPoint2.subtract(window[0]);
                final float mag = ctrlPoint2.length();

                ctrlPoint2.setFrom(window[1]);
                tangent.normalize();
                // The control point sits 0.4 of the segment length back along the tangent; for
                // (0,0),(10,0),(20,0) the tangent is (1,0), so ctrlPoint2 is (6,0).
                tangent.scale(-mag * .4f);
                ctrlPoint2.add(tangent);

                path.cubicTo(ctrlPoint1.x, ctrlPoint1.y, ctrlPoint2.x, ctrlPoint2.y,
                        window[1].x, window[1].y);

                canvas.drawPath(path, strokePaint);
                drawn = true;
                drawnSegment = true;

                shadowPaint.setColor(0xFF000000);

                anchor.setFrom(mark);
                prevPoint.setFrom(mark);
                prevPoint.subtract(ctrlPoint1);


                // dirIn and dirOut were already scaled above, so this rebuilds the same tangent as
                // for ctrlPoint2.
                if (angle < 45 * (float) Math.PI / 180) {
                    tangent.setDifference(window[2], window[1]);
                } else {
                    tangent.setFrom(dirIn);
                    tangent.add(dirOut);
                    tangent.scale(0.5f);
                }
                tangent.normalize();

                // first control point of the next segment
                ctrlPoint1.setDifference(window[2], window[1]);

                // Mirrors ctrlPoint2 across window[1], forward along the tangent by 0.4 of the
                // next segment length; the example gives ctrlPoint1 (14,0).
                final float mag2 = 0.4f * ctrlPoint1.length();
                ctrlPoint1.setFrom(window[1]);
                tangent.scale(mag2);
                ctrlPoint1.add(tangent);
            }


            return drawnSegment;
        }
    }


    @Override
    public void setAlpha(int alpha) {
        bitmapPaint.setAlpha(alpha);
    }


    @Override
    public void setColorFilter(ColorFilter cf) {
        bitmapPaint.setColorFilter(cf);
    }


    /**
     * Nulling the canvas makes later addPoint calls return false until reset builds a new bitmap.
     */
    public void recycle() {
        if (bitmap != null) {
            canvas = null;
            bitmap.recycle();
            bitmap = null;
        }
    }


    @Override
    public int getIntrinsicWidth() {
        // -1 is the Drawable convention for having no intrinsic size.
        return bitmap == null ? -1 : bitmap.getWidth();
    }


    @Override
    public int getIntrinsicHeight() {
        return bitmap == null ? -1 : bitmap.getHeight();
    }
}
