/*
 * Draws a horizontal progress bar: a background rectangle with a left-aligned fill whose width
 * follows an animated position. setLevel (0 to maxLevel) sets targetLevel. Each draw moves
 * position toward that target, using the time measured since the last draw or level change, and
 * keeps invalidating until the target is reached.
 */
package com.selverel.libs.graphics;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.selverel.utils.DeviceInfo;
import com.selverel.utils.ElapsedTimer;

public class ProgressDrawable extends Drawable {

	int maxLevel = 10000;
	/**
	 * Speed is in level units per second, so with speed equal to maxLevel a full sweep takes one
	 * second.
	 */
	double speed = maxLevel;
	Paint paint = new Paint();
	RectF fillRect = new RectF();
	int backgroundColor = Color.WHITE;
	int progressColor = Color.GREEN;
	String label = null;
	
	double position = 0; //animated level shown on screen, moves toward targetLevel
	double targetLevel = 0; //corresponds to actual level load passed
	ElapsedTimer timer = new ElapsedTimer(); //to measure the time between draws
	double width = 30;
	
	public ProgressDrawable() {
		width = DeviceInfo.dpToPx(30);
		paint.setAntiAlias(true);
	}
	
	public void setLabel(String text) {
	}
	
	public void reset() {
	}
	
	public void setBackgroundColor(int color) {
		backgroundColor = color;
		invalidateSelf();
	}
	
	public void setProgressColor(int color) {
		progressColor = color;
		invalidateSelf();
	}
	
	
	
	@Override
	public void draw(Canvas canvas) {

		
		
		// Time since the previous draw or level change; the reset makes the next draw measure only
		// its own interval.
		double lastDrawInterval = timer.elapsedSeconds();
		timer.reset();
		
		double direction = 1;
		if (position > targetLevel) { //moving down
			direction = -1;
		}
		
		Rect bounds = getBounds();
		width = bounds.width();
		
		//move the position
		position += lastDrawInterval * direction * speed;

		// Clamps so the bar never overshoots: from 2000 toward 5000, 0.1 s adds 1000 (3000), while
		// 0.5 s would reach 7000 and is cut to 5000.
		if (direction > 0) {
			if (position > targetLevel) {
				position = targetLevel;
			}
		} else {
			if(position < targetLevel) {
				position = targetLevel;
			}
		}

		paint.setStyle(Style.FILL);
		//first draw the background
		paint.setColor(backgroundColor);
		canvas.drawRect(getBounds(), paint);
		
		// Fill width is proportional to position; bounds 300 px wide at position 5000 gives 150
		// px.
		int progressWidth = (int)Math.round(bounds.width() * position / maxLevel);
		fillRect.set(bounds);
		fillRect.right = fillRect.left+progressWidth;
		
		//draw the progress
		paint.setColor(progressColor);
		canvas.drawRect(fillRect, paint);

		
		// Requests another frame until the animation reaches its target.
		if (position != targetLevel) {
			invalidateSelf();
		}
		
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}
	
	int alpha;
	
	@Override
	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	@Override
	public int getIntrinsicHeight() {
		return DeviceInfo.dpToPx(2);
	}

	/**
	 * Level 0 snaps position to 0 with no animation; the timer reset keeps idle time from jumping
	 * the first step.
	 */
	@Override
	protected boolean onLevelChange(int level) {
		targetLevel = level;
		if (level == 0) {
			position = 0;
		}
		invalidateSelf();
		timer.reset();
		
		return true;
	}

}
