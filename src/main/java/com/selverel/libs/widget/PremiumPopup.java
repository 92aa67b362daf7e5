/*
 * A full-screen overlay that advertises the premium app. It shows a poster image that slides up
 * from below, or an alert dialog when no poster bitmap is available. A tap on the poster or the
 * dialog's yes button opens the store page for premiumPackageName. A tap anywhere else on the
 * overlay hides it. posterShown stops a second show while one is already on screen. The poster
 * view is built once and reused by later calls. setPremiumPackageName must be called before a
 * purchase can go ahead.
 */
package com.selverel.libs.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selverel.libs.bitmap.BitmapUtils;
import com.selverel.utils.AppKeys;
import com.selverel.utils.DeviceInfo;

import java.io.IOException;

public class PremiumPopup extends FrameLayout {
	static final String TAG = PremiumPopup.class.getSimpleName();
	ImageView posterView;
	TranslateAnimation slideAnimation;
	/**
	 * True from the moment a poster or dialog is shown until hidePopup runs. The show methods
	 * return early while it is set.
	 */
	boolean posterShown;
	int posterSize;
	String premiumPackageName;
	double percentSize;

	/** set the size limit for  percent image that will fill the screen */
	public void setPercentSize(double percentSize) {
		if (percentSize < 0 || percentSize > 1.0) {
			throw new IllegalArgumentException("Must range from 0.0 and 1.0, percent = " + percentSize);
		}
		this.percentSize = percentSize;
	}

	public PremiumPopup(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (DeviceInfo.getMemoryClassMb() < 64) {
			// Chooses the size argument for the poster load from the device's memory class.
			posterSize = -2;
		} else {
			posterSize = -1;
		}
		this.percentSize = 0.9;
		// Starts hidden, so the overlay covers nothing until a show call.
		hidePopup();
	}

	public void showDefaultPoster() {
		showPoster("asset://premiumPopup.jpg");
	}

	public void showPoster(String url) {
		showPosterFromPath(R.string.dialog_premium_title, R.string.dialog_premium_message, url);

	}
	/**
	 * The given bitmap is used only if no poster view exists yet. Otherwise the existing poster is
	 * animated in again.
	 */
	public void showBitmapPoster(Bitmap b, boolean fitSize) {
		showPosterOrDialog(b, 
				R.string.dialog_premium_title, R.string.dialog_premium_message, fitSize);
	}
	
	public void showPosterFromPath(final int titleStringId, final int messageStringId,
			String posterUrl) {
		if (posterShown) {
			return;
		} 
		
		// The bitmap is loaded only the first time. A load failure leaves b null, which makes
		// showPosterOrDialog fall back to the dialog.
		if (posterView == null) { // not loaded yet
			Bitmap b = null;
			try {
				b = BitmapUtils.loadBitmapWithCache(posterUrl, Bitmap.Config.RGB_565, false, posterSize);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			showPosterOrDialog(b, titleStringId, messageStringId, true);
			return;
		} else {
			startPosterAnimation();
		}
	
	}

	public void showPosterOrDialog(final Bitmap b,final int titleStringId, final int messageStringId, boolean fitSize) {
		// currently we do nothing if there is already a poster being show
		if (posterShown) {
			return;
		}

		if (posterView == null) { // not loaded yet
			if (b == null) {
				// Dialog path: posterView stays null, so the next show call tries to load the
				// poster again.
				AlertDialog builder = new AlertDialog.Builder(getContext()).setTitle(titleStringId)
						.setMessage(messageStringId)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								purchasePremium();
							}
						}).setNegativeButton(R.string.later, null).show();
				builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						hidePopup();
					}
				});
				posterShown = true;
			} else {

				int width = LayoutParams.WRAP_CONTENT;
				int height = LayoutParams.WRAP_CONTENT;
				if (fitSize) {
					// Fits the image into percentSize of the screen along its limiting axis.
					// Example: an 800x600 image (ratio 1.33) on a 1080x1920 screen (ratio 0.5625)
					// is wider, so width = 1080*0.9 = 972 and height = 972/1.33 = 729.
					double ratio = ((double)b.getWidth()) / b.getHeight();
					double screenRatio = ((double)DeviceInfo.getScreenWidthPx())/DeviceInfo.getScreenHeightPx(); 
					if (ratio > screenRatio) {
						width = (int) (DeviceInfo.getScreenWidthPx() * this.percentSize);
						height = (int) (width/ratio); 
					} else {
						height = (int) (DeviceInfo.getScreenHeightPx() * this.percentSize);
						width = (int) (ratio * height); 
					}
				}
				
				LayoutParams lp = new LayoutParams(width, height);
				lp.gravity = Gravity.CENTER;
				posterView = new ImageView(getContext());
				posterView.setLayoutParams(lp);
				posterView.setImageBitmap(b);

				posterView.setClickable(true);
				posterView.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						purchasePremium();
					}
				});
				addView(posterView);

				// Moves in Y from one full height of the view below its place to its final place,
				// over 500 ms, so the poster slides up into view.
				slideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
						Animation.RELATIVE_TO_SELF, 0.0f);
				slideAnimation.setDuration(500);
				
				startPosterAnimation();			

			}
		} else {
			startPosterAnimation();
		}
	}

	
	private void startPosterAnimation() {
		// Guard for the else branches above, which reach this method without checking posterShown
		// themselves.
		if (posterShown) {
			return;
		}
		
		if (posterView == null) {
			Log.e(TAG, "mPremiumPoster is null");
			return;
		}
		
		setVisibility(View.VISIBLE);
		posterView.startAnimation(slideAnimation);
		posterShown = true;

	}

	public void hidePopup() {
		setVisibility(View.GONE);
		posterShown = false;
	}

	public boolean isPosterLoaded() {
		return posterView != null;
	}

	public boolean dismissIfShown() {
		// isShown also requires every ancestor to be visible.
		if (isShown()) {
			hidePopup();
			return true;
		}
		
		return false;
	}

	public void setPremiumPackageName(String premiumPackageName) {
		this.premiumPackageName = premiumPackageName;
	}

	private void purchasePremium() {
		if (premiumPackageName == null || premiumPackageName.length() == 0) {
			Log.e(TAG, "You need to set premium package name");
			return;
		}
		// Hides the popup before leaving for the store page, then logs an analytics event.
		hidePopup();
		AppKeys.openStorePage(getContext(), premiumPackageName);
		com.flurry.android.FlurryAgent.logEvent("premium_purchase_selected");
	}

	/**
	 ** dismiss the dialog on touch
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that reaches the overlay itself, not the poster, closes it and is consumed.
		hidePopup();
		return true;
	};

}
