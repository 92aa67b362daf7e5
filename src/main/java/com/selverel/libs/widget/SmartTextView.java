package com.selverel.libs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that can size its text from its own dimensions, set through setScale.
 */
public class SmartTextView extends TextView{
    public SmartTextView(Context context) {
        super(context);
        resetScale();
    }
    
    public SmartTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        resetScale();
    }

    /**
     * A negative ratio switches that limit off in onSizeChanged.
     */
    private void resetScale(){
        widthRatio=-1f;
        heightRatio=-1f;
    }
        
    // text size as a fraction of the view's width/height; non-positive values disable the limit
    float widthRatio;
    float heightRatio;

    /**
     * The ratios only take effect on the next size change; setting them does not resize the text
     * by itself.
     */
    public void setScale(float widthPercentOfTextSize, float heightPercentOfTextSize){
        widthRatio=widthPercentOfTextSize;
        heightRatio=heightPercentOfTextSize;
    }

    /**
     * Any explicit text size turns both ratios off, so the explicit size is not overwritten on the
     * next resize.
     */
    @Override
    public void setTextSize(float size){
        super.setTextSize(size);
        widthRatio=-1f;
        heightRatio=-1f;
    }

    @Override
    public void setTextSize(int unit, float size){
        super.setTextSize(unit, size);
        resetScale();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
    	int textw=w-getPaddingLeft()-getPaddingRight();
    	int texth=h-getPaddingTop()-getPaddingBottom();
    	// Width uses the padded text area; e.g. w=200, padding 10+10 and ratio 0.1 gives 18px.
    	float wf=(widthRatio>0 && textw>0) ? textw*widthRatio : getTextSize();
    	// The height limit is checked against the padded height but multiplies the full view
    	// height h.
    	float hf=(heightRatio>0 && texth>0) ? h*heightRatio : getTextSize();
        // This goes straight to TextView's setTextSize(int, float), so both ratios stay set and
        // every later resize scales the text again.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(wf, hf));
    }
}
