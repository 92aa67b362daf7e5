/*
 * Extends HorizontalScrollView with a flag that stops scrolling while children still receive
 * touches. When the flag is cleared, the view declines new gestures and never intercepts its
 * children's touches.
 */
package com.selverel.libs.livefacetracking.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * LockableScrollView
 *
 * Simple horizontal scroll view extension to temporarily disable scrolling.
 */
public class LockableScrollView extends HorizontalScrollView {
    /**
     * Starts true, so the view behaves like a plain HorizontalScrollView until
     * setScrollingEnabled(false) is called.
     */
    private boolean scrollingEnabled = true;

    public LockableScrollView(Context context) {
        super(context);
    }
    public LockableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public LockableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }

    public boolean getScrollingEnabled() { return  this.scrollingEnabled; }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // When disabled, returning false for ACTION_DOWN declines the gesture, so the rest
                // of its events are not delivered here.
                if (scrollingEnabled)
                    result = super.onTouchEvent(ev);
                else
                    result = scrollingEnabled;
                break;
            default:
                result = super.onTouchEvent(ev);
        }
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Short-circuits, so while scrolling is disabled super is never asked and nothing is
        // intercepted.
        return  (scrollingEnabled) && (super.onInterceptTouchEvent(ev));
    }
}
