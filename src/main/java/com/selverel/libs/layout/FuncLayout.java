/*
 * Measures and positions children that each sit at their own offset from the top-left padding
 * corner, without reference to sibling positions. onMeasure marks the outermost measure pass, then
 * measureContent remeasures each visible child with the specs in its LayoutParams and sizes the
 * container to the farthest child edge plus padding. onLayout then places each child at padding
 * plus offset, using the sizes from that pass. The static pass counter and re-entry flag are
 * shared by every FuncLayout, so nested instances see one pass number.
 */
package com.selverel.libs.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out each child independently at its own offset instead of relative to the other children.
 */

public class FuncLayout extends ViewGroup {

  /**
   * Optional per-child hook run before the child is remeasured; it may rewrite the child's bounds
   * specs or offsets, and it gets the parent's raw measure specs and the current pass number.
   */
  public static interface MeasureListener {

    public void onPreMeasure(FuncLayout va, View child, int parentw, int parenth, int pass);

  }

  /**
   * Static, so one counter serves all instances; it advances only in the outermost onMeasure.
   */
  static int passCount = 0;

  // protection against re-measuring from within onMeasure
  static boolean inMeasure = false;

  public FuncLayout(Context context) {
    super(context);
  }

  public FuncLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public FuncLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Calculates the size of the container and all its children
   */
  private boolean measureContent(int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
    // Extents start at zero, so with no visible children the size is just padding, raised to the
    // suggested minimum.
    int parentWidth = 0;
    int parentHeight = 0;
    final int childCount = getChildCount();

    final int paddingl = this.getPaddingLeft();
    final int paddingr = this.getPaddingRight();
    final int paddingt = this.getPaddingTop();
    final int paddingb = this.getPaddingBottom();

    // need to do this before calculating dimensions to get the children's
    // measured width/height properly
    measureChildren(parentWidthMeasureSpec, parentHeightMeasureSpec);

    for (int i = 0; i < childCount; i++) {
      final View child = this.getChildAt(i);
      if (child.getVisibility() == GONE)
        continue;

      // Assumes every child's params are this class, which checkLayoutParams and
      // generateLayoutParams enforce when children are added.
      final LayoutParams lp = (LayoutParams) child.getLayoutParams();

      // should I pre-measure?
      if (lp.callback != null) {
        // The width spec and the height spec are passed as the width and height arguments.
        lp.callback.onPreMeasure(this, child, parentWidthMeasureSpec, parentHeightMeasureSpec,
            passCount);
      }
      // update measurements since one of the callbacks above may have
      // changed them
      child.measure(lp.bounds.widthSpec, lp.bounds.heightSpec);

      // determine real dimensions, including the offset
      final int childx = child.getMeasuredWidth() + lp.bounds.offsetX;
      // Example: a child measured 100x40 at offset (20,10) reaches 120 across and 50 down; only
      // the largest reach on each axis is kept.
      final int childy = child.getMeasuredHeight() + lp.bounds.offsetY;

      parentWidth = Math.max(parentWidth, childx);
      parentHeight = Math.max(parentHeight, childy);
    }

    // adjust for padding and min width/height
    parentWidth = parentWidth + paddingl + paddingr;
    // Continuing the example with 8px padding on each side, a width of 120 becomes 136 before the
    // minimum and the parent spec apply.
    parentWidth = Math.max(parentWidth, this.getSuggestedMinimumWidth());

    parentHeight = parentHeight + paddingt + paddingb;
    parentHeight = Math.max(parentHeight, this.getSuggestedMinimumHeight());

    // This final size replaces the provisional one set in onMeasure.
    this.setMeasuredDimension(resolveDimension(parentWidth, parentWidthMeasureSpec),
        resolveDimension(parentHeight, parentHeightMeasureSpec));

    return false;
  }

  @Override
  protected void onMeasure(int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
    boolean outerLayout = false;
    // Only the first FuncLayout entering measurement takes the flag, so a nested layout measured
    // inside it neither bumps passCount nor clears the flag.
    if (!FuncLayout.inMeasure) {
      FuncLayout.inMeasure = true;
      outerLayout = true;
    }

    if (outerLayout) {
      ++passCount;
    }

    // Sets a provisional size from desiredWidth and desiredHeight before measureContent computes
    // the real one.
    this.setMeasuredDimension(resolveDimension(desiredWidth, parentWidthMeasureSpec),
        resolveDimension(desiredHeight, parentHeightMeasureSpec));

    this.measureContent(parentWidthMeasureSpec, parentHeightMeasureSpec);

    // Only the call that set the flag clears it, ending the pass for all nested instances.
    if (outerLayout) {
      FuncLayout.inMeasure = false;
    }
  }

  /**
   * Example: desired 136 gives 120 under AT_MOST 120, 200 under EXACTLY 200, and 136 unchanged
   * under UNSPECIFIED.
   */
  int resolveDimension(int desired, int measureSpec) {
    int out = desired;
    final int specMode = MeasureSpec.getMode(measureSpec);
    final int specSize = MeasureSpec.getSize(measureSpec);
    if (specMode == MeasureSpec.EXACTLY) { // must be this size
      out = specSize;
    } else if (specMode == MeasureSpec.AT_MOST) { // can't be bigger than...
      out = Math.min(desired, specSize);
    }
    return out;
  }

  int desiredWidth;

  int desiredHeight;

  @Override
  protected android.view.ViewGroup.LayoutParams generateDefaultLayoutParams() {
    // Default params have zero offsets, zero specs and no callback.
    return new FuncLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0);
  }

  /**
   * Positions each child at its offset inside the padding
   */
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Positions depend only on left and top padding plus offsets; the l, t, r, b bounds and right
    // or bottom padding do not move children.
    final int count = getChildCount();
    final int paddingLeft = getPaddingLeft();
    final int paddingTop = getPaddingTop();

    for (int i = 0; i < count; i++) {
      final View child = this.getChildAt(i);

      if (child.getVisibility() == GONE)
        continue; // not visible - skip

      final LayoutParams lp = (LayoutParams) child.getLayoutParams();

      // compute real x/y using child's offset
      final int childx = paddingLeft + lp.bounds.offsetX;
      // Example: left padding 8 and offsetX 20 put a child measured 100 wide at 28 to 128.
      final int childy = paddingTop + lp.bounds.offsetY;

      child.layout(childx, childy, childx + child.getMeasuredWidth(),
          childy + child.getMeasuredHeight());
    }
  }

  @Override
  public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
    return new FuncLayout.LayoutParams(getContext(), attrs);
  }

  @Override
  protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
    // Rejecting other params makes the framework convert them through the copy constructor below,
    // which keeps width and height but leaves offsets and specs at zero.
    return (p instanceof FuncLayout.LayoutParams);
  }

  @Override
  protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
    return new FuncLayout.LayoutParams(p);
  }

  @Override
  public boolean shouldDelayChildPressedState() {
    return false;
  }

  /**
   * Holds a child's offset from the padding corner and the measure specs it is remeasured with;
   * equals compares all four fields.
   */
  public static class Margins {

    public int offsetX;

    public int offsetY;

    /**
     * A spec of zero is UNSPECIFIED with size 0, so by default the child chooses its own size.
     */
    public int widthSpec;

    public int heightSpec;

    public void copyFrom(Margins child) {
      offsetX = child.offsetX;
      offsetY = child.offsetY;
      widthSpec = child.widthSpec;
      heightSpec = child.heightSpec;
    }

    public boolean equals(Object object) {
      boolean out = false;
      if (object instanceof Margins) {
        Margins other = (Margins) object;
        out = (other.offsetX == this.offsetX) && (other.offsetY == this.offsetY)
            && (other.widthSpec == this.widthSpec) && (other.heightSpec == this.heightSpec);
      }
      return out;
    }
  }

  public static class LayoutParams extends ViewGroup.LayoutParams {

    /**
     * The only Margins read by measuring and layout.
     */
    public Margins bounds;

    Margins startMargins;

    Margins endMargins;

    Margins spacing;

    MeasureListener callback;

    public LayoutParams(int width, int height, int offsetX, int offsetY) {
      super(width, height);
      spacing = new Margins();
      bounds = new Margins();
      bounds.offsetX = offsetX;
      bounds.offsetY = offsetY;
    }

    /**
     * Inflated params start with zero offsets and specs; a child is moved only by setting bounds
     * in code or in the callback.
     */
    public LayoutParams(Context c, AttributeSet attrs) {
      super(c, attrs);
      spacing = new Margins();
      bounds = new Margins();
    }

    public LayoutParams(ViewGroup.LayoutParams params) {
      super(params);
      spacing = new Margins();
      bounds = new Margins();
    }

  }

}
