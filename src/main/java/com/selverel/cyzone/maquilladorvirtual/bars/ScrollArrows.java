/*
 * Adds left and right arrow buttons to a horizontal scroll view. Each tap smooth-scrolls by
 * scrollStep pixels. After every scroll change or layout pass, each arrow is shown only when there
 * is room to scroll that way, and its spacer is shown in its place otherwise. The listeners are
 * registered on the scroll view's tree observer in the constructor.
 */
package com.selverel.cyzone.maquilladorvirtual.bars;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

public class ScrollArrows
{
    private final HorizontalScrollView scrollView;
    private final TextView leftArrow;
    private final TextView rightArrow;
    private final View leftSpacer;
    private final View rightSpacer;

    /**
     * Distance in pixels per arrow tap, negated for the left arrow.
     */
    private final int scrollStep;

    public ScrollArrows(@NonNull HorizontalScrollView scrollView,
                        @NonNull TextView leftArrow,
                        @NonNull TextView rightArrow,
                        @NonNull View leftSpacer,
                        @NonNull View rightSpacer,
                        int scrollStep)
    {
        this.scrollView = scrollView;
        this.leftArrow = leftArrow;
        this.rightArrow = rightArrow;
        this.leftSpacer = leftSpacer;
        this.rightSpacer = rightSpacer;
        this.scrollStep = scrollStep;

        this.scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener()
        {
            @Override
            public void onScrollChanged()
            {
                updateArrows();
            }
        });

        // Layout passes can change the content and view widths, so the arrows are re-evaluated
        // after each one as well as after scrolls.
        this.scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                updateArrows();
            }
        });

        this.leftArrow.setClickable(true);
        this.leftArrow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                scroll(true);
            }
        });

        this.rightArrow.setClickable(true);
        this.rightArrow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                scroll(false);
            }
        });
    }

    private void updateArrows()
    {
        // if we scrolled past 0, then we should show the left arrow
        if (scrollView.getScrollX() > 0)
        {
            leftArrow.setVisibility(View.VISIBLE);
            leftSpacer.setVisibility(View.GONE);
        }
        else
        {
            leftArrow.setVisibility(View.GONE);
            leftSpacer.setVisibility(View.VISIBLE);
        }

        // figure out the max scroll value
        int maxScroll = 0;
        View child = scrollView.getChildAt(0);
        if (child != null)
        {
            // The right edge is the child's width minus the view's width: 900 - 600 = 300, so
            // scrollX 300 hides the right arrow. With no child, or with content no wider than the
            // view, maxScroll is 0 or negative and the right arrow stays hidden.
            maxScroll = child.getMeasuredWidth() - scrollView.getMeasuredWidth();
        }

        if (scrollView.getScrollX() < maxScroll)
        {
            rightArrow.setVisibility(View.VISIBLE);
            rightSpacer.setVisibility(View.GONE);
        }
        else
        {
            rightArrow.setVisibility(View.GONE);
            rightSpacer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Left scrolls by -scrollStep and right by +scrollStep, so a step of 200 gives -200 or 200.
     */
    private void scroll(boolean left)
    {
        int multiplier = left ? -1 : 1;
        scrollView.smoothScrollBy(multiplier * scrollStep, 0);
    }
}
