/*
 * Wraps another drawable and fades it in and out by setting its alpha on each draw. draw drives a
 * small state machine: animatingBegin becomes animatingIn with a timer reset, a requested fade-out
 * waits for the fade-in's full duration, and animatingOut ends in idle. While animating it calls
 * invalidateSelf, so the host keeps redrawing, and the Listener hears when a fade-out starts and
 * ends.
 */
package com.selverel.libs.widget.logoview;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;

import com.selverel.libs.graphics.ReloadableBitmapDrawable;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.ElapsedTimer;

public class LogoDrawable extends Drawable implements Drawable.Callback {
	/**
	 * animatingBegin means a fade-in was requested but its timer is only reset by the next draw.
	 */
	enum State{idle, animatingBegin, animatingIn, animatingOut};
	
	static final String TAG = LogoDrawable.class.getSimpleName();
	public static interface Listener{
		public void onFadeOutStart(LogoDrawable drawable);
		public void onFadeOutEnd(LogoDrawable drawable);
	}
	Drawable drawable;
	public Listener listener;
	/**
	 * Fraction 0..1 from setAlpha, multiplied into the fade at each draw.
	 */
	double alpha = 1.0;
	ElapsedTimer timer = new ElapsedTimer();
	double fadeFactor = 0;
	double delay = 0.0;
	boolean finishing = false;	
	
	// time to animate the loading in and out, in seconds
	double fadeDuration = 2.0;
	/**
	 * Set by startFadeOut, cleared by startFadeIn; draw performs the switch to animatingOut.
	 */
	boolean fadeOutRequested = false;
	
	/**
	 * keeps track of drawFrame updates relative to real time
	 */
	static class DeltaTracker{
		ElapsedTimer timer = new ElapsedTimer();
		double lastTime = 0;
		double rate = 0;
		
		public DeltaTracker(){
			timer.reset();
		}
		
		/**
		 * Returns frames per second from the gap since the previous tick: a 0.016 s gap gives
		 * 62.5, and two ticks at the same reading give infinity.
		 */
		public double tick(){
			rate = 1/(timer.elapsedSeconds() - lastTime);  
			lastTime = timer.elapsedSeconds();
			return rate;
		}		
	}
	
	DeltaTracker deltaTracker = new DeltaTracker();
	
	/* (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#onBoundsChange(android.graphics.Rect)
	 */
	@Override
	public void onBoundsChange(Rect bounds) {
		drawable.setBounds(bounds);
	}

	State state = State.idle;
	Paint paint = new Paint();
	
	public LogoDrawable(Resources res, Bitmap bm){
		super();
		setInnerDrawable(new BitmapDrawable(res,bm));
	}
	
	public LogoDrawable(){
		super();
		handler = new Handler();
	}
	
	public LogoDrawable(String imagePath){
		if(TextUtils.isEmpty(imagePath)){
			throw new RuntimeException("Image path cannot be null or empty");
		}
		ReloadableBitmapDrawable d = new ReloadableBitmapDrawable(imagePath);
		d.requestSize = DeviceInfo.getScreenWidthPx()*DeviceInfo.getScreenHeightPx()*2;
		setInnerDrawable(d);
	}
	

	/**
	 * The previous inner drawable loses its callback, and the new one's invalidations and
	 * scheduling come back through this drawable.
	 */
	public void setInnerDrawable(Drawable drawable){
		if(this.drawable!=null){
			this.drawable.setCallback(null);
		}
		this.drawable = drawable;
		if(this.drawable!=null){
			this.drawable.setCallback(this);
		}
	}
	
	/**
	 * Drops any pending fade-out request; the timer resets on the next draw so the ramp starts
	 * with the first frame.
	 */
	public void startFadeIn(){
		state = State.animatingBegin;
		finishing = false;
		fadeOutRequested = false;
		invalidateSelf();
	}
	
	public void startFadeOut(){
		fadeOutRequested = true;
		invalidateSelf();
	}
	
	@Override
	public void draw(Canvas canvas) {
		if(state==State.animatingBegin){
			state = State.animatingIn;
			timer.reset();
		}
		
		fadeFactor = deltaTracker.tick();
		
		if(fadeOutRequested){
			// onFadeOutStart fires once, on the draw where the state becomes animatingOut.
			boolean wasFadingOut = (state == State.animatingOut);
			// A fade-out requested during fade-in waits until fadeDuration has passed, redrawing
			// until then; from idle it starts at once.
			if(state == State.animatingIn){
				if(timer.elapsedSeconds()>fadeDuration){
					state = State.animatingOut;					
					timer.reset();
				}else{
					invalidateSelf();
				}						
			}else if(state == State.idle){
				state = State.animatingOut;
				timer.reset();
			}
			if(!wasFadingOut && state == State.animatingOut && listener!=null){
				listener.onFadeOutStart(this);
			}
		}
		
		double t = timer.elapsedSeconds();
		double delta = getFadeAlpha();
		
		// Fade-in ends once the rounded alpha reaches 255, at about t = 1.996 s with the default 2
		// s duration.
		if(state==State.animatingIn){
			if(getAlphaValue()==255){
				state = State.idle;
			}else{
				invalidateSelf();
			}
		}
		
		// Combines fade and external alpha: fade 0.5 with alpha 1 gives round(127.5) = 128, then
		// clamps to 0..255.
		int alpha = (int)Math.round(delta*this.alpha*255);
		
		if(alpha>255){
			alpha = 255;
		}
		if(alpha<0){
			alpha = 0;
		}
		
		if(drawable!=null){
			drawable.setAlpha(alpha);
			drawable.draw(canvas);
		}		
		// Fade-out ends when the rounded fade alpha reaches 0; the state goes idle and the
		// listener is told.
		if(state == State.animatingOut){
			if(getAlphaValue()==0){
				state = State.idle;
				if(listener!=null){
					listener.onFadeOutEnd(this);
				}
			}				
			invalidateSelf();
		}
	}
	
	/**
	 * Linear ramps over fadeDuration, t/fadeDuration during fade-in and 1-t/fadeDuration during
	 * fade-out, clamped to 0..1; idle and animatingBegin give 1. At t = 0.5 s with a 2 s duration
	 * fade-in gives 0.25 and fade-out 0.75.
	 */
	public double getFadeAlpha(){
		double t = timer.elapsedSeconds();
		double delta = 1.0;
		
		if(state==State.animatingIn){
			delta = t/fadeDuration;
		}else if(state==State.animatingOut){
			delta = 1-(t/fadeDuration);
		}else if(state==State.idle){
			delta = 1;
		}
		
		if(delta>1.0){
			delta=1.0;
		}
		if(delta<0){
			delta =0.0;
		}
		
		return delta;
		
	}
	
	/**
	 * A fade of 0.25 maps to round(63.75) = 64.
	 */
	public int getAlphaValue(){
		int alpha = (int)Math.round(getFadeAlpha()*255);
		return alpha;
	}
	
	public boolean isFadingOut(){
		return ( state == State.animatingOut );
	}
	
	public boolean isIdle(){
		return (state == State.idle );
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setAlpha(int alpha) {
		// Stores the fraction only; it takes effect at the next draw since nothing is invalidated
		// here.
		this.alpha = alpha/255.0;
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		drawable.setColorFilter(cf);
	}

	
	Handler handler;

	@Override
	public void invalidateDrawable(Drawable who) {
		invalidateSelf();
	}

	/**
	 * Posts the inner drawable's runnable both through this drawable's own callback via
	 * scheduleSelf and on the local handler, with the inner drawable as token.
	 */
	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when) {
		scheduleSelf(what, when);
		handler.postAtTime(what, who, when);		
	}

	@Override
	public void unscheduleDrawable(Drawable who, Runnable what) {
		handler.removeCallbacks(what, who);
	}
	
	/**
	 * Returns -1, Drawable's value for no intrinsic size, when no inner drawable is set;
	 * IOLogoView divides width by height to get the aspect ratio.
	 */
	@Override
	public int getIntrinsicWidth() {
		int width;				
		if(drawable!=null){
			width = drawable.getIntrinsicWidth();
		}else{
			width = -1;
		}
		return width;
	}
	
	@Override
	public int getIntrinsicHeight() {
		int height;				
		if(drawable!=null){
			height = drawable.getIntrinsicHeight();
		}else{
			height = -1;
		}
		return height;
	}

}
