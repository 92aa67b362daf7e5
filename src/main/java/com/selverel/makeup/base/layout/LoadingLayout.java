/*
 * Provides an overlay that shows the block loader and has two independent show modes. In the
 * counted mode, show() and hide2() calls nest and switch visibility at once. In the full mode,
 * showFull() and hideFull2() change the background color and fade the view in or out. The overlay
 * counts as showing while either the count is positive or full is set, and it swallows touches
 * while showing. A delegate is told when the fade-out starts.
 */
package com.selverel.makeup.base.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.selverel.cyzone.maquilladorvirtual.R;
import com.selverel.makeup.base.widgets.LoadingImageView;

public class LoadingLayout extends RelativeLayout {
	private static String TAG = LoadingLayout.class.getSimpleName();
	LoadingImageView loadingImage;
	Animation fadeIn;
	Animation fadeOut;
	Delegate delegate;
	/**
	 * The number of show() calls not yet matched by hide2().
	 */
	int showCount;
	int unused;
	boolean full;

	public LoadingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	private void initViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_loading, this);
		fadeIn = AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_in);
		fadeIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// showFull does not set visibility itself; the view becomes VISIBLE only when the
				// fade-in ends.
				setVisibility(VISIBLE);
			}
		});
		fadeOut = AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_out);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if (delegate != null) {
					delegate.onHideStart(LoadingLayout.this);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (!isShowing()) {
					setVisibility(GONE);
				}
			}
		});

		loadingImage = (LoadingImageView) findViewById(R.id.loading_image);
		loadingImage.setBlockTime(150);
		// With 6 blocks at 150 ms each, one fill cycle takes 7 slots, which is 1050 ms.
		loadingImage.setNumberOfBlocks(6);

		showCount = 0;
		setVisibility(INVISIBLE);
	}

	public interface Delegate {
		public void onHideStart(LoadingLayout layout);
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Only the first of nested calls changes visibility and restarts the loader. For example,
	 * show, show, hide2 leaves the count at 1, so the overlay stays visible.
	 */
	public void show() {
		if (!full && showCount == 0) {
			setVisibility(VISIBLE);
			loadingImage.restartAnimation();
		}

		showCount++;
	}

	/**
	 * full is a flag, not a count, so repeated calls do not stack and a single hideFull2 ends full
	 * mode.
	 */
	public void showFull(){
		setBackgroundColor(getResources().getColor(R.color.loading_layout_background_show_color));
		if (!full && showCount == 0) {
			startAnimation(fadeIn);
			loadingImage.restartAnimation();
		}

		full = true;
	}

	public void hide2() {
		showCount--;

		// When the count reaches 0 while full mode is on, the overlay stays up until hideFull2.
		if (showCount == 0) {
			if (!full) {
				setVisibility(GONE);
			}
		}
		else if (showCount < 0) {
			Log.d( TAG, "Extra hide() call?" );
			showCount = 0;
		}
	}

	/**
	 * The fade-out runs only when no counted show is still active, and the fade-out's end sets the
	 * view to GONE unless a show() or showFull() came in during the fade.
	 */
	public void hideFull2(){
		if (!full) {
			Log.d( TAG, "Extra hideFull() call?" );
		}
		else {
			full = false;
			setBackgroundColor(getResources().getColor(R.color.loading_layout_background_hide_color));
			if (showCount <= 0) {
				startAnimation(fadeOut);
			}
		}
	}

	public boolean isShowing(){
		return showCount>0 || full;

	}

	/**
	 * Returning true while showing keeps touches from reaching the views beneath.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// consume touches if showing
		return isShowing();
	}
}
