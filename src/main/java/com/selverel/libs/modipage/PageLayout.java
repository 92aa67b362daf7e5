/*
 * A page that swaps places with a parent view through chained view animations. goForward slides
 * the parent off to the left, hides it and then fades this page in; goBack fades this page out,
 * hides it and slides the parent back in. setParent must be called first for the animated path;
 * without a parent, goForward only shows the page and goBack only logs.
 */
package com.selverel.libs.modipage;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

public class PageLayout extends RelativeLayout {

	static final String TAG = PageLayout.class.getSimpleName();
		
	/**
	 * Per phase; each transition runs two phases back to back, 600 ms in all.
	 */
	static final int ANIMATION_DURATION = 300; // milliseconds
	
	View parent;
	
	public PageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public PageLayout(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		
	}
	
	public void setParent(View parent) {
		this.parent = parent;		
	}
	
	public void goForward() {
		
		if (parent == null) {
			
			// No parent to move aside, so the page is just shown.
			setVisibility(View.VISIBLE);
			
		} else {
			
			// slide parent to the left
	     	TranslateAnimation moveRightPage = new TranslateAnimation(0f, -parent.getWidth(), 0f, 0f);
	     	moveRightPage.setDuration(ANIMATION_DURATION);
	     	// The fade-in starts only from the end of the slide, so the two never overlap.
	     	moveRightPage.setAnimationListener(new Animation.AnimationListener(){
	
				@Override
				public void onAnimationEnd(Animation animation) {
					
					// A view animation moves only the drawing, not the layout, so hiding the
					// parent here keeps it from reappearing in place once the slide ends.
					parent.setVisibility(View.GONE);
					
					// fade this page in
					AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
					fadeIn.setDuration(ANIMATION_DURATION);
					fadeIn.setAnimationListener(new Animation.AnimationListener(){
						
						@Override
						public void onAnimationStart(Animation animation) {
							// The page turns visible only as its fade begins, so it never shows at
							// full opacity first.
							PageLayout.this.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}
		
						@Override
						public void onAnimationEnd(Animation animation) {
						}
					});
					
					PageLayout.this.startAnimation(fadeIn);
				}
	
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
	
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
	     	});
	     	parent.startAnimation(moveRightPage);
		}
		
	}
	
	public void goBack() {
		
		if (parent == null) {
			
			Log.d(TAG, "No parent, can't go back");
			
		} else {
			// fade this page out
			AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
			fadeOut.setDuration(ANIMATION_DURATION);
			fadeOut.setAnimationListener(new Animation.AnimationListener(){
				
				@Override
				public void onAnimationEnd(Animation animation) {
					
					// Hidden right at the end, since without fill-after the page would otherwise
					// be drawn opaque again.
					PageLayout.this.setVisibility(View.GONE);
					
					// slide parent back in from the left
			     	TranslateAnimation moveRightPage = new TranslateAnimation(-parent.getWidth(), 0f, 0f, 0f);
			     	// Starts one full width to the left and ends at the parent's own place.
			     	moveRightPage.setDuration(ANIMATION_DURATION);
			     	
			     	moveRightPage.setAnimationListener(new Animation.AnimationListener(){
						
						@Override
						public void onAnimationStart(Animation animation) {
							// Shown as the slide begins so the parent is drawn while it moves in.
							parent.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}
		
						@Override
						public void onAnimationEnd(Animation animation) {
						}
					});
			     	
			     	parent.startAnimation(moveRightPage);
			     	
				}
	
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
	
				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			
			startAnimation(fadeOut);
		}
	}
	
	public void setContent(int id) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Adds the inflated layout straight into this page as its children.
		inflater.inflate(id, this);
	}
	
}
