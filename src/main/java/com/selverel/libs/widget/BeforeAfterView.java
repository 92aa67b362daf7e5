/*
 * Displays one of two bitmaps through a single drawable owned by a BitmapView, drawing the "after"
 * or the "before" image according to a three-value state. The setters replace one side's
 * BitmapDrawable, copy the current bounds to it and call setShowAfter, so the state keeps pointing
 * at an image that exists. Every visibility check first drops bitmaps that have been recycled, so
 * the state falls back on its own when an image disappears. The view's single-drawable accessors
 * throw, so callers must use setBefore, setAfter and the before/after getters.
 */
package com.selverel.libs.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.selverel.libs.graphics.InvalidateCallback;

public class BeforeAfterView extends BitmapView{
	BeforeAfterDrawable drawable2 = new BeforeAfterDrawable();
	
	public BeforeAfterView(Context context){
		this(context, null);
	}
	
	public BeforeAfterView(Context context, AttributeSet att){
		super(context, att);
		// Goes to the superclass directly, because this class's own setDrawable throws.
		super.setDrawable(drawable2);
	}
	
	@Deprecated
	@Override
	public void setDrawable(Drawable drawable){
		throw new RuntimeException("should not use this method");
	}
	
	public void setAfter(Bitmap bitmap){
		drawable2.setAfterBitmap(getResources(), bitmap);
	}
	
	public void setBefore(Bitmap bitmap){
		drawable2.setBeforeBitmap(getResources(), bitmap);
		// Only a new before image resets the view's scale; a new after image does not.
		resetScale();
	}
	
	public void init(){
		// Clearing the after side first moves the state to before; clearing the before side then
		// leaves it NONE.
		setAfter(null);
		setBefore(null);
	}
	
	public void setShowAfter(boolean shouldShow){
		drawable2.setShowAfter(shouldShow);
	}
	
	public Bitmap getBeforeBitmap(){
		return extractBitmap(drawable2.beforeDrawable);
	}
	
	public Bitmap getAfterBitmap(){
		return extractBitmap(drawable2.afterDrawable);
	}
	
	@Deprecated
	@Override
	public Drawable getDrawable(){
		throw new RuntimeException("should not use this method");
	}
		
	@Deprecated
	@Override
	public Bitmap getBitmap(){
		throw new RuntimeException("should not use this method");
	}
	
	//returns true if after bitmap is shown
	public boolean loadMatrixValues(){
		return drawable2.isAfterVisible();
	}
	
	public boolean isBeforeVisible(){
		return drawable2.isBeforeVisible();
	}
	
	public boolean toggle(){
		// If no after image exists, setShowAfter(true) resolves back to the before state and
		// toggle returns false; from NONE it stays NONE.
		if (isBeforeVisible())
			setShowAfter(true);
		else
			setShowAfter(false);
		
		return loadMatrixValues();
	}

	static class BeforeAfterDrawable extends Drawable{
		private static final String TAG = "BeforeAfterDrawable";
		
		public static final int STATE_NONE = 0;
		public static final int STATE_BEFORE = 1;
		public static final int STATE_AFTER = 2;
		
		Drawable beforeDrawable;
		Drawable afterDrawable;
		int state = STATE_NONE;

		/**
		 * Given to both child drawables as their callback while they are attached.
		 */
		InvalidateCallback callback = new InvalidateCallback(this); 
		
		@Override
		public void draw(Canvas canvas) {	
			//fall back to the before state when there is no after image
			if (afterDrawable == null && state == STATE_AFTER)
				state = STATE_BEFORE;
			
			// The state holds only one value, so at most one image is drawn.
			if (isAfterVisible())
				afterDrawable.draw(canvas);

			if (isBeforeVisible())
				beforeDrawable.draw(canvas);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.UNKNOWN;
		}

		@Override
		public void setAlpha(int alpha) {
			//disable this
		}
		
		@Override
		public void setColorFilter(ColorFilter cf) {
			//disable this
		}
		
		@Override
		public void onBoundsChange(Rect bounds) {
			// Children follow this drawable's bounds, so both images always cover the same area.
			if (beforeDrawable != null)
				beforeDrawable.setBounds(bounds);
			if (afterDrawable != null)
				afterDrawable.setBounds(bounds);
			invalidateSelf();
		}
		
		@Override
		public int getIntrinsicWidth() {
			// -1 when neither side is set; the before side also counts its bitmap's pixel width,
			// which can exceed the density-scaled intrinsic width.
			int maxSize = -1;
			if (beforeDrawable != null){
				maxSize = beforeDrawable.getIntrinsicWidth();
				Bitmap bmp = BitmapView.extractBitmap(beforeDrawable);
				if (bmp != null && bmp.getWidth() > maxSize)
					maxSize = bmp.getWidth();
			}
			if (afterDrawable != null){
				int afterSize = afterDrawable.getIntrinsicWidth();
				if (afterSize > maxSize)
					maxSize = afterSize;
			}
			return maxSize;
		}
		
		@Override
		public int getIntrinsicHeight() {
			int maxSize = -1;
			if (beforeDrawable != null){
				maxSize = beforeDrawable.getIntrinsicHeight();
				Bitmap bmp = BitmapView.extractBitmap(beforeDrawable);
				if (bmp != null && bmp.getHeight() > maxSize)
					maxSize = bmp.getHeight();
			}
			if (afterDrawable != null){
				int afterSize = afterDrawable.getIntrinsicHeight();
				if (afterSize > maxSize)
					maxSize = afterSize;
			}
			return maxSize;
		}
		
		//drops recycled bitmaps and resets the state if its image is gone
		public void clearRecycledBitmaps(){
			//check the after
			if (afterDrawable != null){
				Bitmap bmp = BitmapView.extractBitmap(afterDrawable);
				if (bmp != null && bmp.isRecycled()){
					// Clearing the after side also calls setShowAfter(false), moving the state off
					// the lost image.
					setAfterBitmap(null, null);
				}
			}
			
			//check the before
			if (beforeDrawable != null){
				Bitmap bmp = BitmapView.extractBitmap(beforeDrawable);
				if (bmp != null && bmp.isRecycled()){
					setBeforeBitmap(null, null);
				}
			}
			
			// The state can point at a cleared side here, so it is recomputed from what remains,
			// or NONE when both are gone.
			if (afterDrawable == null && state == STATE_AFTER)
				setShowAfter(false);
			
			if (beforeDrawable == null && state == STATE_BEFORE)
				setShowAfter(false);
		}
		
		public boolean isBeforeVisible(){
			// Checking visibility can change the state, because recycled bitmaps are dropped
			// first.
			clearRecycledBitmaps();
			return state == STATE_BEFORE;
		}
		
		public boolean isAfterVisible(){
			clearRecycledBitmaps();
			return state == STATE_AFTER;
		}
		
		//use null to clear the bitmap
		public void setBeforeBitmap(Resources res, Bitmap before){
			boolean contentChange = false;
			
			if (beforeDrawable != null){
				// Detaching the callback stops the old drawable from invalidating this one.
				beforeDrawable.setCallback(null);
				beforeDrawable = null;
				contentChange = true;
			}
			
			if (before == null){
				if (contentChange && isBeforeVisible())
					invalidateSelf();
			}
			else{
				//set up the before drawable
				beforeDrawable = new BitmapDrawable(res, before);
				// onBoundsChange only updates drawables that already exist, so a new one copies
				// the current bounds here.
				beforeDrawable.setBounds(getBounds());
				beforeDrawable.setCallback(callback);
				
				//if there is no after image, get the before visible
				if (afterDrawable == null)
					setShowAfter(false);
				
				invalidateSelf();
			}
		}
		
		//use null to clear the bitmap
		public void setAfterBitmap(Resources res, Bitmap after){
			if (afterDrawable != null){
				afterDrawable.setCallback(null);
				afterDrawable = null;
			}
			
			if (after == null){
				setShowAfter(false);
			}
			else{
				//sets up the after drawable
				afterDrawable = new BitmapDrawable(res, after);
				afterDrawable.setBounds(getBounds());
				afterDrawable.setCallback(callback);
				invalidateSelf();
			}
		}
		
		public void setShowAfter(boolean show){
			// Asking for after without an after image gives BEFORE; with no images at all the
			// state is NONE.
			int tempState = show && afterDrawable != null ? STATE_AFTER : STATE_BEFORE;
			if (beforeDrawable == null && afterDrawable == null)
				tempState = STATE_NONE;
			
			// Invalidates only on an actual state change, so repeated calls do not trigger
			// redraws.
			if (tempState != state){
				state = tempState;
				invalidateSelf();
			}
		}
	}
}
