package com.selverel.libs.widget.dotview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.selverel.geometry.MatrixUtils;
import com.selverel.geometry.Vector2D;
import com.selverel.geometry.Vector2D2;
import com.selverel.libs.touch.PanGesture;
import com.selverel.libs.touch.TouchTracker;
import com.selverel.libs.widget.ScrollZoomView;
import com.selverel.utils.DeviceInfo;

import java.util.ArrayList;

/**
 * Shows editable spline curves over zoomable content; touches with one finger drag dots, while two
 * fingers go to scrolling or zooming.
 */
public class DotView extends ScrollZoomView {
	
	private static final String TAG = "DotView";
	
	public interface TouchDelegate {
		void clear();
		void onDragStart(Vector2D startAnchor, Vector2D dragStart);
		void onDragEnd(Vector2D startAnchor, Vector2D dragEnd);
	}
	
	public interface CurveHandler{
		boolean handle(DotView dotView, int idx, DotSpline curve, Path curvePath);
	}
	
	/**
	 * Tracks the dot being dragged; downPoint holds its position before the drag so that it can be
	 * put back.
	 */
	public static class SelectionState implements PanGesture.PanEndListener, PanGesture.PanUpdateListener {
		Vector2D2 selectedDot;
		Vector2D downPoint = new Vector2D();			// position of the selected dot before the drag
		Vector2D currentPoint = new Vector2D();
		Vector2D dragOffset = new Vector2D();
		Vector2D dragStart = new Vector2D();
		boolean moved = false;
		boolean active = false;
		
		Vector2D lastPoint = new Vector2D();
		Vector2D startPoint = new Vector2D();
		PanGesture touchTracker = new PanGesture();
		
		int pressCount = 0;
		
		public SelectionState(){
			touchTracker.setEndListener(this);
			touchTracker.setUpdateListener(this);
			// Disabled at start; the pan listeners below move selectedDot only while the gesture
			// reports updates.
			touchTracker.setEnabled(false);
		}
		
		public void setSelectedDot(Vector2D2 selectedDot) {
			this.selectedDot = selectedDot;
			// Copies the position, not the reference, so downPoint stays fixed while the dot
			// moves.
			downPoint.set(this.selectedDot);
			pressCount = 0;
			active = true;
		}
		public Vector2D2 getSelectedDot() {
			return selectedDot;
		}
		
		public void onGesture(TouchTracker tt) { 
			touchTracker.handleTouch(tt);
			// When the tracker is idle the selection ends and the dot goes back to where it was
			// before the drag, undoing the move.
			if ( tt.isIdle() ){							// is reset
				if ( selectedDot != null ){				// deselect
					selectedDot.set(downPoint);
					selectedDot = null;
				}
			}
		}
		
		/**
		 * Cancel the selection action. The last drag move will be reset.
		 */
		public void deselect() {
			touchTracker.flush();
			// Throws if nothing is selected; callers must check for a selection first.
			selectedDot.set(downPoint);
			selectedDot = null;
			active = false;
		}
		
		/**
		 * Clear the selected dot.
		 */
		public void clearSelection() {
			selectedDot = null;
			active = false;
		}
		
		@Override
		public void onPanEnded(PanGesture p) {
			// Commits the dragged position, so a later idle reset returns the dot to here and not
			// to the start.
			downPoint.set(selectedDot);
		}
		
		@Override
		public void onPanUpdated(PanGesture p, Vector2D delta) {
			// Position is rebuilt from downPoint each update, so delta is the total offset since
			// the pan began, not a step.
			selectedDot.set(downPoint);
			selectedDot.add(delta);
		}
	}

	
	//View state
	
	/// radius and dot highlight radius
	float radius, highlightRadius;
	/// radius, adjusted by the scale amount to compensate for exterme zoom levels
	float scaledRadius, scaledHighlightRadius;
	/// dots within this distance of a touch point are considered hit (or better on the nearest one)
	double hitThreshold;
	boolean dragging = false;
	/// a transformation matrix that represents the scale level and location within the larger image
	Matrix transform = new Matrix();
	/// the inverse transform for un-projecting points.
	Matrix inverseTransform = new Matrix();
	/// temporary variables
	Vector2D startAnchor = new Vector2D();					// used for alloc-free drag handling
	Vector2D endAnchor = new Vector2D();
	
	// Paints
	/// used for drawing the dot indicators
	Paint dotStrokePaint = new Paint();
	Paint highlightStrokePaint = new Paint();
	Paint dotFillPaint = new Paint();
	Paint highlightFillPaint = new Paint();
	/// used for drawing the spline outline
	Paint closedCurveStrokePaint = new Paint();
	Paint closedCurveFillPaint = new Paint();			// interior fill
	Paint openCurvePaint = new Paint();
	/// used for drawing the selection line indicator
	Paint selectionPaint = new Paint();	

	
	/// spline curves (e.g. eyes, mouth)
	public ArrayList<DotSpline> curves = new ArrayList<DotSpline>();

	SelectionState selectionState = new SelectionState();	// the selection state
	Vector2D lastTouch = new Vector2D();					// last touched point, is used to draw the line to the selected point
	private TouchDelegate touchDelegate;
	
	public boolean scrollLocked = false;
	/// Whether to draw a line to the selected point that follows the finger
	public boolean showSelectionLine = true;
	/// The touch tracker to feed gestures to the selection state
	TouchTracker touchGesture = new TouchTracker();
	/// Whether to allow the dots to be selected without touching any one of them first
	public boolean requireSelection = true;
	/// Whether to recompute the curves of this dot view
	public boolean recomputeOnUpdate = true;
	/// Whether to scale the stroke on open curve paints
	public boolean scaleOpenStroke = false;
	/// Whether the drag coordinates may be clamed to be within the content size
	public boolean clampToContent = false;
	/// Delegate that can apply a custom curve to this dot view
	public CurveHandler curveHandler;
	
	
	public Vector2D2 findNearestDot(Vector2D2 touchPoint) {
		return findNearestDot(new Vector2D(touchPoint));
	}
	/**
	 * Find the nearest dot to the touch point. The hit threshold only applies when selection
	 * is not required and no dot is selected.
	 * 
	 * @param touchPoint in delta-screen coordinates
	 * @return the dot with the lowest distance from the touch point, or null if no dot is 
	 * in range
	 */
	public Vector2D2 findNearestDot(Vector2D touchPoint) {
		
		// Despite its name, this holds a plain distance, compared against sqrt values below.
		double shortestSquared = Double.MAX_VALUE;
		if ( !requireSelection && selectionState.selectedDot == null ){
			// without required selection and no current selection, only dots within the hit threshold count
			float scaleAmount = getScaleAmount();			
			// The threshold is in screen pixels; e.g. 6*7px=42px at zoom 2 means 21 content units.
			double r = hitThreshold / scaleAmount;			// hit theshold at current size
			shortestSquared = r;
		}

		Vector2D2 nearestPoint = null;
		// Without a threshold, the closest dot of any curve is returned no matter how far it is.
		for ( int i = 0; i < curves.size(); i++){
			DotSpline spline = curves.get(i);
			// indexOf is assumed to return a valid index; a curve with no points would fail here.
			int nearest = spline.indexOf(touchPoint);
			Vector2D2 point = spline.points[nearest];
			double dist = Math.sqrt(point.distanceSquared(touchPoint));
			// A strict less-than, so on equal distance the earlier curve keeps the match.
			if ( dist < shortestSquared ){
				nearestPoint = point;
				shortestSquared = dist;
			}
		}
		return nearestPoint;
	}

	/**
	 * Constructs a new view
	 */
	public DotView(Context context, AttributeSet attr) {
		super(context, attr);
		init();
	}

	public DotView(Context context) {
		super(context);
		init();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void init() {
		// Skips setup in the layout editor, where dpToPx and layer types may not work.
		if (isInEditMode()) {
			return;
		}
		setBackgroundDrawable(null);
		if ( DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB){
			// Software layer, from API 11 on; hardware drawing is avoided for this view.
			setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		}
		computeRadii();
		setDrawingCacheEnabled(false);
		setMinTouches(2);
		// Numeric scale mode of ScrollZoomView; its meaning is defined there.
		scaleMode = 6;
		// Must run after paints exist; it sets the fill paints to null, so no dot fill is drawn by
		// default.
		loadMatrixValues();
	}
	
	public void setPaints(Paint dotStroke, Paint highlightStroke,
			Paint dotFill, Paint highlightFill,
			Paint closedCurveStroke, Paint closedCurveFill,
			Paint openCurve, Paint selection) {
		// Any paint may be null; the drawing code then skips that element.
		dotStrokePaint = dotStroke;
		highlightStrokePaint = highlightStroke;
		dotFillPaint = dotFill;
		highlightFillPaint = highlightFill;
		closedCurveStrokePaint = closedCurveStroke;
		closedCurveFillPaint = closedCurveFill;
		openCurvePaint = openCurve;			
		selectionPaint = selection;
	}
		
	public void loadMatrixValues(){
		dotStrokePaint.setStyle(Paint.Style.STROKE);
		dotStrokePaint.setColor(Color.GREEN);
		dotStrokePaint.setStrokeWidth(0);
		dotStrokePaint.setAntiAlias(true);

		highlightStrokePaint.setStyle(Paint.Style.STROKE);
		highlightStrokePaint.setColor(Color.RED);
		highlightStrokePaint.setStrokeWidth(0);
		highlightStrokePaint.setAntiAlias(true);

		// Null fills mean dots are drawn as outlines only until setPaints supplies fills.
		dotFillPaint = null;
		highlightFillPaint = null;

		closedCurveStrokePaint.setStyle(Paint.Style.STROKE);
		closedCurveStrokePaint.setColor(Color.GREEN);
		closedCurveStrokePaint.setStrokeWidth(0);
		closedCurveStrokePaint.setAntiAlias(true);

		closedCurveFillPaint.setStyle(Paint.Style.FILL);
		closedCurveFillPaint.setColor(0x32aaf8ff);
		closedCurveFillPaint.setStrokeWidth(0);
		closedCurveFillPaint.setAntiAlias(true);

		openCurvePaint.setStyle(Paint.Style.STROKE);
		openCurvePaint.setColor(0x5f00ffff);
		// Width 9 stays in content units unless scaleOpenStroke divides it by the zoom.
		openCurvePaint.setStrokeWidth(9);
		openCurvePaint.setStrokeCap(Paint.Cap.ROUND);

		selectionPaint.setStyle(Paint.Style.FILL);
		selectionPaint.setColor(0x30ffff00);
		selectionPaint.setStrokeWidth(0);
		selectionPaint.setAntiAlias(true);
	}
	
	public void setOpenPaintStrokeWidth(float width){
		if(openCurvePaint==null){
			Log.e(TAG,"OpenPaint is null.");
			return;
		}
		openCurvePaint.setStrokeWidth(width);
	}
	
	public void setupTouchDelegate(TouchDelegate del) {
		touchDelegate = del;
	}
	
	/**
	 * Remove all curves from the dot view
	 */
	public void clearAll(){
		if ( touchDelegate != null )
			touchDelegate.clear();
		// Resetting the tracker and feeding it in makes the selection see an idle gesture,
		// restoring any dragged dot.
		touchGesture.reset();
		selectionState.onGesture(touchGesture);
		curves.clear();
	}
	
	/**
	 * Recompute all the curves with their dots
	 */
	public void updateAllCurves() {
		for ( int i = 0; i < curves.size(); i++ ){
			updateCurve(i);
		}
	}

	/**
	 * Recompute the curve with its dots.
	 * 
	 * @param curveIdx the index to reccompute.
	 */
	public void updateCurve(int curveIdx) {
		// Recomputes controls before invalidate so the path is rebuilt from the new controls.
		curves.get(curveIdx).computeDistanceControls();
		curves.get(curveIdx).invalidate();
	}

	/**
	 * Add a curve and its points to this spline view. If the curve to be added is closed, the 
	 * first and last point should not repeat.
	 * 
	 * @param points the control points for the curve
	 * @param closed true if the curve should be considered closed (interpolating from last to first)
	 */
	public void addCurve(Vector2D[] points, boolean closed ){
		// Throws for a null array through points.length.
		addCurve(points, 0, points.length, closed);
	}
	
	/**
	 * Add a curve and its points to this spline view. If the curve to be added is closed, the 
	 * first and last point should not repeat.
	 * 
	 * @param points the control points for the curve
	 * @param offset the offset into the {@code points} where the points of this curve begin
	 * @param len the number of point from the {@code points} to pass in the curve	 
	 * @param closed true if the curve should be considered closed (interpolating from last to first)
	 */
	public void addCurve(Vector2D[] points, int offset, int len, boolean closed ){
		DotSpline curve = new DotSpline(points, offset, len, closed);
		curves.add(curve);
		// Rebuilds every curve, not just the new one, since sorting and handlers may depend on all
		// curves.
		rebuildCurves();
	}
	
	/**
	 * Add a curve and its points to this spline view. If the curve to be added is closed, the 
	 * first and last point should not repeat.
	 * 
	 * @param points the control points for the curve
	 * @param offset the offset into the {@code points} where the points of this curve begin
	 * @param len the number of point from the {@code points} to pass in the curve	 
	 * @param closed true if the curve should be considered closed (interpolating from last to first)
	 */
	public void addCurve(Vector2D2[] points, int offset, int len, boolean closed ){
		DotSpline curve = new DotSpline(points, offset, len, closed);
		curves.add(curve);
		rebuildCurves();
	}

	/**
	 * Draw a spline curve and its dots. Override to change custom curves.
	 * 
	 * @param canvas the canvas to draw to
	 * @param curve the curve to draw
	 * @param curveIdx the index of the curve
	 */
	public void drawCurve(Canvas canvas, DotSpline curve, int curveIdx) {
		
		// Brings the path up to date with the points before drawing it.
		curve.update();				// update underlying path
		if (!curve.closed) {
			/// paint the connection between the mouth/eye dots
			if (openCurvePaint != null) {
				if ( scaleOpenStroke ){
					float w = openCurvePaint.getStrokeWidth();
					float s = getScaleAmount();
					// Temporarily divides by the zoom so the line keeps its screen width, and
					// restores it after drawing.
					openCurvePaint.setStrokeWidth(w / s);
					canvas.drawPath(curve.path, openCurvePaint);
					openCurvePaint.setStrokeWidth(w);
				}else{
					canvas.drawPath(curve.path, openCurvePaint);
				}
			}
		} else {
			/// paint the connection between the mouth/eye dots
			if (closedCurveFillPaint != null)
				canvas.drawPath(curve.path, closedCurveFillPaint);
			if (closedCurveStrokePaint != null){
				float w = closedCurveStrokePaint.getStrokeWidth();
				float s = getScaleAmount();
				// Closed outlines always compensate for zoom, unlike open curves, which do so only
				// when scaleOpenStroke is set.
				closedCurveStrokePaint.setStrokeWidth(w / s);
				canvas.drawPath(curve.path, closedCurveStrokePaint);
				closedCurveStrokePaint.setStrokeWidth(w);
			}
		}
		
		drawDots(canvas, curve, curveIdx);
	}
	
	private void drawDots(Canvas canvas, DotSpline curve, int curveIdx){
		// Draw the dots of the curve
		for (int j = 0; j < curve.points.length; j++) {
			Vector2D2 point = curve.points[j];
			
			// Matched by identity, so only the exact selected point object is highlighted.
			boolean highlight = selectionState.selectedDot == point;
			drawDot(canvas, curve, curveIdx, j, highlight);
		}
	}
	
	public double getScaledRadius(){
		return scaledRadius;
	}
	
	public float getDotStrokeWidth() {
		// Gives the width in content units at the current zoom.
		return dotStrokePaint.getStrokeWidth() / getScaleAmount();
	}
	
	public void drawDot(Canvas canvas, DotSpline curve, int curveIdx, int pointIdx, boolean isSelected){		
		float scale = getScaleAmount();
		Vector2D2 point = curve.points[pointIdx];
		if (isSelected) {
			/// draw highlight
			if (highlightFillPaint != null){
				canvas.drawCircle((float) point.x, (float) point.y,
						scaledHighlightRadius, highlightFillPaint);
			}
			if (highlightStrokePaint != null){
				// The paint is shared, so its width is scaled for this draw and then put back.
				float w = highlightStrokePaint.getStrokeWidth();
				highlightStrokePaint.setStrokeWidth(w / scale);

				canvas.drawCircle((float) point.x, (float) point.y,
						scaledHighlightRadius, highlightStrokePaint);
				
				highlightStrokePaint.setStrokeWidth(w);
			}
		} else {
			/// draw dot
			if (dotFillPaint != null){
				canvas.drawCircle((float) point.x, (float) point.y,
						scaledRadius, dotFillPaint);
			}
			if (dotStrokePaint != null){
				float w = dotStrokePaint.getStrokeWidth();
				dotStrokePaint.setStrokeWidth(w / scale);
				
				canvas.drawCircle((float) point.x, (float) point.y,
						scaledRadius, dotStrokePaint);
				
				dotStrokePaint.setStrokeWidth(w);
			}
		}
	}
	
	public Vector2D2[] getCurvePoints(int curveIdx) {
		return curves.get(curveIdx).points;
	}
	
	public int getCurvesCount() {
		return curves.size();
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Everything after this is drawn in content coordinates; sizes are divided by the scale to
		// stay constant on screen.
		canvas.concat(transform);
		/// adjust the dot sizes for the current scale
		float scale = getScaleAmount();
		// Refreshed every frame, so setRadius takes full effect on the next draw.
		scaledHighlightRadius = highlightRadius / scale;
		scaledRadius = radius / scale;

		for (int i = 0; i < curves.size(); ++i){
			drawCurve(canvas, curves.get(i), i);
		}

		Vector2D2 selected = selectionState.selectedDot;
		if ( showSelectionLine && selectionPaint != null && selected != null ){
			/// draw line from last touch to the selectedDot dot
			selectionPaint.setStrokeWidth(2*scaledHighlightRadius);
			canvas.drawLine(lastTouch.x, lastTouch.y, (float) selected.x,
					(float) selected.y, selectionPaint);
		}
	}
	/**
	 * Scale all spline curves by a constant amount.
	 * 
	 * @param scaleScalar the scale factor
	 */
	public void scaleCurves(double scaleScalar){
		for ( int i = 0; i< curves.size(); i++ )
			curves.get(i).scale(scaleScalar);
		
		rebuildCurves();
	}

	/**
	 * Get the current scale amount (zoom level).
	 * 
	 * @return the matrix's scale amount 
	 */
	public float getScaleAmount() {
		// Only the Y scale is read, which assumes the scale is uniform and there is no rotation.
		return MatrixUtils.getMatrixValue(transform, Matrix.MSCALE_Y);
	}
	
	public void computeRadii() {
		radius = DeviceInfo.dpToPx(5);
		highlightRadius = DeviceInfo.dpToPx(7);
		scaledRadius = radius;
		scaledHighlightRadius = highlightRadius;

		// Hits count within six highlight radii; e.g. 7dp gives 42dp.
		hitThreshold = 6 * highlightRadius;
	}
	
	public float getRadius(){
		return radius;
	}

	public float getHighlightRadius(){
		return highlightRadius;
	}
	
	public void setRadius(float r){
		this.radius = r;
		// The scaled value is reset to the unscaled one until the next onDraw applies the zoom.
		this.scaledRadius = this.radius;
	}
	
	public void setHighlightRadius(float r){
		this.highlightRadius = r;
		this.scaledHighlightRadius = this.highlightRadius;
		hitThreshold = 6 * this.highlightRadius;
	}
	
	/**
	 * Get a rectangle of the bounds occupied by the control points of all curves.
	 * @return a new rect with the bounds
	 */
	public RectF getRectF(){
		return fillBounds(new RectF());
	}
	
	/**
	 * Fill a rect with the bounds occupied by the control points of all curves.
	 * @return the passed-in rect, empty if there are no curves
	 */
	public RectF fillBounds(RectF rect){
		if ( curves.size() == 0 ) {
			rect.set(0, 0, 0, 0);
			return rect;
		}
		// The bounds start from the first control point, so an empty rect cannot win the min/max
		// tests.
		rect.left = (float) curves.get(0).controlPoints[0].x;
		rect.right = rect.left;
		rect.top = (float) curves.get(0).controlPoints[0].y;
		rect.bottom = rect.top;
		for ( int i = 0; i < curves.size(); i++ ){
			Vector2D2[] cp = curves.get(i).controlPoints;
			for ( int j = 0; j < cp.length; j++){
				Vector2D2 p = cp[j];
				if ( rect.left > p.x )
					rect.left = (float) p.x;
				if ( rect.right < p.x )
					rect.right = (float) p.x;
				if ( p.y < rect.top )
					rect.top = (float) p.y;
				if ( p.y > rect.bottom )
					rect.bottom = (float) p.y;
			}
		}
		return rect;
	}
	
	/**
	 * Get a rectangle of the bounds occupied by the control points of the curve at {@code curveIdx}.
	 * <p>
	 * The rectangle is allocated and returned
	 * <p>
	 * Beware that controls points might extend the bounds, but not gerenate any pixels.
	 *  
	 * @param curveIdx the index of the curve whose square bounds are returned
	 * @return a new rect with the bounds of the curve
	 */
	public RectF getCurveRectF(int curveIdx){
		return fillCurveBounds(new RectF(), curveIdx);
	}
	
	/**
	 * Fill a rectangle with the bounds of the control points of the curve at {@code curveIdx}.
	 * <p>
	 * Beware that controls points might extend the bounds, but not gerenate any pixels.
	 *  
	 * @param curveIdx the index of the curve whose square bounds are returned
	 * @param rect a rect to be filled with the bounds of the curve
	 * @return the passed-in rect 
	 */
	public RectF fillCurveBounds(RectF rect, int curveIdx){
		Vector2D2[] cp = curves.get(curveIdx).controlPoints;
		// Throws if the curve has no control points.
		Vector2D2 p = cp[0];
		rect.left = (float) p.x;
		rect.right = rect.left;
		rect.top = (float) p.y;
		rect.bottom = rect.top;
		for ( int j = 0; j < cp.length; j++){
			p = cp[j];
			if ( rect.left > p.x )
				rect.left = (float) p.x;
			if ( rect.right < p.x )
				rect.right = (float) p.x;
			if ( p.y < rect.top )
				rect.top = (float) p.y;
			if ( p.y > rect.bottom )
				rect.bottom = (float) p.y;
		}
		return rect;
	}
	
	/*
	 * Touch/Selection functionality
	 */
	public void rebuildCurves(){
		for ( int i = 0; i < curves.size(); i++ ){
			DotSpline spline = curves.get(i);
			// Points are sorted only when recompute is enabled; the handler then sees sorted
			// points.
			if ( recomputeOnUpdate )
				spline.sortPoints();
			
			boolean handled = false;
			if ( curveHandler != null ){
				Path path = spline.path;	
				// The path is cleared before the handler so it draws into an empty path; a false
				// return falls back to the default.
				path.rewind();
				handled = curveHandler.handle(this, i, spline, path);
				spline.invalidate();
			}
			
			if ( !handled ){
				updateCurve(i);
			}
		}
	}
	
	public void resetAndRedraw() {
		if ( touchDelegate != null )
			touchDelegate.clear();
		touchGesture.reset();
		selectionState.onGesture(touchGesture);
		rebuildCurves();
		invalidate();
	}
	
	Vector2D touchPoint = new Vector2D();
	
	
	@Override
	public boolean handleTouch(TouchTracker tt) {
		boolean handled = true;
		// The parent gets every touch first so panning and zooming always work, even while a dot
		// is being dragged.
		super.handleTouch(tt);								// manage scrolling/zooming
		
		// Multi-touch cancels any drag: the copy with an idle state makes the selection restore
		// the dot.
		if ( tt.getCount() >= 2 ) {
			if ( touchDelegate != null )
				touchDelegate.clear();
			
			touchGesture.copyFrom(tt);
			touchGesture.reset();
			selectionState.onGesture(touchGesture);
			
			rebuildCurves();
			invalidate();
		}
		else{
			/// hit test the first touch point
			tt.getMappedPosition(0, touchPoint);
			Vector2D2 selected = findNearestDot(touchPoint);
			
			if ( selected != null ){
				// record this touch point
				if (tt.getActionType() == MotionEvent.ACTION_DOWN  ){
					// downPoint takes the dot's place, so the drag moves the dot from there.
					selectionState.setSelectedDot(selected);
					
					if ( touchDelegate != null ) {
						startAnchor.setFrom(touchPoint);
						endAnchor.set(selectionState.selectedDot);
						// The delegate receives screen coordinates: dot first, then touch.
						MatrixUtils.mapPoint(transform, startAnchor);
						MatrixUtils.mapPoint(transform, endAnchor);
						touchDelegate.onDragStart(endAnchor, startAnchor);
					}
				}
				
				lastTouch.setFrom(touchPoint);		// record last (touch) position into delta-screen coordinates
				
				/// touch dot selection state
				selectionState.onGesture(tt);
				if (clampToContent){
					if ( selectionState.selectedDot != null ){
						// Limits the dot to pixel indices 0..size-1 of the content.
						selectionState.selectedDot.clamp(0, 0, getContentWidth()-1, getContentHeight()-1);
					}
				}

				if ( tt.getActionType() == MotionEvent.ACTION_MOVE && touchDelegate != null ) {
					if ( selectionState.selectedDot != null ){
						startAnchor.setFrom(touchPoint);
						endAnchor.set(selectionState.selectedDot);
						MatrixUtils.mapPoint(transform, startAnchor);
						MatrixUtils.mapPoint(transform, endAnchor);
						touchDelegate.onDragEnd(endAnchor, startAnchor);
					}
				}
				
				if ( tt.getActionType() == MotionEvent.ACTION_UP ){
					// Releasing clears the reference without restoring, so the dragged position is
					// kept.
					selectionState.selectedDot = null;
				
					if ( touchDelegate != null ) 
						touchDelegate.clear();
				}

				/// update curves, need to do this here because it might have changed
				rebuildCurves();
				invalidate();
			}
			else if ( selectionState.selectedDot != null ){
				if ( touchDelegate != null )
					touchDelegate.clear();
				
				touchGesture.copyFrom(tt);
				touchGesture.reset();
				selectionState.onGesture(touchGesture);
				
				rebuildCurves();
				invalidate();
			}
			else {
				handled = false;
			}
		}

		return handled;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isScrollEnabled()){
			return false;
		}
		if ( curves.size() == 0 )
			return false;
		
		boolean handled = false;
		super.onTouchEvent(event);
		// Single-pointer events are consumed; multi-pointer events are reported unhandled after
		// the parent has seen them.
		if (event.getPointerCount() < 2){
			handled = true;
		}
		return handled;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if ( isInEditMode() )
			return;
		
		super.onSizeChanged(w, h, oldw, oldh);
		invalidate();
	}
	
	@Override
	public void onContentSizeChanged(int w, int h) {
		super.onContentSizeChanged(w, h);
		if ( curves.size() != 0 ){
			invalidate();				// need to redraw overlays
		}
	}

	@Override
	public void notifyMatrixChanged(Matrix m) {
		super.notifyMatrixChanged(m);
		
		transform.set(m);
		// The inverse lets touch positions be mapped back into content space for hit testing.
		transform.invert(inverseTransform);
		touchGesture.setTransform(inverseTransform);
	}
}
