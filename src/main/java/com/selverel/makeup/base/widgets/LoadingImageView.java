/*
 * Shows a BlockLoaderDrawable that it creates itself, and passes color, shape, block count, timing
 * and restart calls on to that drawable.
 */
package com.selverel.makeup.base.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.selverel.makeup.base.drawables.BlockLoaderDrawable;

/**
 * Animated loading view
 */
public class LoadingImageView extends ImageView {

	BlockLoaderDrawable drawable;

	public LoadingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDrawable();
	}

	private void initDrawable() {
		this.drawable = new BlockLoaderDrawable();
		setImageDrawable(drawable);
	}

	public void setColors(int onColor, int offColor) {
		drawable.setColors(onColor, offColor);
	}

	public void setShape(BlockLoaderDrawable.BlockShape shape) {
		drawable.setShape(shape);
	}

	public void setNumberOfBlocks(int blocks) {
		drawable.setBlockCount(blocks);
	}

	public void setBlockTime(long timeMillis) {
		drawable.setBlockTime(timeMillis);

	}

	/**
	 * Resets the drawable's timer, so the fill starts again from no lit blocks.
	 */
	public void restartAnimation() {
		drawable.reset();
	}
	
	public void restart(){
		restartAnimation();
	}

}
