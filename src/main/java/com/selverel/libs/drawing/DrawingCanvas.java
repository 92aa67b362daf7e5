/*
 * Exposes an imperative, path-based drawing surface over an ARGB_8888 bitmap of fixed size. A
 * single Paint and a single current Path are shared across calls. beginPath must run before any
 * path call, because path starts null. Styles set by the stroke and fill methods persist on the
 * paint, and save, restore, translate and scale affect every later draw until they are undone.
 */
package com.selverel.libs.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

public class DrawingCanvas {
    Paint paint = null;
    Path path = null;
    Bitmap bitmap;
    Canvas canvas;

    public DrawingCanvas(int width, int height) {
        paint = new Paint();
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    void release() {

    }

    public static DrawingCanvas create(int width, int height) {
        return new DrawingCanvas(width, height);
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    /**
     * Discards the previous path, so each shape starts empty.
     */
    public void beginPath() {
        path = new Path();
    }

    public void moveTo(float x, float y) {
        path.moveTo(x, y);
    }

    public void quadTo(float x1, float y1, float x2, float y2) {
        path.quadTo( x1, y1, x2, y2);
    }

    /**
     * The third and fourth arguments are width and height. For example, (10, 20, 30, 40) gives the
     * rect from 10,20 to 40,60.
     */
    public void addOval(float x1, float y1, float x2, float y2) {
        RectF rect = new RectF( x1, y1, x1 + x2, y1 + y2 );
        path.addOval( rect, Path.Direction.CCW );
    }

    public void setStrokeWidth(float value) {
        paint.setStrokeWidth(value);
    }

    public void closePath() {
        path.close();
    }

    /**
     * Floods the current clip with the paint's color and settings.
     */
    public void fillCanvas() {
        canvas.drawPaint( paint );
    }

    public void strokePath() {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath( path, paint );
    }

    public void fillPath() {
        paint.setStyle( Paint.Style.FILL );
        canvas.drawPath( path, paint );
    }

    public void fillAndStrokePath() {
        paint.setStyle( Paint.Style.FILL_AND_STROKE );
        canvas.drawPath( path, paint );
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    /**
     * Unlike addOval, x2 and y2 are the right and bottom edges; the whole source bitmap is scaled
     * to fit that rectangle.
     */
    public void drawBitmap(Bitmap srcBitmap, float x1, float y1, float x2, float y2) {
        Rect src  = new Rect( 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight() );
        RectF dest = new RectF( x1, y1, x2, y2 );
        canvas.drawBitmap( srcBitmap, src, dest, null );
    }

    public void save() {
        canvas.save();
    }

    public void restore() {
        canvas.restore();
    }

    public void translate(float dx, float dy) {
        canvas.translate(dx, dy);
    }

    public void scale(float sx, float sy) {
        canvas.scale(sx, sy);
    }
}
