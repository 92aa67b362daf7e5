/*
 * Custom view that draws a circle centred in its bounds, sized to the smaller side minus room for
 * the selection ring. A non-zero fill colour draws a filled disc, and a fill of 0 draws a light
 * gray outline whose width follows the ring width. The ring width and colour come from
 * setSelectedStroke, which setSelectedBorder forwards to, and onDraw adds the ring only while
 * isSelected() and the width is above zero.
 */
package com.selverel.cyzone.maquilladorvirtual.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A circle filled with one color; a fill of 0 draws an empty outline instead. While the view is
 * selected a ring of the configured width and color is drawn around it.
 */
public class ColorCircleView extends View {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int fillColor = 0;

    public ColorCircleView(Context context) {
        super(context);
        // A STROKE paint starts with width 0, so no ring is drawn until setSelectedStroke gives a
        // width.
        ringPaint.setStyle(Paint.Style.STROKE);
    }

    public void setFillColor(int color) {
        fillColor = color;
        // invalidate schedules a redraw so the new fill appears on the next frame.
        invalidate();
    }

    public void setSelectedStroke(int width, int color) {
        ringPaint.setStrokeWidth(width);
        ringPaint.setColor(color);
        invalidate();
    }

    public void setSelectedBorder(int width, int color) {
        setSelectedStroke(width, color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float ring = ringPaint.getStrokeWidth();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Shrinking by the ring width leaves room for the ring; in a 100 x 80 view with ring 6, cx
        // is 50, cy is 40 and radius is 34, and the ring is drawn at radius 37, covering 34 to 40,
        // so it just touches the shorter side.
        float radius = Math.min(cx, cy) - ring;

        if (fillColor != 0) {
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(fillColor);
        } else {
            fillPaint.setStyle(Paint.Style.STROKE);
            // Half the ring width but at least 1 px, so with ring 0 the outline is still 1 px
            // wide.
            fillPaint.setStrokeWidth(Math.max(1f, ring / 2f));
            fillPaint.setColor(Color.LTGRAY);
        }
        canvas.drawCircle(cx, cy, radius, fillPaint);

        if (isSelected() && ring > 0) {
            canvas.drawCircle(cx, cy, radius + ring / 2f, ringPaint);
        }
    }
}
