/*
 * A DrawerLayout with a transparent scrim and handle views that sit next to its left and right
 * drawers. One internal drawer listener moves each handle with its drawer, pins it by margin when
 * opened, resets and optionally fades it when closed, and forwards each event to a
 * SmartDrawerListener. Touches starting on a handle are intercepted and their x shifted so the
 * drawer drags as if from the screen edge, while a short tap toggles that drawer. attach wraps an
 * activity's existing content in this layout and sets up the page drawer from PageOptions.
 */
package com.selverel.libs.modipage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.selverel.geometry.Vector2D;
import com.selverel.libs.signal.SignalActivity;
import com.selverel.libs.svg.SvgBitmaps;
import com.selverel.libs.widget.R;
import com.selverel.utils.AppKeys;
import com.selverel.utils.DeviceInfo;

import java.io.IOException;

public class SmartDrawerLayout extends DrawerLayout {
	
	public static final int DRAG_MODE = 1;
	
	public interface SmartDrawerListener {
		void onStateChanged(SmartDrawerLayout layout, int newState);
		void onSlide(SmartDrawerLayout layout, View drawerView, float slideOffset);
		void onOpened(SmartDrawerLayout layout, View drawerView);
		void onClosed(SmartDrawerLayout layout, View drawerView);
	}
	
	static final String TAG = SmartDrawerLayout.class.getSimpleName();	
	
	/**
	 * A 10 dp radius, squared so it can be compared with squared distances without a square root.
	 */
	static final float TOUCH_SLOP_SQUARED = DeviceInfo.dpToPx(10)*DeviceInfo.dpToPx(10);
	
	DrawerLayout.DrawerListener drawerListener;
		
	/**
	 * Set per gesture by onInterceptTouchEvent and read by onTouchEvent for the rest of that
	 * gesture.
	 */
	boolean leftTouched, rightTouched;
	Rect leftBounds, rightBounds;
	boolean fadeOutHandles = false;
	
	/**
	 * downPoint is where the current handle gesture began; both the tap test and the x shift read
	 * it.
	 */
	Vector2D 
		downPoint = new Vector2D(),
		upPoint = new Vector2D()
	;
	
	SmartDrawerListener listener;
	
	View leftHandle, rightHandle;
	
	ModiPage modiPage;
	
	public SmartDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public SmartDrawerLayout(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		setScrimColor(Color.TRANSPARENT);
		
		drawerListener = new DrawerListener() {
			
			@Override
			public void onDrawerStateChanged(int newState) {
				if (listener != null) {
					listener.onStateChanged(SmartDrawerLayout.this, newState);
				}
			}
			
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				// The drawer's gravity decides which handle follows it.
				int gravity = ((DrawerLayout.LayoutParams) drawerView.getLayoutParams()).gravity;
				
				//
				// Move left handle while drawer is dragging
				//
				if (gravity == Gravity.LEFT) {
					if (leftHandle != null) {
						// Moves the handle so its left edge meets the drawer's right edge; a
						// drawer right of 300 and a handle left of 0 give dx 300.
						int dx = drawerView.getRight() - leftHandle.getLeft();
						leftHandle.offsetLeftAndRight(dx);
						// Removes a pending or finished fade-out, which fill-after keeps applied,
						// so the handle is visible while dragging.
						leftHandle.clearAnimation(); 
					}
				}
				
				//
				// Move right handle while drawer is dragging
				//
				if (gravity == Gravity.RIGHT) {
					if (rightHandle != null) {
						// Mirror case: the handle's right edge follows the drawer's left edge.
						int dx = drawerView.getLeft() - rightHandle.getRight() ;
						rightHandle.offsetLeftAndRight(dx);
						rightHandle.clearAnimation();
					}
				}
				
				if (listener != null) {
					listener.onSlide(SmartDrawerLayout.this, drawerView, slideOffset);
				}
			}
			
			@Override
			public void onDrawerOpened(View drawerView) {
				int gravity = ((DrawerLayout.LayoutParams) drawerView.getLayoutParams()).gravity;
				
				if (gravity == Gravity.LEFT) {
					if (leftHandle != null) {
						int left = drawerView.getRight();
						ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) leftHandle.getLayoutParams();
						// Offsets from dragging do not survive the next layout pass, so the open
						// position is stored as a margin; a drawer right of 300 gives leftMargin
						// 300.
						params.leftMargin = left;
						leftHandle.requestLayout();
					}
				}
				
				if (gravity == Gravity.RIGHT) {
					if (rightHandle != null) {
						// Distance from the layout's right edge to the drawer; width 1080 and
						// drawer left 780 give 300.
						int right = getWidth() - drawerView.getLeft();
						ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) rightHandle.getLayoutParams();
						params.rightMargin = right;
						rightHandle.requestLayout();
					}
				}
				
				if (listener != null) {
					listener.onOpened(SmartDrawerLayout.this, drawerView);
				}
			}
			
			@Override
			public void onDrawerClosed(View drawerView) {
				int gravity = ((DrawerLayout.LayoutParams) drawerView.getLayoutParams()).gravity;
				
				if (gravity == Gravity.LEFT) {
					if (leftHandle != null) {
						ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) leftHandle.getLayoutParams();
						params.leftMargin = 0;
						leftHandle.requestLayout();
						if (fadeOutHandles) {
							// Waits 10 s, fades for 1 s and, with fill-after, leaves the handle
							// transparent until a slide clears it.
							leftHandle.startAnimation(getFadeOutAnimation());
						}
					}
				}
				
				if (gravity == Gravity.RIGHT) {
					if (rightHandle != null) {
						ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) rightHandle.getLayoutParams();
						params.rightMargin = 0;
						rightHandle.requestLayout();
						if (fadeOutHandles) {
							rightHandle.startAnimation(getFadeOutAnimation());
						}
					}
				}
				
				if (listener != null) {
					listener.onClosed(SmartDrawerLayout.this, drawerView);
				}
			}
			
		};		
		// Passes the internal listener; the override below rejects any other.
		setDrawerListener(drawerListener);
	}
	
	/**
	 * The activity's content must already be set, because child 0 of the content frame is moved
	 * into the template's root layout.
	 */
	public static SmartDrawerLayout attach(SignalActivity activity, final PageOptions options) {
		
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		SmartDrawerLayout layout = (SmartDrawerLayout) inflater.inflate(R.layout.mf_modipage_template, null);
		
		// reparent existing view child by removing child, then adding it into the new layout
		ViewGroup androidContent = (ViewGroup) activity.findViewById(android.R.id.content);
        View existingView = androidContent.getChildAt(0);
        // Removed first because a view can have only one parent.
        androidContent.removeView(existingView);
		ViewGroup rootLayout = (ViewGroup) layout.findViewById(R.id.root_layout);
		// Index 0 puts the old content beneath the template's other children in drawing order.
		rootLayout.addView(existingView, 0);

        androidContent.addView(layout, 0);

		// This also sets the app name from AppKeys, so an options.appName applied below overrides
		// it.
		ModiPage page = layout.createModiPage(activity);
		
		if (options != null) {
			if (options.delegate != null) {
				page.setDelegate(options.delegate);
			}
			if (options.premiumPackageName != null) {
				page.setPremiumPackageName(options.premiumPackageName);
			}
			if (options.appName != null) {
				page.setAppName(options.appName);
			}
			// Unlike the other fields, highlightColor is applied whenever options are given, light
			// gray by default.
			page.setHighlightColor(options.highlightColor);
		}
		// Called after the options are applied.
		page.buildViews();
		
		return layout;
	}
	
	@Deprecated
	public ModiPage createModiPage(SignalActivity activity) {
		// create parameters for left handle
		final int min = DeviceInfo.getShortSidePx();
		// Drawer width is the smaller of 60% of the short screen side and 6 cm; a 1080 px side at
		// 160 dots per cm gives min(648, 960) = 648 and a handle width of 64.
		int newSize1 = (int) (0.6*min);
		int newSize2 = (int) (6.0*DeviceInfo.getDotsPerCm());
		int newSize = (int) Math.min(newSize1, newSize2);
		int handleWidth = (int) (0.1*newSize); 
		
		this.setSmartDrawerListener(new SmartDrawerListener() {
			@Override
			public void onStateChanged(SmartDrawerLayout layout, int newState) { }
			
			@Override
			public void onSlide(SmartDrawerLayout layout, View drawerView, float slideOffset) { }
			
			@Override
			public void onOpened(SmartDrawerLayout layout, View drawerView) {
				ModiPage.logOpened();
			}
			
			@Override
			public void onClosed(SmartDrawerLayout layout, View drawerView) { }
		});	

		// create left handle for drawer -- on error, just print the stack trace
		try {
			Vector2D dimensions = SvgBitmaps.loadDimensions("asset://libs/ModiPage/lefthandle.svg");
			if (dimensions == null || dimensions.x <= 0 || dimensions.y <= 0)
				throw new IOException("SVG file's document width and document height are not set properly");
			// Keeps the SVG's aspect ratio; a 20 by 60 document at width 64 gives height 192.
			int handleHeight = (int) (handleWidth*dimensions.y/dimensions.x);
			Bitmap bitmap = SvgBitmaps.renderSvgToBitmap("asset://libs/ModiPage/lefthandle.svg", (int)handleWidth, (int)handleHeight, Bitmap.Config.ARGB_8888);

			// the left handle is the last child of the first child, replace its image
			ViewGroup vg = (ViewGroup) this.getChildAt(0);
			ImageView iv = (ImageView) vg.getChildAt(vg.getChildCount()-1);
			iv.getLayoutParams().width = handleWidth;
			iv.getLayoutParams().height = handleHeight;
			iv.setImageBitmap(bitmap);
			this.setLeftHandle(iv);
			this.setEnableHandleFadeOut(true);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		
		
		// The page is taken to be this layout's last child.
		modiPage = (ModiPage) this.getChildAt(this.getChildCount()-1);
		
		// setup drawer
		modiPage.getLayoutParams().width = newSize;
		int padding = (int) (0.1*newSize);
		// At least 1 px, so very narrow drawers still get padding.
		if (padding <= 1) padding = 1;
		modiPage.setPadding(
			padding,
			padding, 
			padding, 
			padding
		);
		
		modiPage.setAppName(AppKeys.getAppName());	
		
		// suggestion URL carries the package name, the app version code and the page version code
		String suggestionURL = "http://www.suggestions.example/mobile/android/appsuggestions.php?app=" + AppKeys.getPackageName2();
		suggestionURL += "&app_versioncode=" + AppKeys.getVersionCode();
		suggestionURL += "&modipage_versioncode=1"; 
		
		modiPage.setSuggestionURL(suggestionURL);	
		
		// Registers the page with the activity's signal manager.
		activity.getSignalManager().register(
			modiPage
		);
		return modiPage;
	}
	
	AlphaAnimation getFadeOutAnimation() {
		AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
		fadeOut.setDuration(1000);
		fadeOut.setFillAfter(true);
		fadeOut.setStartOffset(10000);
		return fadeOut;
	}
	
	@Override
	public void setDrawerListener(DrawerListener listener) {
		if (listener != drawerListener) {
			throw new RuntimeException("You must use setSmartDrawerListener instead");
		}
		
		super.setDrawerListener(listener);
	}
	
	public void setEnableHandleFadeOut(boolean yes) { fadeOutHandles = yes; }
	
	public void setSmartDrawerListener(SmartDrawerListener listener) {
		this.listener = listener;
	}
	
	public void setLeftHandle(View leftHandle) {
		this.leftHandle = leftHandle;
		
		if (this.leftHandle != null) {
			// onInterceptTouchEvent refills this rectangle on each event, so it must exist
			// whenever a handle is set.
			if (leftBounds == null) {
				leftBounds = new Rect();	
			}
			
			this.leftHandle.setClickable(true);
			this.leftHandle.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A click toggles the left drawer.
					if (isDrawerOpen(Gravity.LEFT)) {
						closeDrawer(Gravity.LEFT);
					} else {
						openDrawer(Gravity.LEFT);
					}
					
				}
			});
		}
	}
	
	public void setRightHandle(View rightHandle) {
		this.rightHandle = rightHandle;
		
		if (this.rightHandle != null) {			
			if (rightBounds == null) {
				rightBounds = new Rect();
			}
			
			this.rightHandle.setClickable(true);
			this.rightHandle.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (isDrawerOpen(Gravity.RIGHT)) {
						closeDrawer(Gravity.RIGHT);
					} else {
						openDrawer(Gravity.RIGHT);
					}
					
				}
			});
		}
	}
	
	public void openPage() {
		if (modiPage != null) openDrawer(modiPage);
	}
	
	public boolean isPageOpen() {
		return isDrawerOpen(modiPage);
	}
	
	public void closePage() {
		closeDrawer(modiPage);
	}
	
	public boolean closeOpenDrawer() {
		boolean handled = false;
		// Left is checked first, so at most one drawer closes per call; the result tells whether
		// one did.
		if (isDrawerOpen(Gravity.LEFT)) {
        	closeDrawer(Gravity.LEFT);
        	handled = true;
        } else if (isDrawerOpen(Gravity.RIGHT)) {
        	closeDrawer(Gravity.RIGHT);
        	handled = true;
        } 
		return handled;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean verifyTap = false; 
		final int action = ev.getActionMasked();
		float xFloat = ev.getX();
		float yFloat = ev.getY();
		
		if (leftTouched || rightTouched) {
			if (action == MotionEvent.ACTION_DOWN) {
				// Recorded before the shift below, which reads downPoint.
				downPoint.set(xFloat, yFloat);
			}
			
			if (action == MotionEvent.ACTION_UP) {
				upPoint.set(xFloat, yFloat);
				// A release within the slop of the press counts as a tap.
				verifyTap = downPoint.distanceSquared(upPoint) < TOUCH_SLOP_SQUARED;
				if (verifyTap) {
					// For a tap the drawer gets a cancel instead of an up, and the click below
					// toggles the drawer.
					ev.setAction(MotionEvent.ACTION_CANCEL);
				}
			}
			
			if (leftTouched) {
				// Shifts x so the press lands at 0, the left edge: a press at 50 followed by a
				// move to 80 reaches the drawer as 0 then 30.
				ev.setLocation(xFloat - downPoint.x, yFloat);
				if (verifyTap) leftHandle.performClick();
			}
			if (rightTouched) {
				// Maps the press to the right edge: with width 1000, a press at 900 becomes 1000
				// and a move to 850 becomes 950.
				ev.setLocation(getWidth() - downPoint.x + xFloat, yFloat);
				if (verifyTap) rightHandle.performClick();
			}
		}		
		
		return super.onTouchEvent(ev);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int xInt = (int) ev.getX();
		int yInt = (int) ev.getY();
		
		// Reset on each intercepted event so a gesture away from the handles clears them.
		leftTouched = rightTouched = false;
		
		// Only single-finger gestures are checked against the handles.
		if (ev.getPointerCount() == 1) {

			if (leftHandle != null) {
				// Refreshed from the current layout, since handles move as drawers slide.
				leftBounds.left = leftHandle.getLeft();
				leftBounds.right = leftHandle.getRight();
				leftBounds.top = leftHandle.getTop();
				leftBounds.bottom = leftHandle.getBottom();
				if (leftBounds.contains(xInt, yInt)) {
					leftTouched = true;
				}
			} 

			if (rightHandle != null) {
				rightBounds.left = rightHandle.getLeft();
				rightBounds.right = rightHandle.getRight();
				rightBounds.top = rightHandle.getTop();
				rightBounds.bottom = rightHandle.getBottom();
				if (rightBounds.contains(xInt, yInt)) {
					rightTouched = true;
				}
			}
		}
		
		if (!leftTouched && !rightTouched) {
			return super.onInterceptTouchEvent(ev);
		}
		// Claims the gesture, so the rest of it goes to onTouchEvent.
		return true;
	}
	
}
