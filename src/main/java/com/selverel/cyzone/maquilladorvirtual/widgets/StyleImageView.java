/*
 * An ImageView that, while selected, draws an unfilled rectangle around its bounds in the width
 * and color given to setStroke. Every constructor puts the paint in stroke mode, so the rectangle
 * is an outline.
 */
package com.selverel.cyzone.maquilladorvirtual.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class StyleImageView extends ImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StyleImageView(Context context) {
        super(context);
        initPaint();
    }

    public StyleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public StyleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setStroke(int stroke, int color)
    {
        this.paint.setStrokeWidth(stroke);
        this.paint.setColor(color);
        // The border only shows on a redraw, so a change must trigger one.
        invalidate();
    }

    @Override
    public void draw(Canvas canvas)
    {
        // The image is drawn first so the border lies on top of it.
        super.draw(canvas);
        if( isSelected() )
        {
            // The stroke is centred on the canvas edges, so about half its width falls outside the
            // view.
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
        }
    }
}
