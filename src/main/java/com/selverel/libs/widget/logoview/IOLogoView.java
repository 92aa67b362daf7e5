/*
 * Shows a LogoDrawable centred on an opaque black full-size overlay, fades it in, and after
 * fadeOut fades the logo and the black backdrop out together before removing itself from its
 * parent. Drawable scheduling and invalidation run through a Handler made in the constructor, and
 * LogoDrawable's fade-out callbacks are forwarded to an optional LogoViewListener. onDraw
 * dereferences logo, so a drawable must be set before the view first draws.
 */
package com.selverel.libs.widget.logoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.selverel.libs.bitmap.BitmapUtils;
import com.selverel.libs.widget.FloatingLayout;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.FilePaths;

import java.io.IOException;

public class IOLogoView extends View implements LogoDrawable.Listener {
	private static final String TAG = "IOLogoView";
	LogoDrawable logo;
	Drawable.Callback callback;
	
	public boolean visible = true;
		
	public static interface LogoViewListener{
		public void onLogoReady(IOLogoView view);
		public void onLogoFadeOut(IOLogoView view);
		public void onLogoRemoved(IOLogoView view);
	}
		
	/**
	 * Cleared by setDrawable; onDraw restarts the fade-in on the first frame afterwards so the
	 * timing starts from a real frame.
	 */
	boolean started = false;
	
	public IOLogoView(Context context) {
		this(context, null, 0);
	}
	
	public IOLogoView(Context context, View modalityVeil){
		this(context,modalityVeil,null);
	}
	
	/**
	 * Adds itself to the frame parent of modalityVeil, filling it. An svg path is drawn as a
	 * LogoDrawable from the path; other files are decoded as RGB_565 bitmaps. If the load fails,
	 * a log is written and the view takes itself off its parent again, as it has no logo to draw.
	 */
	public IOLogoView(Context context, View modalityVeil, String imagePath) {
		this(context);
		int padding = DeviceInfo.dpToPx(5);
		this.setPadding(padding, padding, padding, padding);
		FloatingLayout.findFrameParent(modalityVeil).addView(this);
		this.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// With no path no drawable is set, so a show method or setDrawable must follow before the
		// view draws.
		if(TextUtils.isEmpty(imagePath)==false){
			String extension = FilePaths.getExtension(imagePath);
			if(extension.equalsIgnoreCase("svg")){
				this.setDrawable(new LogoDrawable(imagePath));
			}else{
				try {
					int budget  = BitmapUtils.computeSquareBudget(DeviceInfo.getShortSidePx());
					Bitmap bitmap = BitmapUtils.loadBitmapWithCache(imagePath, Bitmap.Config.RGB_565, false, budget);
					setDrawable(new LogoDrawable(context.getResources(),bitmap));
				} catch (IOException e) {
					Log.e(TAG,"Could not find"+imagePath);
					((ViewGroup) getParent()).removeView(this);
				}
			}					
		}
	}
	
		
	public IOLogoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public IOLogoView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		this.setClickable(true);
		// new Handler() binds to the constructing thread's Looper, so the view must be built on a
		// thread that has one, normally the UI thread.
		handler = new Handler();
	}
	 
	/**
	 * Share of the view width the logo takes before the height limit applies.
	 */
	double insetFactor = .7;
	
	public void setInsetFactor(double factor){
		insetFactor = factor;
	}
	

	public void showSplash(){
		setDrawable(new LogoDrawable("asset://libs/SplashScreen/logo.svg"));
	}

	public void showLoading(){
		setDrawable(new LogoDrawable("asset://libs/SplashScreen/loading.svg"));
	}

	public void showSvg(String path){
		setDrawable(new LogoDrawable(path));
	}
	
	/**
	 * The old drawable is detached so it can no longer schedule frames or report fades here. The
	 * new callback posts with the drawable as token, so unscheduling removes only its runnables,
	 * and uses postInvalidate, which works off the UI thread.
	 */
	public void setDrawable(LogoDrawable drawable){
		if(logo != null){
			logo.setCallback(null);
			logo.listener = null;
		}
		logo = drawable;
		callback = new Drawable.Callback(){

			@Override
			public void unscheduleDrawable(Drawable who, Runnable what) {
				handler.removeCallbacks(what, who);
			}

			@Override
			public void scheduleDrawable(Drawable who, Runnable what,
					long when) {
				handler.postAtTime(what, who, when);
			}

			@Override
			public void invalidateDrawable(Drawable who) {
				postInvalidate();
			}
			
		};
		logo.setCallback(callback);
		logo.listener = this;
		logo.startFadeIn();
		started = false;
		layoutLogo();
		invalidate();
	}
		
	/**
	 * Fits the logo to insetFactor of the width, keeping its aspect ratio, shrinks it to the
	 * padded height if needed and centres it. For a 1000×800 view with 5px padding and a 400×200
	 * logo: width 700, height 350, bounds (150,225)-(850,575); a 100×400 logo gives height 2800,
	 * capped to 790, width 198.
	 */
	public void layoutLogo(){
		if(logo!=null){
			double ratio = (double)logo.getIntrinsicWidth()/(double)logo.getIntrinsicHeight();
			int width = (int)(getWidth()*insetFactor), height = (int)Math.round(width/ratio);

			if(height > getHeight()-getPaddingTop()-getPaddingBottom()){
				height = getHeight()-getPaddingTop()-getPaddingBottom();
				width = (int)Math.round(height*ratio);
			}
			
			int x = (getWidth()-width)/2;
			int y = (getHeight()-height)/2;
			logo.setBounds(x, y, width+x, height+y);
			invalidate();
		}
	}
	
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		layoutLogo();		
		if(logo!=null){
			logo.startFadeIn();
		}
		
	}


	public LogoViewListener listener;
	Handler handler;
	
	@Override
	public void onFadeOutStart(LogoDrawable drawable) {		
		if(listener!=null){
			listener.onLogoFadeOut(this);
		}
	}


	@Override
	public void onFadeOutEnd(LogoDrawable drawable) {
		// Removes the view before telling the listener, so onLogoRemoved sees it detached.
		ViewGroup pv = (ViewGroup)getParent();
				
		if(pv!=null){
			pv.removeView(this);
		}
			
		if(listener!=null){
			listener.onLogoRemoved(this);
		}
	}


	/**
	 * Runs on every draw; the reorder is posted so it never happens mid-draw, and only when
	 * another child is drawn above this one.
	 */
	public void bringToFrontIfNeeded(){
		ViewGroup pv = (ViewGroup)getParent();
		if(pv!=null){
			if(pv.getChildAt(pv.getChildCount()-1) != this){
				handler.post(new Runnable(){
					
					@Override
					public void run() {
						bringToFront();
						invalidate();
					}});
			}			
		}						
	}
							
	void notifyReady(){
		if(listener!=null){
			listener.onLogoReady(this);
		}
	}
	
	boolean notified = false;
	@Override
	public void onDraw(Canvas canvas) {
		if(started==false){
			logo.startFadeIn();
			started = true;
		}
		// While fading out, the black backdrop uses the logo's alpha so content beneath shows
		// through; otherwise it is opaque.
		if(logo.isFadingOut()){
			int alpha = logo.getAlphaValue();
			canvas.drawARGB(alpha,0,0,0);
		}else{
			canvas.drawARGB(255,0,0,0);
		}
		logo.draw(canvas);
		
		// notified is never reset, so onLogoReady fires at most once per view, 100 ms after the
		// first frame where the drawable is idle.
		if(logo.isIdle() && notified==false){
			notified = true;
			postDelayed(new Runnable(){

				@Override
				public void run() {
					notifyReady();
				}},100);						
		}
						
		bringToFrontIfNeeded();
	}
	
	
	public void fadeOut(){
		Log.d(TAG,"done initing");
		// After 100 ms the view moves to the top and requests the fade-out; LogoDrawable holds it
		// back until a running fade-in completes.
		handler.postDelayed(new Runnable(){
			
			@Override
			public void run() {
				Log.d(TAG,"FADING OUT");
				bringToFront();
				logo.startFadeOut();
			}},100);
	}
}
