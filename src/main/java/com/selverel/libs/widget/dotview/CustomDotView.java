/*
 * Draws each dot with the DotView routine, then adds a circle outline around it with strokePaint,
 * using the selected or unselected radius. When setPaintInnerMouthEnabled is on, dots of curve
 * index 1 are drawn with the inner paints in place of the two fill paints. Those paints are
 * swapped only around the super call and then put back, so other curves keep their paints. The
 * outline's stroke width and radius are divided by the zoom scale, so they keep one size on screen
 * at any zoom.
 */
package com.selverel.libs.widget.dotview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.selverel.geometry.Vector2D2;
import com.selverel.utils.DeviceInfo;

public class CustomDotView extends DotView {
	
	/**
	 * Radii in pixels, converted from dp; drawDot divides them by the zoom scale before drawing.
	 */
	float unselectedRadius = DeviceInfo.dpToPx(5);
	float selectedRadius = DeviceInfo.dpToPx(7);
	
	Paint strokePaint = new Paint();
	Paint innerFillPaint = new Paint();
	Paint innerStrokePaint = new Paint();
	/// If enabled, the mouth (curve idx == 1) will be painted a little different
	boolean paintInnerMouth = false;
	
	/**
	 * Only strokePaint is set up here; the two inner paints stay as plain Paint objects until
	 * setInnerPaints replaces them.
	 */
	private void initStrokePaint() {
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(Color.GREEN);
		strokePaint.setStrokeWidth(0);
		strokePaint.setAntiAlias(true);
	}
	
	public CustomDotView(Context contex, AttributeSet attrs) {
		super(contex, attrs);
		initStrokePaint();
	}

	public CustomDotView(Context context) {
		super(context);
		initStrokePaint();
	}
	
	/**
	 * Passing null turns off the extra outline, because drawDot returns early when strokePaint is
	 * null.
	 */
	public void setCustomDotStrokePaint(Paint p){
		strokePaint = p;
	}
	
	public void setRadii(float unselected, float selected) {
		unselectedRadius = unselected;
		selectedRadius = selected;
	}
	
	public void setInnerPaints(Paint innerFill, Paint innerStroke) {
		this.innerFillPaint = innerFill;
		this.innerStrokePaint = innerStroke;
	}
	
	public void setPaintInnerMouthEnabled(boolean enableInnerMouth) {
		paintInnerMouth = enableInnerMouth;
	}
	
	@Override
	public void drawDot(Canvas canvas, DotSpline curve, int curveIdx,
			int pointIdx, boolean isSelected) {

		// Keep the superclass paints so they can be put back after the super call.
		Paint old1 = dotFillPaint;
		Paint old2 = highlightFillPaint;
		if (paintInnerMouth && curveIdx == 1) {
			dotFillPaint = innerFillPaint;
			highlightFillPaint = innerStrokePaint;
		}
		super.drawDot(canvas, curve, curveIdx, pointIdx, isSelected);

		// Restore right after drawing, so the swap for curve index 1 does not reach later dots or
		// curves.
		dotFillPaint = old1;
		highlightFillPaint = old2;

		float scale = getScaleAmount();
		Vector2D2 point = curve.points[pointIdx];
		if (isSelected) {
			if (strokePaint == null)
				return;
			
			float w = strokePaint.getStrokeWidth();
			// For example, width 2 at scale 4 becomes 0.5, and the zoomed canvas draws it 2 pixels
			// wide; a width of 0 stays 0.
			strokePaint.setStrokeWidth(w / scale);
			
			canvas.drawCircle((float) point.x, (float) point.y,
					selectedRadius / scale, strokePaint);
			
			strokePaint.setStrokeWidth(w);
		}else{
			if (strokePaint == null)
				return;
			
			float w = strokePaint.getStrokeWidth();
			strokePaint.setStrokeWidth(w / scale);
			
			canvas.drawCircle((float) point.x, (float) point.y,
					unselectedRadius / scale, strokePaint);
			
			strokePaint.setStrokeWidth(w);
		}
		
	}
	
}
