/*
 * Pages go into a horizontal LinearLayout inside the scroll view, and onMeasure stretches each
 * page to the viewport width, so page n starts at scroll x n×width. Touch events are sampled into
 * a CurveGraph as time against negated finger x. On release the view moves to the next or previous
 * page after a fast enough fling or a drag of a third of the width, and otherwise snaps back.
 * currentPage is -1 when there are no pages. Every page change goes through smoothScrollTo and
 * then notifies the page-change listener.
 */
package com.selverel.libs.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.selverel.geometry.CurveGraph;
import com.selverel.libs.graphics.ReloadableBitmapDrawable;
import com.selverel.utils.DeviceInfo;

public class HorizontalSnapScrollView extends HorizontalScrollView
{
	static final String TAG = HorizontalSnapScrollView.class.getSimpleName();
	public static interface OnPageChangeListener
	{
		void onPageChanged(HorizontalSnapScrollView view, int pageNum);
	}
	
	public static enum PageDirection
	{
		PREVIOUS, CURRENT, NEXT;
	}
	
	/**
	 * Notified only when a release moves to the next or previous page, not by setCurrentPage,
	 * snap-backs or other calls.
	 */
	public static interface ScrollDelegate
	{
        void onNext();
        void onPrevious();
    }
	
	public HorizontalSnapScrollView(Context context)
	{
		super(context);
		initialize();
	}
	
	protected ScrollDelegate scrollDelegate;
	
	public void setScrollDelegate(ScrollDelegate delegate) {
		this.scrollDelegate = delegate;
	}
	
	public HorizontalSnapScrollView(Context context, AttributeSet att)
	{
		super(context, att);
		initialize();
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void initialize()
	{
		currentPage = -1;
		velocityTracker = new CurveGraph();
		pageContainer = new LinearLayout(getContext());
		pageContainer.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		pageContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(pageContainer);
		setFadingEdgeLength(0);
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
		// setOverScrollMode exists from API 9, so older devices skip it.
		if(DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.GINGERBREAD){
			setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		snapEnabled = false;
	}
	
	public void enableSnapping()
	{
		snapEnabled = true;
		ReloadableBitmapDrawable.setOffscreenLayers(this, true);
	}
	
	public int getNumberOfPages()
	{
		return pageContainer.getChildCount();
	}
	
	public void setOnPageChangeListener(OnPageChangeListener oplc)
	{
		pageChangeListener = oplc;
	}
	
	public void addPage(View child)
	{
		pageContainer.addView(child);
		// The first page added becomes the current page.
		if(currentPage < 0){
			currentPage = 0;
		}
		// snapEnabled only makes new pages reapply the offscreen layer setting.
		if(snapEnabled){
			ReloadableBitmapDrawable.setOffscreenLayers(this, true);
		}
	}
	
	public void addPage(View child, int wid, int hit)
	{
		// A weight of 0 keeps wid as given until onMeasure overwrites the width.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(wid, hit, 0);
		pageContainer.addView(child, lp);
		if(currentPage < 0){
			currentPage = 0;
		}
		if(snapEnabled){
			ReloadableBitmapDrawable.setOffscreenLayers(this, true);
		}
	}
	
	public void removeAllPages()
	{
		pageContainer.removeAllViews();
		// The listener receives -1 to show that no page remains.
		currentPage = -1;
		scrollTo(0,0);
		if(pageChangeListener != null){
			pageChangeListener.onPageChanged(this, currentPage);
		}
	}
	
	public void removePage(View page)
	{
		pageContainer.removeView(page); 
		// currentPage is clamped to the new last index, or -1 when empty. Removing a page before
		// the current one shifts the pages without changing the index.
		int index = pageContainer.getChildCount()-1;
		if(currentPage > index){
			currentPage = index;
		}
		if(pageChangeListener != null){
			pageChangeListener.onPageChanged(this, currentPage);
		}
	}
	
	public View getCurrentPage()
	{
		return (currentPage < 0 ? null : pageContainer.getChildAt(currentPage));
	}
	
	public int getCurrentPageIndex()
	{
		return currentPage;
	}
	
	public void setCurrentPage(int page)
	{
		// Out-of-range requests are ignored and the listener is not notified.
		if(page < 0 || page > pageContainer.getChildCount() - 1) return;
		currentPage = page;
		smoothScrollTo(currentPage*getWidth(), 0);
		if(pageChangeListener != null){
			pageChangeListener.onPageChanged(this, currentPage);
		}
	}
	
	/**
	 * @param direction  Can be NEXT, CURRENT or PREVIOUS
	 */
	public void scrollPage(PageDirection direction)
	{
		// Nothing happens with no pages. The index is clamped, so NEXT on the last page stays
		// there and still notifies the listener; CURRENT scrolls back to the page's start.
		if(currentPage < 0) return;
		int count = pageContainer.getChildCount();
		if(direction == PageDirection.NEXT){
			currentPage += 1;
		} else if(direction == PageDirection.PREVIOUS) {
			currentPage -= 1;
		}
		if(currentPage > count-1){
			currentPage = count-1;
		} else if(currentPage < 0){
			currentPage = 0;
		}
		smoothScrollTo(currentPage*getWidth(), 0);
		if(pageChangeListener != null){
			pageChangeListener.onPageChanged(this, currentPage);
		}
	}
	
	public void scrollToFirstPage()
	{
		if(currentPage < 0) 
			return;
		
		currentPage = 0;
		smoothScrollTo(0, 0);

		if(pageChangeListener != null){
			pageChangeListener.onPageChanged(this, currentPage);
		}
	}
	
	@Override
	protected void onMeasure(int wmspec, int hmspec)
	{
		int wid;
		// The first pass finds the viewport width. Each page's width is set to it, and the second
		// pass measures with those widths. Example: a width of 720 with three pages gives 2160 of
		// content.
		super.onMeasure(wmspec, hmspec);
		wid = getMeasuredWidth();
		for(int i=0; i<pageContainer.getChildCount(); i++){
			View child = pageContainer.getChildAt(i);
			child.getLayoutParams().width = wid;
		}
		super.onMeasure(wmspec, hmspec);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent evt)
	{
		int action = evt.getActionMasked();
		// A drag that starts over a child reaches this view here before onTouchEvent, so samples
		// are recorded here too, and DOWN starts a fresh curve. dragStartX holds the negated x of
		// the latest event seen here.
		if(action == MotionEvent.ACTION_DOWN){
			velocityTracker.clear();
		}
		if(action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN){
			double y = -evt.getX();
			double x = SystemClock.elapsedRealtime();
			dragStartX = - evt.getX();
			velocityTracker.addPoint(x, y);
		}
		return super.onInterceptTouchEvent(evt);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent evt)
	{
		// The super event handler is always called first so that it sees every event.
		boolean wasScrolling = super.onTouchEvent(evt);
		int action = evt.getActionMasked();
		if(action == MotionEvent.ACTION_DOWN){
			velocityTracker.clear();
		}
		if(action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN){
			// Negative X so that dragging to the left gives a positive slope
			
			double y = -evt.getX();
			double x = SystemClock.elapsedRealtime();
			velocityTracker.addPoint(x, y);
		} else if(action == MotionEvent.ACTION_UP) {
			double y = -evt.getX();
			double x = SystemClock.elapsedRealtime();
			velocityTracker.addPoint(x, y);
			// x is in milliseconds and y in pixels, so the slope times 1000 over dots per cm is
			// centimetres per second, compared against minFlingVelocity. A positive value means
			// the finger moved left.
			double totalSlopeX = velocityTracker.totalSlope();
			double totalSlope = totalSlopeX*1000/DeviceInfo.getDotsPerCm();
			// rawY(-1) is compared with dragStartX, and both are negated x, so a positive drag
			// means leftward movement. The threshold is a third of the width, for example 240 for
			// a width of 720.
			double thisDrag = velocityTracker.rawY(-1) - dragStartX;
			int distanceThreshold = getWidth() / 3;
			Log.d(TAG, "distance = " + thisDrag + " thres = " + distanceThreshold);
			if(Math.abs(totalSlope) >= minFlingVelocity) {
				if(totalSlope > 0){
					// Scrolling left (show next page)
					scrollPage(PageDirection.NEXT);
					if(scrollDelegate != null) {
						scrollDelegate.onNext();
					}
				} else {
					// Scrolling right (show previous page)
					scrollPage(PageDirection.PREVIOUS);
					if(scrollDelegate != null) {
						scrollDelegate.onPrevious();
					}
				}
			} else {
			 	if (Math.abs(thisDrag) >= distanceThreshold) {
					if (thisDrag > 0.0) {
						// Scrolling left (show next page)
						scrollPage(PageDirection.NEXT);
						if(scrollDelegate != null) {
							scrollDelegate.onNext();
						}
					} else {
						// Scrolling right (show previous page)
						scrollPage(PageDirection.PREVIOUS);
						if(scrollDelegate != null) {
							scrollDelegate.onPrevious();
						}
					}
				} else {
					scrollPage(PageDirection.CURRENT);
				}
			}
			// UP is consumed once the page decision is made; CANCEL only clears the samples.
			velocityTracker.clear();
			return true;
		} else if(action == MotionEvent.ACTION_CANCEL){
			velocityTracker.clear();
		}
		return wasScrolling;
	}

	OnPageChangeListener pageChangeListener;
	int currentPage;
	protected CurveGraph velocityTracker;
	final double minFlingVelocity = 3;
	final double dragThreshold = 80;
	final double snapThreshold = 20;
	double dragStartX = 0;
	LinearLayout pageContainer;
	boolean snapEnabled;
}
