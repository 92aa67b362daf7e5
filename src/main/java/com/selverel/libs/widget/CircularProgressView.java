/*
 * Draws a circular stroke whose sweep follows a progress value between 0 and 1. setProgress stores
 * the target in a Fraction and animates displayProgress toward it with an ObjectAnimator. The
 * animator writes through DisplayProgressProperty, which updates the field and posts a redraw on
 * each frame. onDraw turns displayProgress into the arc's sweep and start angle, inside bounds
 * computed in onSizeChanged.
 */
package com.selverel.libs.widget;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.selverel.geometry.MathUtils;
import com.selverel.libs.bitmap.ThreadUtils;
import com.selverel.libs.widget.fraction.Fraction;
import com.selverel.utils.DeviceInfo;

public class CircularProgressView extends View {
    
    Paint paint = new Paint();
    RectF arcBounds = new RectF();
    int strokeWidth = DeviceInfo.dpToPx(5);
    int strokeColor = 0xff2196f3;
    /**
     * The target value, while displayProgress is the animated value actually drawn.
     */
    Fraction progress = new Fraction(0,1);
    double displayProgress = 0;
    double startAngle = -90;
    ObjectAnimator animator;
    /**
     * A single decelerate interpolator shared by every instance.
     */
    static TimeInterpolator interpolator = new DecelerateInterpolator();
    
    public CircularProgressView(Context context) {
        super(context);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public CircularProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }
    
    public void onProgressChanged() {
        
    }
    
    public void setProgress(final Fraction progress) {
        
        // When ThreadUtils reports a non-UI thread, the call is wrapped in a Runnable handed to
        // ThreadUtils.runOnUiThreadSafely and this invocation returns, so animator work happens
        // only on the UI thread.
        if (!ThreadUtils.isOnUiThread()) {
            ThreadUtils.runOnUiThreadSafely(new Runnable() {
                @Override
                public void run() {
                    setProgress(progress);
                }
            });
            return;
        }
        
        this.progress.set(progress);
        // Cancelling first makes the new animation start from whatever value the old one had
        // reached.
        if (animator != null)
            animator.cancel();
        // zero case should go immediately
        if (this.progress.getNumerator() == 0) {
            displayProgress = 0;
        }        
        animator = ObjectAnimator.ofFloat(this, DisplayProgressProperty.getInstance(), (float)displayProgress, (float)this.progress.getValue());
        animator.setInterpolator(interpolator);
          
        // Duration scales with the distance left: going from 0.2 to 0.7 gives round(500 × 0.5) =
        // 250 ms, and a full 0 to 1 sweep takes 500 ms.
        long animDuration = Math.round(500*Math.abs((this.progress.getValue()-displayProgress)));
        // Any target within 0.0001 of zero gets a 1 ms duration, so a reset appears instant.
        if (MathUtils.withinTolerance(this.progress.getValue(), 0, 0.0001)) {
            animDuration = 1;
        }
                      
        animator.setDuration(animDuration);
        animator.start();
    }
    
    public void setProgress(double progress) {
        // Wraps the double as a Fraction over 1.
        setProgress(new Fraction(progress,1));
    }
    
    public double getProgress() {
        return progress.getValue();
    }
    

    
    public int getRadius() {
        // Half the shorter side minus one pixel. Unlike arcBounds, it ignores the stroke width.
        return Math.min(getWidth(), getHeight())/2-1;
    }
    
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The radius is inset by half the stroke so the stroke stays inside the view. For example,
        // with w=200, h=100 and a 10 px stroke: r = 50-5-1 = 44, the offsets are 56 and 6, and the
        // bounds are (56,6)-(144,94).
        int r = Math.min(w,h)/2-strokeWidth/2-1;
        int offsetX = w/2-r;
        int offsetY = h/2-r;
        arcBounds.set(offsetX, offsetY, offsetX+r*2, offsetY+r*2);
        postInvalidate();
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        float sweepAngle = (float)(displayProgress*360.0);
        // Values above 1 would sweep past a full turn, so the sweep is capped at one circle.
        if (sweepAngle > 360)
            sweepAngle = 360;
        
        paint.setColor(strokeColor);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        // The start moves twice as fast as the sweep grows. At progress 0.25 the sweep is 90 and
        // the start is 90; at 0 the arc begins at the top (-90).
        startAngle = 2.0*sweepAngle-90.0;
        canvas.drawArc(arcBounds, (float)startAngle, sweepAngle, false,  paint);
    }
    
    /**
     * Property adapter through which the ObjectAnimator reads and writes displayProgress as a
     * Float. Each set also posts an invalidate, so every animation frame redraws.
     */
    static class DisplayProgressProperty extends Property<CircularProgressView, Float> {
        
        private static DisplayProgressProperty instance = new DisplayProgressProperty();

        public static DisplayProgressProperty getInstance() {
            return instance;
        }
        
        public DisplayProgressProperty() {
            super(Float.class, "DisplayProgress");
        }
        

        public Float getDisplayProgress(CircularProgressView object) {
            return (float)object.displayProgress;
        }

        public void setDisplayProgress(CircularProgressView object, Float value) {
            object.displayProgress = value;
            object.postInvalidate();
        }

        @Override
        public Float get(CircularProgressView object) {
            return getDisplayProgress(object);
        }

        @Override
        public void set(CircularProgressView object, Float value) {
            setDisplayProgress(object, value);
        }
        
    };
}
