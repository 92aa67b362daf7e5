package com.selverel.libs.widget.transform;

import android.annotation.TargetApi;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewParent;

import com.selverel.geometry.Polygon;
import com.selverel.libs.bitmap.Preconditions;
import com.selverel.libs.widget.FloatingLayout;
import com.selverel.utils.DeviceInfo;

public class ViewTransforms {

	/**
	 * Shared two-element buffer reused by all calls, so these methods are not safe to call from
	 * several threads at once.
	 */
	static float[] scratch = new float[2];

	/**
	 * Transform the corners of the {@code view} so that they are in coordinates of the {@code parent}
	 * view. If the view is transformed by matrix, by scrolling parents or by {@link FloatingLayout}
	 * elements, that transformation gets respected. @see ViewPointListHolder
	 * <p>
	 * The corners are top left, top right, bottom right, bottom left.
	 * 
	 * @param view the view whose bounding box is being queried
	 * @return the four corners, in the coordinate space defined by {@code parent}.
	 */
	public static Polygon cornersInView(View view, View parent) {
		Polygon p = cornersOf(view);
		transformCorners(view, parent, p);
		return p;
	}
	
	/**
	 * Transform points in the list {@code corners} so that they are in coordinates
	 * relative to the {@code parent} view.
	 */
	public static void transformCorners(View view, View parent, Polygon corners) {
		// A fresh identity matrix, since buildMatrix concatenates onto whatever it is given.
		Matrix m = new Matrix();
		ViewTransforms.buildMatrix(view, parent, m);
		float[] scratch = ViewTransforms.scratch;
		for ( int i = 0; i < corners.size(); i++) {
			scratch[0] = (float) corners.getX(i);
			scratch[1] = (float) corners.getY(i);
			// mapPoints works in place on the two-element buffer, turning view-local x,y into
			// parent coordinates.
			m.mapPoints(scratch);
			corners.setPoint(scratch[0], scratch[1], i);
		}
	}
	
	/**
	 * Return the four corners of a View. No account is taken for any transformations. The corners 
	 * are returned in the order top-left, top-right, bottom-right, bottom-left.
	 * Coordinates are view local (0,0), (width, 0), (width, height), (0, height).
	 * 
	 * @param v the view
	 * @return a new polygon point list containing the points
	 */
	public static Polygon cornersOf(View v) {
		// Always four points; setPoint index runs 0..3 in the order documented above.
		Polygon p = new Polygon(4);
		int i = 0;
		// top left
		p.setPoint(0, 0, i);
		// top right
		p.setPoint(v.getWidth(), 0, ++i);
		// bottom right 
		p.setPoint(v.getWidth(), v.getHeight(), ++i);
		// bottom left
		p.setPoint(0, v.getHeight(), ++i);
		
		return p;
	}
	
	/**
	 * Build a matrix that maps a point in the space of {@code from} into the space of its
	 * ancestor {@code to}. View matrices (API 11+), scroll offsets and layout origins of
	 * {@code from} and its parents up to {@code to} are applied.
	 *
	 * @param from the view whose coordinates are mapped
	 * @param to an ancestor of {@code from}
	 * @param m the matrix the transformation is concatenated to
	 */
	@TargetApi(11)
	public static void buildMatrix(View from, View to, Matrix m) {
		// The matrix is only appended to, never reset, so a caller can prepend its own transform.
		if ( m == null )
			throw new IllegalArgumentException("matrix must not be null");

		final int currentVersion = DeviceInfo.getSdkVersion();

		// first is the view transformation
		if ( currentVersion >= 11){
			// View.getMatrix exists only from API 11; below that, rotation and scale of views are
			// ignored.
			m.postConcat(from.getMatrix()); 
		}
		// layout origin of the view in its parent group, we take into account the FloatingLayout
		if ( from instanceof FloatingLayout ){
			FloatingLayout fl = (FloatingLayout) from;
			// FloatingLayout positions replace getLeft/getTop, since such views place themselves
			// by their own position.
			m.postTranslate((float) fl.getPosition().x, (float) fl.getPosition().y);
		}else{
			m.postTranslate(from.getLeft(), from.getTop());						// translate to parent's origin
		}
		// next for each parent up to to
		View v = null;
		// Walks up until it meets "to"; if "to" is not an ancestor, the loop leaves at the root
		// and the check below throws.
		for ( ViewParent p = from.getParent(); p instanceof View; ){
			v = (View) p;
			if ( v == to )														// stop when we reach the last view, to
				break;
			// Scroll is subtracted before the parent's own matrix and origin, matching the order
			// in which Android draws children.
			m.postTranslate(-v.getScrollX(), -v.getScrollY());					// account for the parent's scroll offset

			if ( currentVersion >= 11 ){
				m.postConcat(v.getMatrix()); 									// this thing takes NOT into account the layout
			}

			// layout origin of the view in its parent group, we take into account the FloatingLayout
			if ( v instanceof FloatingLayout ){
				FloatingLayout fl = (FloatingLayout) v;
				m.postTranslate((float) fl.getPosition().x, (float) fl.getPosition().y);
			} else {
				m.postTranslate(v.getLeft(), v.getTop());						// translate to parent's origin
			}

			p = v.getParent();													// take immediate ancestor
		}
		// Also throws when "from" has no View parent, since v then stays null unless "to" is null
		// too.
		Preconditions.checkArgument(v == to, "could not find \"to\" view");
	}
	
	/**
	 * Compute the location of a view in an ancestor {@code in}. The result is the view's origin
	 * mapped through its transformation. @see {@link View#getLocationInWindow(int[])}
	 * and {@link View#getLocationOnScreen(int[])}.
	 * <p>
	 * The first two elements of {@code location} are set to (x,y) in the coordinates of {@code in}.
	 * <p>
	 * Layout positions, scroll offsets of the parents and, from API 11, view matrices are taken
	 * into account.
	 * 
	 * @param view The view for which the location is queried
	 * @param in A parent of the view
	 * @param location receives the location in its first two elements
	 */
	@TargetApi(11)
	public static void locationInView(View view, View in, int[] location) {
		if ( location == null || location.length < 2)
			throw new IllegalArgumentException("location must be an array of two integers");
		
		float[] scr = scratch;
		// Starts from the view's local origin (0,0), so only the origin is located, not a corner.
		scr[1] = scr[0] = 0;
		// first is the view transformation
		final int currentVersion = DeviceInfo.getSdkVersion();
		// The view matrix is applied before adding the layout origin, because getMatrix is
		// relative to the view's left/top.
		if ( currentVersion >= 11)   
			view.getMatrix().mapPoints(scr);
		
		// layout origin of the view in its parent group
		scr[0] += view.getLeft();
		scr[1] += view.getTop();
		View v = null;
		for ( ViewParent p = view.getParent(); p instanceof View; ){
			v = (View) p;
			// Unlike buildMatrix, a missing ancestor is not reported; the result is then relative
			// to the root.
			if ( v == in )
				break;
			scr[0] -= v.getScrollX();
			scr[1] -= v.getScrollY();

			if ( currentVersion >= 11)   
				v.getMatrix().mapPoints(scr);				// this thing takes NOT into account the layout
			scr[0] += v.getLeft();
			scr[1] += v.getTop();
			
			p = v.getParent();
		}
		// Rounded to whole pixels; e.g. 12.5 becomes 13 and -12.5 becomes -12.
		location[0] = Math.round(scr[0]);
		location[1] = Math.round(scr[1]);
	}
	
}
