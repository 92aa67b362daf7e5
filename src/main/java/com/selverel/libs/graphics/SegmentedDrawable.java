/*
 * Draws a bar split into segmentCount equal slices. Each slice draws baseDrawable stretched into
 * it, except the slice at currentSegment, which draws levelDrawable. Dividers are then painted
 * between slices. Orientation comes from the bounds shape: taller than wide means vertical.
 * computeEdges stores the slice edges when bounds or segment count change, and setLevel picks the
 * highlighted slice.
 */
package com.selverel.libs.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.selverel.utils.DeviceInfo;

public class SegmentedDrawable extends Drawable
{

	/**
	 * Sets divider length across the bar. Relative mode multiplies the bar's dimension by ratio: a
	 * height of 50 at the default 0.8 gives 40 px. Absolute mode returns ratio itself as a pixel
	 * length.
	 */
	static class ScaleState {
		boolean relative = true;
		double ratio = 0.8;
		public ScaleState() {
			super();
		}
		public void setRelative(double ratio)  {
			this.ratio = ratio;
			relative = true;
		}
		public void setAbsolute(double ratio) {
			this.ratio = ratio;
			relative = false;
		}
		public double apply(double value) {
			if (relative) {
				return value * ratio;
			} else {
				return ratio;
			}
		}
	}
	
	Drawable baseDrawable;
	Drawable levelDrawable;
	/**
	 * Length is segmentCount+1; entry i is where slice i starts, and the last entry ends the final
	 * slice.
	 */
	int[] xEdges = new int[1]; //note the last edge is one past the right/bottom bound
	int[] yEdges = new int[1];
	int segmentCount = 0;
	/**
	 * -1 means no slice is highlighted; onLevelChange sets it to level-1.
	 */
	int currentSegment = -1;
	Paint dividerPaint = new Paint();
	ScaleState scale = new ScaleState();
	boolean vertical = false;
	Rect tmpRect = new Rect();
		
	int dividerWidth;

	public SegmentedDrawable() {
		super();
		setDividerColor(Color.BLACK);
		dividerWidth = DeviceInfo.dpToPx(1);
	}
	
	public SegmentedDrawable(int segmentCount) {
		this();
		setSegmentCount(segmentCount);
	}
	
	
	public SegmentedDrawable(Drawable baseDrawable, Drawable levelDrawable, int segmentCount) {
		this(segmentCount);
		setBaseDrawable(baseDrawable);
		setLevelDrawable(levelDrawable);
	}
	
	
	public SegmentedDrawable(Resources res, Bitmap baseBitmap, Bitmap levelBitmap, int segmentCount) {
		this(segmentCount);
		setBaseBitmap(res, baseBitmap);
		setLevelBitmap(res,   levelBitmap);
	}
	
	
	
	
	public void setBaseBitmap(Resources res, Bitmap bitmap) {
		setBaseDrawable(new BitmapDrawable(res, bitmap));
	}
	
	public void setLevelBitmap(Resources res, Bitmap bitmap) {
		setLevelDrawable(new BitmapDrawable(res, bitmap));
	}
	
	
	public void setBaseDrawable(Drawable drawable) {
		baseDrawable = drawable;
		invalidateSelf();
	}
	
	public void setLevelDrawable(Drawable drawable) {
		levelDrawable = drawable;
		invalidateSelf();
	}
	
	/**
	 * Arrays are reallocated and edges recomputed only when the count changes; n must be at least
	 * 0, because -1 leaves zero-length arrays that computeEdges then indexes at -1.
	 */
	public void setSegmentCount(int n) {
		if (n != segmentCount) {
			segmentCount = n;
			xEdges = new int[n+1];
			yEdges = new int[n+1];
			computeEdges();
			invalidateSelf();
		}
	}
	
	
	/**
	 * Does not invalidate, so a new scale shows on the next draw.
	 */
	public void setScale(double value, boolean relative) {
		if (relative) {
			scale.setRelative(value);
		} else {
			scale.setAbsolute(value);
		}
	}
	
	
	/**
	 * Compute the on-screen pixel coordinates of each divider
	 */
	void computeEdges() {
		Rect bounds = getBounds();
		//see if we are arranged vertically or horizontally
		if (bounds.width() < bounds.height()) {
			vertical = true;
		} else {
			vertical = false;
		}
		
		for (int i=0; i<segmentCount; i++) {
			// Left 0, width 100 and 3 slices give x edges 0, 33 (33.33) and 67 (66.67), and then
			// 101 from right+1.
			double xEdge = ((double)bounds.left + (double)bounds.width()*(double)i/(double)segmentCount); 
			double yEdge = ((double)bounds.top + (double)bounds.height()*(double)i/(double)segmentCount); 
			//round to nearest pixel
			int xEdgeRounded = (int)Math.round(xEdge);
			int yEdgeRounded = (int)Math.round(yEdge);
			xEdges[i] = xEdgeRounded;
			yEdges[i] = yEdgeRounded;
		}
		//last one forms an inclusive edge
		xEdges[segmentCount] = bounds.right+1;
		yEdges[segmentCount] = bounds.bottom+1;
	}
	
	boolean isVertical() {
		return vertical;
	}
	
	public void drawLevelSegment(Canvas canvas) {
		if (levelDrawable != null)
		{
			Rect bounds = getBounds();
			int segment = currentSegment;
			if (segment >= 0) {
				if (isVertical()) {
					// Adjacent slices share an edge value, so highlighted and plain slices meet
					// without gaps.
					levelDrawable.setBounds(bounds.left, yEdges[segment], bounds.right, yEdges[segment+1]);
				} else {
					levelDrawable.setBounds(xEdges[segment], bounds.top, xEdges[segment+1], bounds.bottom);
				}
				levelDrawable.draw(canvas);
			}
		}
	}
	
	public void drawSegment(Canvas canvas, int segment) {
		if (baseDrawable != null) {
			//paint the piece positioned correctly
			Rect bounds = getBounds();

			if (isVertical()) {
				baseDrawable.setBounds(bounds.left, yEdges[segment], bounds.right, yEdges[segment+1]);
			} else {
				baseDrawable.setBounds(xEdges[segment], bounds.top, xEdges[segment+1], bounds.bottom);
			}
			
			baseDrawable.draw(canvas);
		}
	}

	
	
	@Override
	public void draw(Canvas canvas) {
		
		if (segmentCount > 0) {
			//paint the segments
			Rect bounds = getBounds();
			
			for (int i=0; i<segmentCount; i++) {
				if (i == currentSegment) {
					drawLevelSegment(canvas);
				} else {
					drawSegment(canvas,i);
				}
			}

			//Paint the dividers
						
			//scale the divider to the appropriate size
			int heightPx = (int)scale.apply(bounds.height());
			// Divider lengths are centred on the bounds centre; a height of 50 at ratio 0.8 gives
			// 40, so top = centerY-20.
			int widthPx = (int)scale.apply(bounds.width());
			int top = bounds.centerY()-heightPx/2;
			int bottom = bounds.centerY()+heightPx/2;
			int left = bounds.centerX()-widthPx/2;
			int right = bounds.centerX()+widthPx/2;
			
			
			// Dividers go only on the inner edges 1 to segmentCount-1, centred on each edge: edge
			// 33 with width 3 gives 31.5, rounded to 32, spanning 32 to 35.
			for (int i=1; i<segmentCount; i++) {
				double percent = (double)i/(double)segmentCount;
				double xEdge = xEdges[i] - ((double)dividerWidth)/2;
				double yEdge = yEdges[i] - ((double)dividerWidth)/2;
				//round to nearest pixel
				int xEdgeRounded = (int)Math.round(xEdge);
				int yEdgeRounded = (int)Math.round(yEdge);
				if (isVertical()) {
					canvas.drawRect(left,yEdgeRounded,right,yEdgeRounded+dividerWidth,dividerPaint);
				} else {
					canvas.drawRect(xEdgeRounded,top,xEdgeRounded+dividerWidth,bottom,dividerPaint);
				}
			}
		}
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSPARENT;
	}

	/**
	 * Alpha and color filter reach only the divider paint, not the slice drawables.
	 */
	@Override
	public void setAlpha(int alpha) {
		dividerPaint.setAlpha(alpha);
		invalidateSelf();
	}
	
	public void setDividerColor(int color) {
		dividerPaint.setColor(color);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		dividerPaint.setColorFilter(cf);
		invalidateSelf();
	}
	
	/**
	 * Recomputes the edges and orientation for every new bounds.
	 */
	@Override
	public void onBoundsChange(Rect bounds) {
		computeEdges();
	}
	
	/**
	 * Level n highlights slice n-1; it returns true and redraws only when the selection actually
	 * changes.
	 */
	@Override
	public boolean onLevelChange(int level) {
		boolean change = false;
		//level 0 means no segment is highlighted
		if (level-1 != currentSegment) {
			currentSegment = level-1;
			invalidateSelf();
			change = true;
		}
		return change;
	}
	
}
