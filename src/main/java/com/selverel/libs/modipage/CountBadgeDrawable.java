/*
 * Draws a count badge: a filled, outlined circle centered in the drawable's bounds, with the count
 * as white centered text. A bounds change recomputes the circle radius and a text size that fits
 * inside it, and setCount stores the number and asks for a redraw.
 */
package com.selverel.libs.modipage;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.selverel.libs.bitmap.TextFitter;
import com.selverel.utils.DeviceInfo;

public class CountBadgeDrawable extends Drawable {

	Paint 
		fillPaint, 
		strokePaint,
		textPaint
	;
	
	int count, radius;
	
	public CountBadgeDrawable() {
		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(0xFFDD2222);
		strokePaint.setStrokeWidth(DeviceInfo.dpToPx(1));
		
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.RED);
		
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		
		count = 0;
		radius = 0;
	}
	
	// Set the count number to show
	public void setCount(int value) {
		count = value;
		
		// Makes the host call draw again with the new number, which is shown in decimal as is.
		invalidateSelf();
	}
	
	@Override
	public void setAlpha(int alpha) {

	}

	@Override
	public void setColorFilter(ColorFilter cf) {

	}

	@Override
	public int getOpacity() {
		return 0;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect r = getBounds();
		float x = r.exactCenterX(); 
		float y = r.exactCenterY(); 
		
		//
		// draw background circle
		//
		canvas.drawCircle(x, y, radius, fillPaint);
		// The outline is drawn after the fill so it stays visible on top of it.
		canvas.drawCircle(x, y, radius, strokePaint);
		
		//
		// draw text
		//
		String str = count + "";
		Rect bounds = new Rect();
		textPaint.getTextBounds(str, 0, str.length(), bounds);
		// The baseline is the text height plus half the spare vertical space; a 30 px high box
		// with 12 px high text puts it at 21, centering the glyphs.
		canvas.drawText(str, x, bounds.height() + (r.height()-bounds.height())/2f, textPaint);
	}
	
	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		// Half the shorter side, so the circle fits both ways; it stays 0 until bounds are first
		// set.
		radius = Math.min(bounds.width(), bounds.height())/2;
		// Side of the square inscribed in the circle, 2r/√2; bounds of 40 by 30 give radius 15 and
		// side 21.
		int rectSize = (int)(radius*2 / Math.sqrt(2));
		
		// Sized for two digits, so counts up to 99 fit inside the circle.
		float textSize = TextFitter.fitTextSize("99", textPaint, rectSize, rectSize); // get text size that will fit in square with side rectSize
		
		textPaint.setTextSize(textSize);
	}
	
}
