package com.selverel.libs.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selverel.libs.graphics.ReloadableBitmapDrawable;

/**
 * An image button with an optional text label above or below it.
 */
public class LabelledImageButton extends LinearLayout {
	
	static final String TAG = LabelledImageButton.class.getSimpleName();
	public enum TextPlacement {
		ABOVE, BELOW, HIDDEN
	}
	
	ImageView imageButton;
	SmartTextView textLabel;
	TextPlacement textLocation;
	
	
	public LabelledImageButton(Context context) {
		super(context);
		setupViews();
	}
	
	public LabelledImageButton(Context context, AttributeSet attrs)  {
		super(context, attrs);
		setupViews();
	}
	
	/**
	 * Shared by both constructors; ends by adding the children through setTextLocation, so the
	 * view starts with the label below the image.
	 */
	private void setupViews() {
		setClickable(true);
		setOrientation(LinearLayout.VERTICAL);
		
		imageButton = new ImageView(getContext());
		// Height 0 with weight 0.7 makes the image take 70% of the vertical space, and the label's
		// 0.3 takes the other 30%.
		LayoutParams lp1 = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.7f);
		imageButton.setLayoutParams(lp1);
		imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		
		textLabel = new SmartTextView(getContext());
		LayoutParams lp2 = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.3f);
		textLabel.setLayoutParams(lp2);
		textLabel.setScale(-1, .5f);
		
		//make children's states duplicate parent's
		imageButton.setDuplicateParentStateEnabled(true);
		// Without this the children would never see the pressed or selected state, since
		// onInterceptTouchEvent keeps every touch at the parent.
		textLabel.setDuplicateParentStateEnabled(true);
		
		// Must come after both children exist, because it adds them to this layout.
		setTextLocation(TextPlacement.BELOW);
	}
	

	/**
	 * @return ImageView in the LabelledImageButton
	 */
	public ImageView getImageButton() {
		return imageButton;
	}
	
	/**
	 * @return TextView in the LabelledImageButton
	 */
	public SmartTextView getTextLabel() {
		return textLabel;
	}
	
	/**
	 * Set Image as drawable in the button (no colour changes)
	 * @param asset - location of asset_manager resource
	 * @param size - requested size of the texture
	 */
	public void setImageIcon(String asset, int size) {
		ReloadableBitmapDrawable bmp;
		bmp = new ReloadableBitmapDrawable(asset);
		bmp.requestSize = size;
		imageButton.setImageDrawable(bmp);
	}
	
	/**
	 * Set coloureable Image as drawable in the button.
	 * Color applies to the pressed state (for other states, use setImageDefaultColor, etc...)
	 * @param asset - location of asset_manager resource
	 * @param size - requested size of the texture
	 * @param color - The color to render the texture as when pressed
	 */
	public void setImageIconColored(String asset, int size, int color) {
		ReloadableBitmapDrawable bmp = new ReloadableBitmapDrawable(asset);
		bmp.requestSize = size;
		// set the color and alpha
		bmp.setStateful(true);
		// SRC_ATOP keeps the texture's alpha and paints the colour over its opaque pixels, so the
		// icon shape stays while its colour is replaced.
		bmp.pressedPaint().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
		imageButton.setImageDrawable(bmp);
	}
	
	/**
	 * Set coloureable Image for the pressed and selected states.
	 * @param asset - location of asset_manager resource
	 * @param size - requested size of the texture
	 * @param colorPress - Color to use on pressed
	 * @param colorSelect - Color to use on selected
	 */
	public void setImageIconTwoColors(String asset, int size, int colorPress, int colorSelect) {
		ReloadableBitmapDrawable bmp = new ReloadableBitmapDrawable(asset);
		bmp.requestSize = size;
		// set the colors and alpha
		bmp.setStateful(true);
		bmp.pressedPaint().setColorFilter(new PorterDuffColorFilter(colorPress, PorterDuff.Mode.SRC_ATOP));
		bmp.selectedPaint().setColorFilter(new PorterDuffColorFilter(colorSelect, PorterDuff.Mode.SRC_ATOP));
		imageButton.setImageDrawable(bmp);
	}

	/**
	 * Set coloureable Image for the default, pressed and selected states.
	 * @param asset - location of asset_manager resource
	 * @param size - requested size of the texture
	 * @param colorDefault - Color to use in the default state
	 * @param colorPress - Color to use on pressed
	 * @param colorSelect - Color to use on selected
	 */
	public void setImageIconThreeColors(String asset, int size, int colorDefault, int colorPress, int colorSelect) {
		ReloadableBitmapDrawable bmp = new ReloadableBitmapDrawable(asset);
		bmp.requestSize = size;
		// set the colors and alpha
		bmp.setStateful(true);
		bmp.defaultPaint().setColorFilter(new PorterDuffColorFilter(colorDefault, PorterDuff.Mode.SRC_ATOP));
		bmp.pressedPaint().setColorFilter(new PorterDuffColorFilter(colorPress, PorterDuff.Mode.SRC_ATOP));
		bmp.selectedPaint().setColorFilter(new PorterDuffColorFilter(colorSelect, PorterDuff.Mode.SRC_ATOP));
		imageButton.setImageDrawable(bmp);
	}
	
	/**
	 * Directly set the drawable
	 * @param d - a class derived from {@link Drawable}
	 */
	public void setImageDrawable(Drawable d) {
		imageButton.setImageDrawable(d);
	}
	
	/**
	 * set the alpha of the drawable
	 * @param alpha
	 */
	public void setImageDefaultAlpha (int alpha) {
		Drawable dr = imageButton.getDrawable();
		if (dr instanceof ReloadableBitmapDrawable) {
			ReloadableBitmapDrawable bmp = (ReloadableBitmapDrawable) dr;
			bmp.defaultPaint().setAlpha(alpha);
		}
	}

	/**
	 * set the color of the drawable
	 * @param color
	 */
	public void setImageDefaultColor (int color) {
		Drawable dr = imageButton.getDrawable();
		if (dr instanceof ReloadableBitmapDrawable) {
			ReloadableBitmapDrawable bmp = (ReloadableBitmapDrawable) dr;
			bmp.defaultPaint().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
		}
	}

	/**
	 * set the alpha on press state
	 * @param alpha
	 */
	public void setImagePressAlpha (int alpha) {
		Drawable dr = imageButton.getDrawable();
		if (dr instanceof ReloadableBitmapDrawable) {
			ReloadableBitmapDrawable bmp = (ReloadableBitmapDrawable) dr;
			bmp.pressedPaint().setAlpha(alpha);
			bmp.setStateful(true);
		}
	}
	
	/**
	 * set the color on press state
	 * @param color
	 */
	public void setImagePressColor (int color) {
		Drawable dr = imageButton.getDrawable();
		if (dr instanceof ReloadableBitmapDrawable) {
			ReloadableBitmapDrawable bmp = (ReloadableBitmapDrawable) dr;
			bmp.pressedPaint().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
			bmp.setStateful(true);
		}
	}
	
	/**
	 * set the alpha on select
	 * @param alpha
	 */
	public void setImageSelectAlpha (int alpha) {
		Drawable dr = imageButton.getDrawable();
		if (dr instanceof ReloadableBitmapDrawable) {
			ReloadableBitmapDrawable bmp = (ReloadableBitmapDrawable) dr;
			bmp.selectedPaint().setAlpha(alpha);
			bmp.setStateful(true);
		}
	}
	
	/**
	 * set the color on selected
	 * @param color
	 */
	public void setImageSelectColor (int color) {
		Drawable dr = imageButton.getDrawable();
		if (dr instanceof ReloadableBitmapDrawable) {
			ReloadableBitmapDrawable bmp = (ReloadableBitmapDrawable) dr;
			bmp.selectedPaint().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
			bmp.setStateful(true);
		}
	}
	
	/**
	 * set the color on disable
	 * @param color
	 */
	public void setImageDisableColor (int color) {
		Drawable dr = imageButton.getDrawable();
		if (dr instanceof ReloadableBitmapDrawable) {
			ReloadableBitmapDrawable bmp = (ReloadableBitmapDrawable) dr;
			bmp.normalPaint().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
			bmp.setStateful(true);
		}
	}
	
	/**
	 * set padding of image portion
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 */
	public void setImagePadding(int left, int top, int right, int bottom) {
		imageButton.setPadding(left, top, right, bottom);
	}
	
	/**
	 * set the image background colour (not the drawable's colour)
	 * @param color
	 */
	public void setImageBackground(int color) {
		imageButton.setBackgroundColor(color);
	}
	
	/**
	 * Set text of the label, centered and without style changes.
	 * @param s
	 */
	public void setText(String s) {
		setTextWithFont(s, Typeface.DEFAULT, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
	}
	
	/**
	 * set text to appear with specified gravity
	 * @param s
	 * @param gravity - use the Gravity class values
	 */
	public void setTextWithGravity(String s, int gravity) {
		setTextWithFont(s, Typeface.DEFAULT, gravity);
	}

	/**
	 * set text and custom Typeface, allows for bold and italic style changes
	 * @param s
	 * @param tf
	 * @param gravity - use the Gravity class values
	 */
	public void setTextWithFont(String s, Typeface tf, int gravity) {
		textLabel.setText(s);
		textLabel.setTypeface(tf);
		textLabel.setGravity(gravity);
	}
	
	/**
	 * set the text color
	 * @param color
	 */
	public void setTextColor(int color) {
		textLabel.setTextColor(color);
	}
	
	/**
	 * set the text color for normal and pressed states
	 * @param color
	 * @param pressed
	 */
	public void setTextColorPressed(int color, int pressed) {
		// A ColorStateList uses the first matching entry, so the WILD_CARD default must stay last
		// or it would hide the pressed colour.
		int[][] states = new int[][] {
			new int[] {android.R.attr.state_pressed}, //pressed
			StateSet.WILD_CARD //default
		};
		int[] colors = {pressed, color};
		textLabel.setTextColor(new ColorStateList(states, colors));
	}
	
	/**
	 * set the text color for normal, pressed, and select states
	 * @param color
	 * @param pressed
	 * @param selected
	 */
	public void setTextColorPressedSelected(int color, int pressed, int selected) {
		// Pressed comes before selected, so a view that is both pressed and selected shows the
		// pressed colour.
		int[][] states = new int[][] {
			new int[] {android.R.attr.state_pressed}, //pressed
			new int[] {android.R.attr.state_selected}, //selected
			StateSet.WILD_CARD //default
		};
		int[] colors = {pressed, selected, color};
		textLabel.setTextColor(new ColorStateList(states, colors));
	}

	/**
	 * set the text color for normal, pressed, selected, and disabled states
	 * @param color
	 * @param pressed
	 * @param selected
	 * @param disabled
	 */
	public void setTextColorStates(int color, int pressed, int selected, int disabled) {
		// Order of checks: pressed, then selected, then disabled, then the default; colors must
		// stay in the same order as states.
		int[][] states = new int[][] {
			new int[] {android.R.attr.state_pressed}, //pressed
			new int[] {android.R.attr.state_selected}, //selected
			new int[] {-android.R.attr.state_enabled}, //not enabled
			StateSet.WILD_CARD //default
		};
		int[] colors = {pressed, selected, disabled, color};
		textLabel.setTextColor(new ColorStateList(states, colors));
	}
	
	/**
	 * set text background colour (above or below, not on text itself)
	 * @param color
	 */
	public void setTextBackground(int color) {
		textLabel.setBackgroundColor(color);
	}
	
	/**
	 * set whether image is over, under, or without text
	 * @param loc
	 */
	public void setTextLocation(TextPlacement loc) {
		removeAllViews();
		switch (loc) {
			case ABOVE:
				addView(textLabel);
				addView(imageButton);
				break;
				
			case BELOW:
				addView(imageButton);
				addView(textLabel);
				break;
				
			case HIDDEN:
				addView(imageButton);
				break;
		}
		textLocation = loc;
	}
	
	/**
	 * set the layout weights of the image and the text
	 * @param image
	 * @param text
	 */
	public void setLayoutWeights(float image, float text) {
		imageButton.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, image));
		textLabel.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, text));
	}
	
	
	/**
	 * Every touch goes to this layout's own click handling; the children only copy its state.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
	    // returning true keeps the touch events from reaching the children
	    return true; // grabbed the touch event
	}

}
