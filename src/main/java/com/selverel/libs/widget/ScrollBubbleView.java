/*
 * Draws a horizontal row of at most twelve equally spaced filled circles centred in the view,
 * painting the circle at currentIndex in the active color and the rest in the inactive one. Index
 * changes are clamped to the current count and request a redraw, while the count, size and color
 * setters only store values without redrawing. onDraw recomputes every position from width,
 * height, radius and gap on each pass.
 */
package com.selverel.libs.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ScrollBubbleView extends View {

    final int MAX_BUBBLES = 12;

    final int DEFAULT_INACTIVE_COLOR = 0x7F7F7F7F;
    final int DEFAULT_ACTIVE_COLOR = 0xFFFFFFFF;

    final int DEFAULT_WIDTH = 400;
    final int DEFAULT_HEIGHT = 20;
    final int DEFAULT_RADIUS = 5;
    final int DEFAULT_GAP = 20;

    /**
     * Centre-to-centre distance: one diameter plus the gap, recomputed whenever radius or gap
     * change.
     */
    int bubbleStep;
    int bubbleRadius, bubbleCount, bubbleGap;

    int currentIndex;

    int selectedColor, defaultColor;
    private Paint inactivePaint;
    private Paint activePaint;

    public ScrollBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        resetDefaults();
    }

    /**
     * Also replaces both Paint objects, so colors set earlier by setColors are lost. With the
     * defaults the step is 2*5+20 = 30 pixels and a single circle is shown.
     */
    public void resetDefaults() {

        bubbleRadius = DEFAULT_RADIUS;
        bubbleCount = 1;
        bubbleGap = DEFAULT_GAP;

        currentIndex = 0;

        selectedColor = DEFAULT_ACTIVE_COLOR;
        defaultColor = DEFAULT_INACTIVE_COLOR;

        bubbleStep = 2 * bubbleRadius + bubbleGap;

        inactivePaint = new Paint();
        inactivePaint.setAntiAlias(true);
        inactivePaint.setColor(defaultColor);

        activePaint = new Paint();
        activePaint.setAntiAlias(true);
        activePaint.setColor(selectedColor);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void moveToPrevious() {
        if(currentIndex > 0) {
            --currentIndex;
        }
        redraw();
    }
    public void moveToNext(){
        // Stops at the last circle; with a count of 1 the index stays 0.
        if(currentIndex < bubbleCount-1){
            ++currentIndex;
        }
        redraw();
    }
    /**
     * Out-of-range indexes are clamped: with 4 circles, 15 becomes 3 and -2 becomes 0. With a
     * count of 0 any non-negative index becomes -1, so no circle is highlighted.
     */
    public void setCurrentIndex(int index) {
        if(index >= 0) {
            if(index <= bubbleCount-1) {
                currentIndex = index;
            }
            else {
                currentIndex = bubbleCount-1;
            }
        }
        else {
            currentIndex = 0;
        }
        redraw();
    }
    /**
     * Counts above 12 are capped. currentIndex is left as it is and nothing is redrawn, so after a
     * shrink the index can point past the last circle, and then no circle is active.
     */
    public void setNumberOfBubbles(int n) {
        this.bubbleCount = (n > MAX_BUBBLES) ? MAX_BUBBLES : n;
    }
    public void setRadiusAndGap(int radius, int gap) {
        this.bubbleRadius = radius;
        this.bubbleGap = gap;
        this.bubbleStep = 2 * bubbleRadius + bubbleGap;
    }
    public void setColors(int activeColor, int inactiveColor) {
        activePaint.setColor(activeColor);
        inactivePaint.setColor(inactiveColor);
    }
    public void redraw() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();
        int x0 = w/2;
        int y0 = h/2;

        // The row is centred on x0. Example, width 400 and step 30: 3 circles give halfBubbles 1,
        // start 170, centres 170, 200, 230; 4 circles give start 200-60+15 = 155, centres 155 to
        // 245, whose midpoint is again 200.
        boolean bubbleCountIsOdd = bubbleCount % 2 == 1;
        int halfBubbles = bubbleCount / 2;
        int startCenter = (bubbleCountIsOdd) ? x0 - halfBubbles*bubbleStep
                : x0 - halfBubbles*bubbleStep + bubbleStep/2;

        int nextCenter;
        for(int i=0;i<bubbleCount;i++) {
            nextCenter = startCenter + i*bubbleStep;
            if(i == currentIndex)
                canvas.drawCircle(nextCenter,y0,bubbleRadius,activePaint);
            else
                canvas.drawCircle(nextCenter,y0,bubbleRadius,inactivePaint);
        }
    }

    /**
     * EXACTLY keeps the given size, AT_MOST takes the smaller of it and the preferred size (400 by
     * 20 plus the padding offsets), and UNSPECIFIED uses the preferred size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int preferredWidth = DEFAULT_WIDTH + getLeftPaddingOffset()
                + getRightPaddingOffset();
        if (widthMode != MeasureSpec.EXACTLY) {
            if (widthMode == MeasureSpec.AT_MOST) {
                widthSize = Math.min(preferredWidth, widthSize);
            } else {
                widthSize = preferredWidth;
            }
        }

        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int preferredHeight = DEFAULT_HEIGHT + getTopPaddingOffset()
                + getBottomPaddingOffset();

        if (heightMode != MeasureSpec.EXACTLY) {
            if (heightMode == MeasureSpec.AT_MOST) {
                heightSize = Math.min(preferredHeight, heightSize);
            } else {
                heightSize = preferredHeight;
            }
        }
        setMeasuredDimension(widthSize, heightSize);
    }
}
