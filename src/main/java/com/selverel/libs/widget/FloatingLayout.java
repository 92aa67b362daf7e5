/*
 * Places this FrameLayout child at an explicit point inside an enclosing FrameLayout. The point is
 * stored in position and written out as top and left margins. Touch events feed a TouchTracker, a
 * PanGesture reports drag offsets, and onPanUpdated moves the view relative to where the drag
 * began. With an anchor set, setAnchor maps both views' corner rectangles into the parent's
 * coordinates through buildTransformMatrix and moves this view under the anchor. Layout and scroll
 * changes in the anchor's tree reschedule that alignment through a Handler. The static helpers
 * write into static scratch arrays, so their contents are only meaningful within one call.
 */
package com.selverel.libs.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.selverel.geometry.MathUtils;
import com.selverel.geometry.Polygon;
import com.selverel.geometry.Vector2D;
import com.selverel.geometry.Vector2D2;
import com.selverel.libs.bitmap.Preconditions;
import com.selverel.libs.touch.PanGesture;
import com.selverel.libs.touch.TouchTracker;
import com.selverel.utils.DeviceInfo;

public class FloatingLayout extends FrameLayout
	implements ViewTreeObserver.OnGlobalLayoutListener,
	ViewTreeObserver.OnScrollChangedListener,
	PanGesture.PanEndListener, PanGesture.PanUpdateListener
{
	static final String TAG = FloatingLayout.class.getSimpleName();
	public FloatingLayout(Context context)
	{
		super(context);
		// Field initializers have already run at this point, so defaultWidth and defaultHeight
		// hold 100 when these FrameLayout params are built.
		setLayoutParams(new LayoutParams(defaultWidth, defaultHeight));
		init();
	}
	
	public FloatingLayout(Context context, AttributeSet att)
	{
		super(context, att);
		init();
	}
	
	private void init()
	{
		dragController.setEndListener(this);
		dragController.setUpdateListener(this);
		// onTouchEvent ignores touches while the view is not clickable, so clickability is what
		// enables dragging.
		setClickable(true);
	}
	
	public static View getParentView(View view)
	{
		// This returns null when the parent is not a View, such as at the top of the hierarchy, or
		// when there is no parent yet.
		ViewParent parent = view.getParent();
		if(parent instanceof View){
			return (View) parent;
		} else {
			return null;
		}
	}
	
	/**
	 * Finds one of the enclosing FrameLayouts of
	 * the given view. If multiple nested FrameLayouts
	 * exist, then the outermost one is returned
	 * 
	 */
	public static FrameLayout findFrameParent(View view)
	{
		FrameLayout result = null;
		FrameLayout best = null;
		// parentStack keeps the last five FrameLayouts met on the walk up, with the newest at slot
		// 0, and it is cleared before and after use.
		for(int i=0; i<parentStack.length; i++){
			parentStack[i] = null;
		}
		if(view instanceof FrameLayout){
			result = (FrameLayout) view;
		}
		while(null != view){
			if(view instanceof FrameLayout){
				for(int i=parentStack.length-1; i>0; i--){
					parentStack[i] = parentStack[i-1];
				}
				result = (FrameLayout) view;
				parentStack[0] = result;
			}
			// A parent that is not a View makes this cast throw, which ends the walk at the root;
			// a null parent ends the walk through the loop test.
			try {
				view = (View) view.getParent();
			} catch(Exception e){
				break;
			}
		}
		// Only slot 0 is read, and it holds the last FrameLayout met, which is the outermost.
		// Example: a view in FrameLayout A inside FrameLayout B leaves the slots as [B, A], so B
		// is returned.
		for(int i=0; i>=0; i--){
			if(parentStack[i] != null){
				best = parentStack[i];
				break;
			}
		}
		for(int i=0; i<parentStack.length; i++){
			parentStack[i] = null;
		}
		if(best != null){
			result = best;
		}
		// When there is no FrameLayout on the path, including the view itself, the result is null.
		return result;
	}
	
	public void attachTo(View view)
	{
		// The view is detached first because addView throws for a child that still has a parent.
		if(getParent() != null){
			((ViewGroup)getParent()).removeView(this);
		}
		FrameLayout parent = findFrameParent(view);
		// The view lands in the outermost enclosing FrameLayout, which is not necessarily the
		// nearest one.
		parent.addView(this);
	}
	
	public void setSize(int w, int h)
	{
		// FrameLayout params must already be set; calling setLayoutParams again makes the new size
		// take effect in the next layout.
		LayoutParams lp = (LayoutParams) getLayoutParams();
		lp.width = w;
		lp.height = h;
		setLayoutParams(lp);
	}
	
	/**
	 * Sets the layout params width and height to fit its content given its current width
	 */
	public void fitHeightToContent()
	{
		// A negative width such as MATCH_PARENT or WRAP_CONTENT is stored back as 0 by the clamp
		// below.
		int layouw = getLayoutParams().width;
		int wmspec = MeasureSpec.makeMeasureSpec(layouw, MeasureSpec.EXACTLY);
		int hmspec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		measure(wmspec, hmspec);
		int mh = getMeasuredHeight();
		setSize((layouw > 0 ? layouw : 0), (mh > 0 ? mh : 0));
	}
	
	public void fitToContent()
	{
		// 0xff<<16 is 16711680, a cap large enough that AT_MOST lets the content take its natural
		// size in both directions.
		int size = 0xff<<16;
		int wmspec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
		int hmspec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
		measure(wmspec, hmspec);
		int mw = getMeasuredWidth();
		int mh = getMeasuredHeight();
		setSize((mw > 0 ? mw : 0), (mh > 0 ? mh : 0));
	}
	
	public void wrapContent()
	{
		LayoutParams lp = (LayoutParams) getLayoutParams();
		lp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
		lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
		setLayoutParams(lp);
	}
	
	public void setPosition(double x, double y)
	{
		// Non-finite coordinates throw; position.isValid is still checked after the set, falling
		// back to the origin.
		if(!MathUtils.allFinite(x,y)){
			throw new RuntimeException("setting non finite position");
		}
		position.set(x,y);
		if(!position.isValid()) {
			position.set(0,0);
		}
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		ViewGroup parent = (ViewGroup) getParent();
		// position is measured from the parent's edge, but margins start inside its padding, so
		// the padding is subtracted. Example: x 50 with left padding 10 gives leftMargin 40. A
		// parent is required, and TOP|LEFT gravity makes the margins count from the top-left
		// corner.
		lp.leftMargin = (int) Math.round( position.x - parent.getPaddingLeft() );
		lp.topMargin = (int) Math.round( position.y - parent.getPaddingTop() );
		lp.bottomMargin = 0;
		lp.rightMargin = 0;
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		setLayoutParams(lp);
	}
	
	public void translateBy(double x, double y)
	{
		// A zero move returns early so that no layout pass is requested.
		if(x == 0 && y == 0) return;
		setPosition(position.x + x, position.y + y);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent evt)
	{
		// Every event is consumed while the view is clickable.
		if(!isClickable()){
			return false;
		}
		// a drag starts from where the view is
		if(dragController.isIdle()) lastTouch.set((float)position.x,(float)position.y);
		// The tracker is updated with the event before it is handed to the pan controller.
		touchTracker.handleEvent(evt);
		dragController.setTracker(touchTracker);
		// When all pointers are up or no pan is active, dragging is cleared so that scheduleLayout
		// works again, and the view is realigned to its anchor at once.
		if(touchTracker.getCount() == 0 || dragController.isIdle()){
			dragging = false;
			updateLayout();
		}
		return true;
	}
	
	/**
	 * Adds the drag's offset since it began to lastTouch, the position it began at, and moves to
	 * the truncated integer position.
	 */
	@Override
	public void onPanUpdated(PanGesture dg, Vector2D drag)
	{
		if(!followDrag) return;
		dragging = true;
		delta.setFrom(lastTouch);
		delta.add(drag);
		// Example: a drag that began at (100, 50) with an offset of (12.7, -3.2) moves the view to
		// (112, 46).
		setPosition((int) delta.x,(int) delta.y);
	}
	
	@Override
	public void onPanEnded(PanGesture dg)
	{
		// The next drag starts from wherever this one left the view.
		lastTouch.set((float)position.x,(float)position.y);
		dragging = true;
	}
	
	public void centerInParent()
	{
		View parent = (View) getParent();
		if(parent != null){
			// Current sizes are used. Example: a 100-wide view in a 400-wide parent gets x 150;
			// before layout both sizes are 0, so the view goes to the origin.
			double ltx = (parent.getWidth() - getWidth())/2.0;
			double lty = (parent.getHeight() - getHeight())/2.0;
			setPosition(ltx,lty);
		}
	}
	
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params)
	{
		// Only FrameLayout.LayoutParams are accepted, because setPosition relies on their margins
		// and gravity.
		if(!(params instanceof LayoutParams)){
			throw new ClassCastException("FloatingLayout must be placed in FrameLayout");
		}
		super.setLayoutParams(params);
	}
	
	public static Polygon getBoundsIn(View sub, View targ)
	{
		// The result is sub's four corners mapped into targ's coordinates, which form a quad that
		// may be rotated or scaled.
		Polygon subrectPath = getViewRect(sub);
		transformBounds(sub, targ, subrectPath);
		return subrectPath;
	}
	
	public static void transformBounds(View sub, View targ, Polygon subrectPath)
	{
		// The matrix starts as identity and buildTransformMatrix appends each step to it. Each
		// corner is then mapped through the shared tmpPoints buffer and written back into the same
		// polygon.
		Matrix identMat = new Matrix();
		buildTransformMatrix(sub, targ, identMat);
		float[] tpt = tmpPoints;
		for(int i=0; i<subrectPath.size(); i++){
			tpt[0] = (float) subrectPath.getX(i);
			tpt[1] = (float) subrectPath.getY(i);
			identMat.mapPoints(tpt);
			subrectPath.setPoint(tpt[0], tpt[1], i);
		}
	}
	
	public static Polygon getViewRect(View sub)
	{
		// The corners are in the view's own coordinates, going from top-left through top-right and
		// bottom-right to bottom-left.
		Polygon result = new Polygon(4);
		result.setPoint(0, 0, 0);
		result.setPoint(sub.getWidth(), 0, 1);
		result.setPoint(sub.getWidth(), sub.getHeight(), 2);
		result.setPoint(0, sub.getHeight(), 3);
		return result;
	}
	
	public void setAllowOffscreen(boolean b)
	{
		allowOffscreen = b;
	}
	
	public void setAnchor(View anchor)
	{
		// The listeners move from the old anchor's observer to the new one; passing null only
		// detaches them.
		if(anchorView != anchor){
			if(anchorView != null){
				ViewTreeObserver observer = anchorView.getViewTreeObserver();
				observer.removeGlobalOnLayoutListener(this);
				observer.removeOnScrollChangedListener(this);
			}
			anchorView = anchor;
			if(anchorView != null){
				ViewTreeObserver observer = anchorView.getViewTreeObserver();
				observer.addOnGlobalLayoutListener(this);
				observer.addOnScrollChangedListener(this);
			}
		}
		// Without a parent there is nothing to align in yet; attaching lays out and aligns.
		if(anchorView != null && getParent() != null){
			/*
			 * We're trying to align the bounding rect
			 * of this view with the bounding rect of
			 * the anchor view
			 */
			View parent = (View) getParent();
			getViewRect(parent); // TODO: are we using this anywhere?
			Polygon subrectPath = getViewRect(this);
			Polygon anchrPath = getViewRect(anchor);
			// Both rectangles are mapped into the parent's coordinates so they can be compared
			// directly.
			transformBounds(this, parent, subrectPath);
			transformBounds(anchor, parent, anchrPath);
			Vector2D2 anchrPtDown = new Vector2D2();
			anchrPath.writePath(anchrPtDown);
			Vector2D2 dest = new Vector2D2();
			Vector2D2 subrectPt = new Vector2D2();
			subrectPath.writePath(subrectPt);
			// dest.x is the difference between the points writePath writes for the anchor and for
			// this view. dest.y is then replaced so that this view's top lands on the anchor's
			// bottom.
			dest.setToDifference(anchrPtDown, subrectPt);
			RectF subRect = new RectF();
			subrectPath.getBounds(subRect);
			RectF anchrRect = new RectF();
			anchrPath.getBounds(anchrRect);
			dest.y = anchrRect.bottom - subRect.top;
			// x is shifted to keep the view inside the parent's width, and the right edge wins
			// when the view is wider than the parent. y is only kept from leaving the parent
			// entirely: the bottom may reach 0 and the top may reach the parent's height.
			if(!allowOffscreen){
				if(subRect.left + dest.x < 0){
					dest.x = -subRect.left;
				}
				if(subRect.right + dest.x > parent.getWidth()){
					dest.x = parent.getWidth() - subRect.width() - subRect.left;
				}
				dest.y = MathUtils.clamp(dest.y, -subRect.bottom, parent.getHeight() - subRect.top);
			}
			// When animating, long moves go a quarter of the way per pass and reschedule. After
			// rounding, any step above 0.3 reschedules as well, so passes repeat until the view is
			// in place. Example: a 40 px horizontal move goes by 10, 8, 6, 4, 3, 2, 2, 1, then the
			// last 4.
			if(dest.length() > 4 && animate){
				dest.scale(.25);
				scheduleLayout();
			}
			dest.x = Math.round(dest.x);
			dest.y = Math.round(dest.y);
			if(!dest.isValid()) {
				Log.e(TAG, "OMG vector went bad");
				dest.set(0,0);
			}
			translateBy((int) dest.x, (int) dest.y);
			if(dest.length() > .3){
				scheduleLayout();
			}
		}
	}
	
	@Override
	public void onSizeChanged(int wid, int hit, int oldwid, int oldhit)
	{
		// A size change moves this view's corners, so the alignment is redone.
		if(anchorView != null){
			setAnchor(anchorView);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void buildTransformMatrix(View sub, View targ, Matrix mat)
	{
		// Each step is appended with postConcat or postTranslate onto whatever mat already holds,
		// so an identity matrix on entry yields just the sub-to-targ transform.
		if(mat == null){
			throw new IllegalArgumentException("matrix must not be null");
		}
		final int api = DeviceInfo.getSdkVersion();
		// View.getMatrix exists from API 11; on older devices rotation and scale are skipped and
		// only offsets apply.
		if(api >= Build.VERSION_CODES.HONEYCOMB){
			mat.postConcat(sub.getMatrix());
		}
		// A FloatingLayout is placed by its stored position instead of getLeft and getTop, so a
		// position that is set but not yet laid out is already counted.
		if(sub instanceof FloatingLayout){
			FloatingLayout subLayout = (FloatingLayout) sub;
			mat.postTranslate((float) subLayout.position.x, (float) subLayout.position.y);
		} else {
			mat.postTranslate(sub.getLeft(), sub.getTop());
		}
		ViewParent parent = sub.getParent();
		View parView = null;
		// Each ancestor below targ adds its scroll, its matrix and its offset. targ's own
		// transform is not applied, so the result is in targ's local coordinates. When sub's
		// parent is targ, the loop stops at once.
		while(parent instanceof View){
			parView = (View) parent;
			if(parView == targ) break;
			mat.postTranslate(-parView.getScrollX(), -parView.getScrollY());
			if(api >= Build.VERSION_CODES.HONEYCOMB){
				mat.postConcat(parView.getMatrix());
			}
			if(parView instanceof FloatingLayout){
				FloatingLayout subLayout = (FloatingLayout) parView;
				mat.postTranslate((float) subLayout.position.x, (float) subLayout.position.y);
			} else {
				mat.postTranslate(parView.getLeft(), parView.getTop());
			}
			parent = parView.getParent();
		}
		// The check requires that targ was reached; a walk that ends at the root without meeting
		// it fails the check.
		Preconditions.check(parView == targ, "could not find \"to\" view");
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void getLocationIn(View sub, View targ, int[] dest)
	{
		// This is the same walk as buildTransformMatrix, but it maps only the origin and uses
		// getLeft and getTop for every view. A targ that is not an ancestor leaves the result in
		// root coordinates.
		if(dest == null || dest.length < 2){
			throw new IllegalArgumentException("location must be an array of two integers");
		}
		float[] tpt = tmpPoints;
		tpt[0] = tpt[1] = 0;
		int api = DeviceInfo.getSdkVersion();
		if(api >= Build.VERSION_CODES.HONEYCOMB){
			sub.getMatrix().mapPoints(tpt);
		}
		tpt[0] += sub.getLeft();
		tpt[1] += sub.getTop();
		ViewParent parent = sub.getParent();
		View parView;
		while(parent instanceof View){
			parView = (View) parent;
			if(parView == targ) break;
			tpt[0] -= parView.getScrollX();
			tpt[1] -= parView.getScrollY();
			if(api >= Build.VERSION_CODES.HONEYCOMB){
				parView.getMatrix().mapPoints(tpt);
			}
			tpt[0] += parView.getLeft();
			tpt[1] += parView.getTop();
			parent = parView.getParent();
		}
		// Values are rounded to the nearest pixel, so -0.5 becomes 0 and 2.5 becomes 3.
		dest[0] = Math.round(tpt[0]);
		dest[1] = Math.round(tpt[1]);
	}
	
	/**
	 * With no anchor, setAnchor(null) does nothing.
	 */
	public void updateLayout()
	{
		setAnchor(anchorView);
	}
	
	@Override
	public void onGlobalLayout()
	{
		// Layout and scroll changes only schedule a realignment instead of moving the view inside
		// the observer callback.
		scheduleLayout();
	}
	
	class RelayoutTask implements Runnable
	{
		@Override
		public void run()
		{
			if(dragging){
			}
			updateLayout();
		}
	}
	
	void scheduleLayout()
	{
		// Scheduling is skipped while the view is GONE or being dragged. Removing the pending task
		// first folds a burst of callbacks into one run, posted 1 ms later.
		if(getVisibility() == View.GONE){
			return;
		}
		if(dragging) return;
		handler.removeCallbacks(relayoutTask);
		handler.postDelayed(relayoutTask, 1);
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) 
	{
		// isShown also reflects ancestors; only a change from hidden to shown schedules a
		// realignment.
		if(isShown() != wasShown){
			wasShown = isShown();
			if(wasShown){
				scheduleLayout();
			}
		}
	}
	
	@Override
	public void onScrollChanged()
	{
		onGlobalLayout();
	}
	
	public Vector2D2 getPosition()
	{
		return position;
	}
	
	View anchorView;
	
	int defaultWidth = 100;
	int defaultHeight = 100;
	
	/**
	 * Scratch space for findFrameParent, shared by all instances.
	 */
	static FrameLayout[] parentStack = new FrameLayout[5];
	
	PanGesture dragController = new PanGesture();
	TouchTracker touchTracker = new TouchTracker();
	
	/**
	 * The Handler is bound to the looper of the constructing thread, where relayoutTask runs.
	 */
	Handler handler = new Handler();
	
	/**
	 * Set by pans; while true it blocks scheduleLayout so that alignment does not fight the drag.
	 */
	boolean dragging = false;
	
	boolean allowOffscreen = false;
	
	/**
	 * Position relative to the parent, layout margin
	 */
	Vector2D2 position = new Vector2D2();
	
	/** static so this isn't allocated a lot */
	static float[] tmpPoints = new float[2];
	
	/**
	 * followDrag lets pans move the view; animate makes anchor moves go in steps.
	 */
	public boolean followDrag = true;
	public boolean animate = true;
	
	/**
	 * The position the current drag began at; delta is scratch space for the moved point.
	 */
	Vector2D lastTouch = new Vector2D();
	Vector2D delta = new Vector2D();
	
	RelayoutTask relayoutTask = new RelayoutTask();
	
	/**
	 * The last isShown value seen by onVisibilityChanged.
	 */
	boolean wasShown = false;
}
