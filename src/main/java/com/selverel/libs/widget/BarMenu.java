/*
 * Lays out a strip of BarButtonView items and keeps the `items` list as the record of their order,
 * rebuilding the child views from it whenever setOrientation runs. Each add method builds a
 * button, gives it the single shared click listener, and passes it to addItem, which copies the
 * menu's text color, text size and edge padding onto it. onMeasure measures, records the bar's
 * total width and height, and calls layoutItems whenever either changed, so every button gets an
 * equal share of the bar. When no button reports an image size, the height can come from the
 * background drawable's aspect ratio.
 */
package com.selverel.libs.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.selverel.libs.bitmap.BitmapUtils;
import com.selverel.utils.DeviceInfo;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A row or column of BarButtonView items. The list `items` holds them in list order, and
 * removeItem and insertItem find the list item's own child view, in either order.
 */
public class BarMenu extends LinearLayout{
	private static final String TAG = "BarMenu";
	
	int textColor = Color.WHITE;
	/**
	 * -1 means unset: only values above zero are pushed to buttons, so buttons keep their own text
	 * size until setTextSize gets a positive value.
	 */
	float textSize = -1;
	ArrayList<BarButtonView> items = new ArrayList<BarButtonView>();
	/**
	 * Both totals stay -1 until the first measure pass; their setters set needsLayout only when
	 * the value really changes.
	 */
	int maxTotalWidth = -1;
	int maxTotalHeight = -1;
	/**
	 * Set by layoutItems when no button reports an image size; onMeasure then derives an exact
	 * height from the background's aspect ratio.
	 */
	boolean useBackgroundAspect = false;
	int edgePadding = DeviceInfo.dpToPx(5);
	/**
	 * verticalGravity is applied to items in VERTICAL orientation, horizontalGravity in HORIZONTAL
	 * orientation.
	 */
	int verticalGravity = Gravity.CENTER;
	int horizontalGravity = Gravity.BOTTOM;
	/**
	 * Passed to every button as text padding on each layoutItems call, so setItemPadding takes
	 * effect at the next layout.
	 */
	Rect itemPadding = new Rect();
	
	public interface OnItemClickListener{
		void onItemClick(BarMenu menu, BarButtonView button, Object tag);
	}
	
	public OnItemClickListener onItemClickListener = null;
	/**
	 * Created once by ensureClickListener and shared by every button built through the add
	 * methods.
	 */
	OnClickListener clickListener = null;
	
	/**
	 * Item height along the bar's thickness; when it is not positive, layoutItems falls back to
	 * the layout params height, and onMeasure overwrites it in the background-aspect pass.
	 */
	int height = -1;
	boolean needsLayout = false;
	
	public BarMenu(Context context){
		super(context);
		init();
	}
	
	public BarMenu(Context context, AttributeSet att){
		super(context, att);
		init();
	}
	
	private void init(){
		// A clickable view consumes the touches it receives, so touches on the bar between items
		// are not passed on to views behind it.
		setClickable(true);
	}
	
	FrameLayout wrapItem(View item){
		return null;
	}
	
	/**
	 * Only stores the value; buttons already added keep their padding until setOrientation
	 * reapplies it.
	 */
	public void setEdgePadding(int edgePadding){
		this.edgePadding = edgePadding;
	}
	
	/**
	 * All four paddings are overwritten, so the sides along the bar always end up at zero, e.g. a
	 * horizontal bar with edge padding 5 gives (0, 5, 0, 5).
	 */
	void applyEdgePadding(View item){
		int pad = edgePadding;
		if (getOrientation() == BarMenu.HORIZONTAL){
			item.setPadding(0, pad, 0, pad);
		}
		else
			item.setPadding(pad, 0, pad, 0);
			
	}
	
	/**
	 * The index must be valid in the list, or an IndexOutOfBoundsException is thrown.
	 */
	public BarButtonView removeItem(int index){
		BarButtonView item = items.remove(index);
		removeView(item);
		
		return item;
	}
	
	//replaces the item at the given index
	public void insertItem(BarButtonView item, int index){
		// The index must already hold an item, or an IndexOutOfBoundsException is thrown before
		// any view changes.
		BarButtonView oldItem = items.remove(index);
		// The child position can differ from the list index, because vertical orientation reverses
		// the child order; the new view takes the old view's child slot.
		int viewIndex = indexOfChild(oldItem);
		removeViewAt(viewIndex);
		
		//set the settings on the button
		item.setTextColor(textColor);
		if (textSize > 0)
			item.setTextSize(textSize);
		
		applyEdgePadding(item);
		
		// These fill-parent params are only placeholders; layoutItems replaces their width, height
		// and gravity.
		LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		params.gravity = Gravity.BOTTOM;
		item.setLayoutParams(params);
		
		items.add(index, item);
		addView(item, viewIndex);
	}
	
	//puts an item on the end of the BarMenu
	public void addItem(BarButtonView item){
		//set the settings on the button
		item.setTextColor(textColor);
		if (textSize > 0)
			item.setTextSize(textSize);
		
		applyEdgePadding(item);
		
		LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		params.gravity = Gravity.BOTTOM;
		item.setLayoutParams(params);
		
		items.add(item);
		
		addView(item);
	}
	
	/**
	 * Tag 0 is boxed to an Integer, so indexOfTag(0) finds such items.
	 */
	public BarButtonView addResourceItem(int resId, String text){
		return addResourceItem(resId, text, 0);
	}
	
	public BarButtonView addBitmapItem(String path, String text) throws IOException{
		return addBitmapItem(path, text, 0);
	}
	
	//returns the number of items
	public int getItemCount(){
		return items.size();
	}
	
	public void ensureClickListener(){
		if (clickListener == null)
			clickListener = new OnClickListener(){
				@Override
				public void onClick(View v) {
					// The cast holds because only BarButtonViews are given this listener.
					BarButtonView barButton = (BarButtonView)v;
					if (onItemClickListener != null)
						onItemClickListener.onItemClick(BarMenu.this, barButton, barButton.tag);
				}	
			};
	}
	
	public BarButtonView addResourceItem(int resId, String text, Object tag){
		ensureClickListener();
		
		BarButtonView item = new BarButtonView(getContext());
		// A resource id of 0 leaves the button without an image.
		if (resId != 0)
			item.setImageResource(resId);
		item.setText(text);
		item.tag = tag;
		item.setOnClickListener(clickListener);
		
		addItem(item);
		
		return item;
	}
	
	public BarButtonView addDrawableItem(Drawable drawable, String text, Object tag){
		ensureClickListener();
		
		BarButtonView item = new BarButtonView(getContext());
		item.setImageDrawable(drawable);
		item.setText(text);
		item.tag = tag;
		item.setOnClickListener(clickListener);
		
		addItem(item);
		
		return item;
	}
	
	public BarButtonView addBitmapItem(String path, String text, Object tag) throws IOException{
		ensureClickListener();
		
		BarButtonView item = new BarButtonView(getContext());
		// An empty or null path leaves the button without an image; an IOException from loading
		// propagates and the item is not added.
		if (!TextUtils.isEmpty(path))
			item.setImageBitmap(BitmapUtils.loadBitmapWithCache(path, null, false, 400*400));
		item.setText(text);
		item.tag = tag;
		item.setOnClickListener(clickListener);
		
		addItem(item);
		
		return item;
	}
	
	/**
	 * Stores the value without relayout; it is read at the next layoutItems call.
	 */
	public void setHeight(int height){
		this.height = height;
	}
	
	public void setTextColor(int textColor){
		if (this.textColor != textColor){
			this.textColor = textColor;
			applyTextStyle();
		}
	}
	
	public void setTextSize(float ts){
		if (textSize != ts){
			textSize = ts;
			applyTextStyle();
		}
	}

	/**
	 * Pushes color to every current item, and size only when it is positive.
	 */
	void applyTextStyle(){
		for (int i = 0; i < items.size(); i++){
			items.get(i).setTextColor(textColor);
			if (textSize > 0)
				items.get(i).setTextSize(textSize);
		}
	}
	
	void setMaxTotalWidth(int maxSize){
		if (maxTotalWidth != maxSize){
			maxTotalWidth = maxSize;
			needsLayout = true;
		}
	}
	
	void setMaxTotalHeight(int maxSize){
		if (maxTotalHeight != maxSize){
			maxTotalHeight = maxSize;
			needsLayout = true;
		}
	}
	
	//measures every child and uses the widest one as the size of each item
	public void updateMaxTotalWidth(){
		//measure all the children
		int maxItemSize = 0;
		for (int i = 0; i < items.size(); i++){
			BarButtonView button = items.get(i);
			// A zero spec is UNSPECIFIED, so each button reports its natural width.
			button.measure(0, 0);
			if (button.getMeasuredWidth() > maxItemSize)
				maxItemSize = button.getMeasuredWidth();
		}
		
		//leave room for the edge padding of each item
		maxItemSize += edgePadding;
		
		Log.d(TAG, "max size is = " + maxItemSize);
		// For example, three items with a widest button of 80, edge padding 10 and menu padding 4
		// on each side give 90 * 3 + 8 = 278.
		setMaxTotalWidth(maxItemSize * items.size() + getPaddingLeft() + getPaddingRight());
	}
	
	@Override
	public void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		if (items.size() == 0){
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int wSize = MeasureSpec.getSize(widthMeasureSpec);
		int hMode = MeasureSpec.getMode(heightMeasureSpec);
		
		// Forces at least one layoutItems pass; later rounds continue only while the recorded
		// totals keep changing.
		needsLayout = true;
		while(true) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			
			//without an exact width, the total width comes from the widest child
			if (getOrientation() == BarMenu.HORIZONTAL && wMode != MeasureSpec.EXACTLY){
				updateMaxTotalWidth();
			}
			else{
				setMaxTotalWidth(getMeasuredWidth());
			}
			setMaxTotalHeight(getMeasuredHeight());
			
			if (!needsLayout){
				// A final measure so the layout params set by layoutItems are reflected in the
				// measured size.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				break;
			}
			layoutItems();
			
			if (useBackgroundAspect && hMode != MeasureSpec.EXACTLY && getBackgroundAspect() > 0){
				float backAspect = getBackgroundAspect();
				
				int maxHeight = Integer.MAX_VALUE;
				if (hMode == MeasureSpec.AT_MOST)
					maxHeight = MeasureSpec.getSize(heightMeasureSpec);
					
				// For example, a width of 600 with a background aspect of 4 gives a height of 150.
				// An aspect of 0 skips this pass, so the height spec is left as given.
				height = (int)Math.round((float)wSize / backAspect);
				
				// Under AT_MOST the derived height is clamped to the parent's limit.
				if (height > maxHeight)
					height = maxHeight;
				// The next round of the loop measures with this exact height.
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
			}
		}
	}
	
	/**
	 * Returns 0 when there is no background or its intrinsic size is unknown; a 300 by 100
	 * background gives 3.
	 */
	public float getBackgroundAspect(){
		float backAspect = 0;
		
		//try to get the background aspect if it was passed in
		Drawable background = getBackground();
		if (background != null){
			float bgWidth = background.getIntrinsicWidth();
			float bgHeight = background.getIntrinsicHeight();
			
			if (bgWidth > 0 && bgHeight > 0)
				backAspect = bgWidth / bgHeight;
		}
		return backAspect;
	}
	
	void layoutItems(){
		if (items.size() == 0){
			needsLayout = false;
			return;
		}
		
		//find the largest image size and the image aspect range
		int ih = 0;
		int iw = 0;
		double maxHeightRatio = 0;
		// Starts high so the first button's width-to-height ratio becomes the minimum.
		double minHeightRatio = 0xffff;
		for (int i = 0; i < items.size(); i++){
			BarButtonView btn = items.get(i);
			
			ih = btn.getImageHeight() > ih ? btn.getImageHeight() : ih;
			iw = btn.getImageWidth() > iw ? btn.getImageWidth() : iw;
		
			double btnHeightRatio = (double)btn.getImageWidth() / btn.getImageHeight();
			if ( btnHeightRatio > maxHeightRatio)
				maxHeightRatio = btnHeightRatio;
			if ( btnHeightRatio < minHeightRatio)
				minHeightRatio = btnHeightRatio;
		}
		
		// Keeps an explicit height from setHeight or onMeasure; otherwise uses the layout params
		// height, which may be a negative constant such as MATCH_PARENT.
		if (height <= 0)
			height = getLayoutParams().height;
		
		//without image sizes, fall back to the background aspect
		double ratio = (double)iw/(double)ih;
		if (iw <= 0 || ih <= 0){
			ratio = getBackgroundAspect();
			useBackgroundAspect = true;
		}
		else
			useBackgroundAspect = false;
		
		//don't divide or multiply by zero
		if (ratio <= 0)
			ratio = 1;
								
		
		int itemW, itemH = -1;
		if (height > 0){
			itemH = height;
			itemW = (int)Math.round(height * ratio);
		}
		
		if (maxTotalWidth > 0)
			itemW = (int)Math.round(maxTotalWidth / items.size() / ratio);
		
		itemW = maxTotalWidth/ items.size();
	
		// Horizontal bars split the total width evenly and leave height at -1 (MATCH_PARENT);
		// vertical bars split the total height and leave width at -1, e.g. 300 across 3 items
		// gives 100 each.
		int gravity = horizontalGravity;
		if (getOrientation() == VERTICAL){
			gravity = verticalGravity;
			itemH = maxTotalHeight / items.size();
			
			int w = maxTotalWidth;
			itemW = -1;
		}
		else
			itemH = -1;
		
		Log.d(TAG, "using button width = " + itemW);
		
		for (int i = 0; i < items.size(); i++){
			BarButtonView btn = items.get(i);
			
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)btn.getLayoutParams();
			params.width = itemW;
			params.height = itemH;
			params.gravity = gravity;
			btn.setLayoutParams(params);

			
			btn.setSize(itemW, itemH);
			btn.setTextPadding(itemPadding.left, itemPadding.top, itemPadding.right, itemPadding.bottom);
			
			
			//give the buttons the widest image aspect
			if (maxHeightRatio > 0)
				btn.setAspect(maxHeightRatio);
		}
		
		needsLayout = false;
	}
	
	@Override
	public void setHorizontalGravity(int gravity){
		// Does not call the LinearLayout version; it only stores the gravity for the next
		// setOrientation or layoutItems.
		horizontalGravity = gravity;
	}
	
	public void setItemPadding(int left, int top, int right, int bottom){
		itemPadding.set(left, top, right, bottom);
	}
	
	@Deprecated public void noop(){}
	
	@Override
	public void setOrientation (int orientation){
		super.setOrientation(orientation);
		// The LinearLayout constructor can call this override before this class's fields are
		// initialized, when items is still null.
		if (items == null)
			return;
		
		removeAllViews();
		
		//put the items back in the list by the correct order
		//in horizontal mode they go in list order
		if (orientation == HORIZONTAL){
			for (int i = 0; i < items.size(); i++){
				addView(items.get(i));
				
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)items.get(i).getLayoutParams();
				params.gravity = horizontalGravity;
			}
		}
		else{// in vertical mode they go in reverse order
			// Children are added from the last list item to the first, so the first list item ends
			// up at the bottom of a vertical bar.
			for (int i = items.size() - 1; i >= 0; i--){
				addView(items.get(i));
				
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)items.get(i).getLayoutParams();
				params.gravity = verticalGravity;
			}
		}
		
		// Each button is switched to the same orientation, and edge padding is reapplied to the
		// new thickness sides.
		for (int i = 0; i < items.size(); i++){
			//set the orientation of the bar button item
			items.get(i).setOrientation(orientation);
			
			applyEdgePadding(items.get(i));
		}
	}
	
	public void setAllItemsEnabled(boolean enabled){
		for (int i = 0; i < items.size(); i++){
			setItemEnabled(i, enabled);
		}
	}
	
	public void setItemEnabled(int index, boolean enabled){
		// Disabled items become INVISIBLE, so they still take their share of the bar.
		int visible = enabled ? View.VISIBLE : View.INVISIBLE;
		items.get(index).setVisibility(visible);
	}

	public void setItemText(int i, String text) {
		items.get(i).setText(text);
	}
	
	public int indexOfTag(Object tag){
		for (int i = 0; i < items.size(); i++){
			// Tags are compared with equals and the first match wins; -1 means no item matched.
			if (items.get(i).tag.equals(tag)){
				return i;
			}
		}
		return -1;
	}
	
	public BarButtonView findItemByTag(Object tag){
		int index = indexOfTag(tag);
		// The tag must be present, since an index of -1 makes get throw IndexOutOfBoundsException.
		return items.get(index);
	}

	public BarButtonView getItem(int index){
		return items.get(index);
	}
	
	//widest button text plus the button and menu paddings
	public int getGoodSmallEdgeSize(){
		int max = 0;
		for (int i = 0; i < items.size(); i++){
			items.get(i).measureText();
			int w = items.get(i).getTextWidth();
			if (w > max)
				max = w;
		}
		
		// Needs at least one item; the button padding is taken from the first item only.
		BarButtonView btn = items.get(0);
		
		int pad = 0;
		if (getOrientation() == BarMenu.VERTICAL)
			pad = (btn.getPaddingRight() + btn.getPaddingLeft()) + (getPaddingRight() + getPaddingLeft());
		else
			pad = (btn.getPaddingRight() + btn.getPaddingLeft()) + (getPaddingRight() + getPaddingLeft());
		
		return max + pad;
	}
	
	public void setContentGravity(int gravity){
		// Applies only to items already added.
		for (BarButtonView btn : items){
			btn.setContentGravity(gravity);
		}
	}
	
	public void setSelectedItem(int item){
		// Passes the index as the background's drawable level, so a level-based background can
		// reflect the selection.
		Drawable d = getBackground();
		if (d != null)
			d.setLevel(item);
	}
}
