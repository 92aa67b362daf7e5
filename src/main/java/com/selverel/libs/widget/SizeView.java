package com.selverel.libs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame layout that caps its measured size at maxWidth and maxHeight; both start at
 * Integer.MAX_VALUE, which leaves the parent's constraints unchanged.
 */
public class SizeView extends FrameLayout {

    int maxWidth=Integer.MAX_VALUE; 
    int maxHeight=Integer.MAX_VALUE;
    
    public SizeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public SizeView(Context context) {
        this(context, null);
    }
    public SizeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public void setMaxSize(int maxWidth, int maxHeight){
        this.maxWidth=maxWidth;
        this.maxHeight=maxHeight;
        // The cap is only read in onMeasure, so a new layout pass is needed for it to take effect.
        requestLayout();
    }
    
    /**
     * An EXACTLY spec passes through untouched, so a fixed size from the parent wins over the cap.
     * Any other mode becomes AT_MOST min(size, maxSize); e.g. AT_MOST 800 with max 500 gives
     * AT_MOST 500. UNSPECIFIED becomes AT_MOST maxSize when a cap is set, and stays as it is otherwise.
     */
    public static int limitMeasureSpec(int measureSpec, int maxSize){
        if(MeasureSpec.getMode(measureSpec)==MeasureSpec.UNSPECIFIED){
            if(maxSize!=Integer.MAX_VALUE){
                measureSpec=MeasureSpec.makeMeasureSpec(maxSize,MeasureSpec.AT_MOST);
            }
        }else if(MeasureSpec.getMode(measureSpec)!=MeasureSpec.EXACTLY){
            int w=Math.min(MeasureSpec.getSize(measureSpec),maxSize);
            measureSpec=MeasureSpec.makeMeasureSpec(w,MeasureSpec.AT_MOST);
        }
        return measureSpec;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        widthMeasureSpec=limitMeasureSpec(widthMeasureSpec, maxWidth);
        heightMeasureSpec=limitMeasureSpec(heightMeasureSpec, maxHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
