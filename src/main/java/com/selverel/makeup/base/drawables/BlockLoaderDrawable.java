/*
 * Draws an animated loader: a row of equal-width blocks that light up one more at a time from the
 * left and then start over. Each draw works out how many blocks are lit from the timer's elapsed
 * time. It paints the lit blocks and then the unlit ones, as circles or inset rectangles. It then
 * calls invalidateSelf, so the drawable keeps redrawing and animating while it is shown.
 */
package com.selverel.makeup.base.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.selverel.utils.ElapsedTimer;

public class BlockLoaderDrawable extends Drawable {
	private static final String TAG = BlockLoaderDrawable.class.getSimpleName();

	ElapsedTimer timer = new ElapsedTimer();
	int blockCount = 10;
	/**
	 * Index of the last lit block; -1 means no block is lit.
	 */
	int activeBlock = -1;
	int inactiveColor;
	int activeColor;
	long blockTime;
	BlockShape shape = BlockShape.RECTANGLE;
	/**
	 * Fraction of the smaller block dimension left empty on every side of each block.
	 */
	double insetRatio = 0.2;

	Paint paint = new Paint();

	public BlockLoaderDrawable() {
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);

		inactiveColor = Color.DKGRAY;
		activeColor = Color.WHITE;

		blockTime = 200;
	}

	/**
	 * Block shape can be Rectangle or Circle
	 */
	public enum BlockShape {
		CIRCLE, RECTANGLE
	}

	private void updateActiveBlock() {
		// Elapsed time is split into slots of blockTime, and each cycle has blockCount + 1 slots.
		// This gives -1 up to blockCount - 1. For example, with 200 ms slots and 10 blocks, 1300
		// ms is slot 6, so blocks 0 to 5 are lit; 0 ms lights none.
		activeBlock = (int) (timer.elapsedMillis() / blockTime % (blockCount + 1)) - 1;

		if (activeBlock == blockCount) {
			activeBlock--;
		}
	}

	public void setInsetRatio(double insetRatio) {

		// The value is clamped to 0 to 0.5. At 0.5 the inset equals half the smaller dimension, so
		// circles get radius 0.
		if (insetRatio < 0.0)
			insetRatio = 0.0;
		else if (insetRatio > 0.5)
			insetRatio = 0.5;

		this.insetRatio = insetRatio;
		invalidateSelf();
	}

	public void setColors(int activeColor, int inactiveColor) {
		this.activeColor = activeColor;
		this.inactiveColor = inactiveColor;
		invalidateSelf();
	}

	public void setShape(BlockShape shape) {
		this.shape = shape;
	}

	public void setBlockCount(int count) {
		this.blockCount = count;
	}

	public void setBlockTime(long time) {
		this.blockTime = time;
	}

	public long getCycleTime() {
		return this.blockCount * this.blockTime;
	}

	/**
	 * updateActiveBlock reads only the timer, so resetting it restarts the fill sequence.
	 */
	public void reset() {
		timer.reset();
	}

	@Override
	public void draw(Canvas canvas) {
		updateActiveBlock();

		final Rect bounds = getBounds();
		// A block count of zero makes this integer division throw.
		final int blockWidth = bounds.width() / blockCount;
		final int blockHeight = bounds.height();
		final int minDim = Math.min(blockWidth, blockHeight);
		// For example, with bounds 600x80 and 6 blocks, blockWidth is 100, minDim is 80 and inset
		// is 16. That gives radius 24 (40 - 16) and rectangles 68x48.
		final int inset = (int) (minDim * insetRatio);
		float radius = minDim/2 - inset;

		// active blocks
		paint.setColor(activeColor);

		for (int i = 0; i <= activeBlock; i++) {
			if (shape == BlockShape.CIRCLE) {
				canvas.drawCircle(bounds.left + i * blockWidth + blockWidth / 2, bounds.top + blockHeight / 2, radius, paint);
			} else if (shape == BlockShape.RECTANGLE) {
				float left = bounds.left+i*blockWidth+inset;
				float top = bounds.top+inset;

				canvas.drawRect(left, top, left + blockWidth - inset * 2, top + blockHeight - inset * 2, paint);
			}
		}

		// inactive blocks
		paint.setColor(inactiveColor);

		for (int i = activeBlock + 1; i < blockCount; i++) {
			if (shape == BlockShape.CIRCLE) {
				canvas.drawCircle(bounds.left + i * blockWidth + blockWidth / 2, bounds.top + blockHeight / 2, radius, paint);
			} else if (shape == BlockShape.RECTANGLE) {
				float left = bounds.left+i*blockWidth+inset;
				float top = bounds.top+inset;

				canvas.drawRect(left, top, left + blockWidth - inset * 2, top + blockHeight - inset * 2, paint);
			}
		}

		// Schedules the next frame; without it the lit blocks would only change on outside
		// redraws.
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return paint.getAlpha();
	}

	@Override
	public void setAlpha(int alpha) {
		Log.w( TAG, "setAlpha not used" );
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		Log.w( TAG, "setAlpha not used" );
	}

}
