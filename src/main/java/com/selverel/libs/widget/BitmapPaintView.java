package com.selverel.libs.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.selverel.geometry.Vector2D;

/**
 * A zoomable view where touches paint into the brush's bitmap. Touches with two or more fingers,
 * and those that start outside the image, go to scrolling instead.
 */
public class BitmapPaintView extends ScrollZoomView{
	
	public static class BrushSettings{
		public boolean erase = false;
		public float size = 15;
		public int color = Color.WHITE;
	}
	
	BrushState brush;
	
	public  OnPaintChangeListener listener;
	
	boolean ready = true;
	
	public BrushSettings brushSettings;
	float blurRadius;
	
	public interface OnPaintChangeListener {
		public void onPaintChanged(BitmapPaintView view);
	}
	
	//when this is set, the brush paints without blending, antialiasing or dithering
	boolean drawIndexes = false;
	
	//this is false when you dont want to see the brush, but the brush
	// is still functional
	boolean showBitmap = true;
	
	Matrix matrix = new Matrix();
	Matrix inverseMatrix2 = new Matrix();
	
	Bitmap.Config config = Bitmap.Config.ARGB_8888;
	
	//if this is true, a single finger always paints, even outside of the image
	public boolean singleTouchMode = false;
	boolean scrolling = false;
	
	//while painting, a little circle is drawn where the touch is
	boolean showCursor = false;
	Vector2D touchPoint = new Vector2D();//in content space
	Vector2D prevPoint = new Vector2D();
	float[] pt = new float[2];
	Paint cursorPaint = new Paint();
	
	public BitmapPaintView(Context context){
		super(context);
		
		initPaint();
	}
	
	public BitmapPaintView(Context context, AttributeSet att){
		super(context, att);
		
		initPaint();
	}
	
	//brush control api
	public void setBrushColor(int color){
		brushSettings.color = color;
		
		refreshBrush();
	}
	
	public void setErase(boolean erase){
		brushSettings.erase = erase;
		
		refreshBrush();
	}
	
	public void setBrushSize(int size){
		brushSettings.size= size;
		
		refreshBrush();
	}
	
	public void init(){
		brush.reset(brush.getIntrinsicWidth(), brush.getIntrinsicHeight(), config);
	}
	
	public void loadMatrixValues(){
		int w = brush.getIntrinsicWidth();
		int h = brush.getIntrinsicHeight();
		setBitmapSize(w, h);
	}
	
	void initPaint(){
		// In edit mode no brush is made, so the other methods that use `brush` must not be called
		// there.
		if (isInEditMode())
			return;
		
		brush = new BrushState();
		setBackgroundDrawable(null);
		brushSettings = brush.strokeStyle;
		cursorPaint.setAntiAlias(true);
		cursorPaint.setColor(Color.LTGRAY);
		cursorPaint.setStyle(Paint.Style.STROKE);
		cursorPaint.setStrokeWidth(0F);
	}
	
	public void setBitmapSize(int width, int height){
		createBitmap(width, height, config);
	}
	
	public void createBitmap(int width, int height, Bitmap.Config config){
		try {
			this.config = config;
			brush.reset(width, height, config);
			ready = true;
		}
		catch (java.lang.OutOfMemoryError e){
			ready = false;
		}
		
		brush.setBounds(0, 0, width, height);
		
		//set the size of the view
		setContentSize(width, height);
		
		invalidate();
	}
	
	public void setDrawIndexes(boolean draw){
		
		if (draw){
			// SRC overwrites pixels, and with antialiasing and dither off, each painted pixel
			// holds exactly the brush color.
			brush.eraseMode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
			brush.strokePaint.setAntiAlias(false);
			brush.strokePaint.setDither(false);
		}
		else{
			brush.eraseMode = null;
			brush.strokePaint.setAntiAlias(true);
			brush.strokePaint.setDither(true);
		}
		
		drawIndexes = draw;
	}
	
	public boolean isBitmapReady(){
		return ready;
	}
	
	public void drawBitmap(Canvas canvas){
		brush.draw(canvas);
	}
	
	public void setBlurRadius(float blur){
		blurRadius = blur;
		
		if (blurRadius > 0)
			brush.strokePaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
		else{
			// Turning blur off clears the mask filter on both paints, not only the main one.
			brush.shadowPaint.setMaskFilter(null);
			brush.strokePaint.setMaskFilter(null);
		}
			
	}
	
	public void setShowBitmap(boolean show){
		showBitmap = show;
	}
	
	@Override
	public void onDraw(Canvas canvas){
		if (isInEditMode())
			return;
		
		int count = canvas.save();
		
		canvas.concat(matrix);
		
		//draw the bitmap
		if (showBitmap){
			if (blurRadius > 0){
				
			}
			
			brush.draw(canvas);
			
			if (blurRadius > 0){
				
			}
		}
		
		//draw the circle cursor for touch feedback
		if (showCursor){
			// The radius covers the brush plus the blur. For example, a size of 15 and a blur of 5
			// give a radius of 10.
			canvas.drawCircle(touchPoint.x, touchPoint.y, (brush.strokeStyle.size + blurRadius)/2, cursorPaint);
		}
		
		
		canvas.restoreToCount(count);
	}
	
	//brush api control
	public void refreshBrush(){
		brush.applyStyle(brush.strokeStyle);
	}
	
	public Bitmap getBitmap(){
		return brush.bitmap;
	}
	
	//maps a historical touch point into content space
	public void mapHistoricalPoint(Vector2D point, MotionEvent event, int i){
		pt[0] = event.getHistoricalX(i);
		pt[1] = event.getHistoricalY(i);
		inverseMatrix2.mapPoints(pt);
		point.x = pt[0];
		point.y= pt[1];
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		if (!isScrollEnabled())
			return false;
		
		boolean consumed = false;
		
		int action = event.getActionMasked();
		
		pt[0] = event.getX();
		pt[1] = event.getY();
		// inverseMatrix2 maps view coordinates to content coordinates. It is kept in step by
		// notifyMatrixChanged.
		inverseMatrix2.mapPoints(pt);
		touchPoint.x = pt[0];
		touchPoint.y = pt[1];
		
		
		//when a person moves two fingers, we still get some of the actions as the top pointer,
		//such as the historical data
		if (event.getPointerCount() >= 2){
			scrolling = true;
		}
		else if (event.getPointerCount() == 1 && action == MotionEvent.ACTION_DOWN){
			//in single touch mode one finger always paints
			if (singleTouchMode)
				scrolling = false;
			//otherwise a touch outside of the image bounds scrolls
			else if (touchPoint.x < 0 || touchPoint.y < 0
					|| touchPoint.x >= getContentWidth() || touchPoint.y >= getContentHeight()){
				scrolling = true;
			}
			else
				scrolling = false;
			
			showCursor = true;
		}
		
		
		// A cancelled gesture is handed to the scroll handling, so the brush sees no more of it.
		if (action == MotionEvent.ACTION_CANCEL)
			scrolling = true;
		
		//always hide the cursor if youre scrolling
		if (scrolling)
			showCursor = false;
		
		if (scrolling){
			consumed = super.onTouchEvent(event);
		}
		else{
			if (action == MotionEvent.ACTION_UP)
				showCursor = false;
			
			//paint the historical points first
			if (event.getHistorySize() > 0){
				int size = event.getHistorySize();
				
				for (int i = 0; i < size; i++){
					mapHistoricalPoint(prevPoint, event, i);
					consumed |= brush.addPoint(prevPoint, action);
				}
			}
			
			consumed |= brush.addPoint(touchPoint, action);
			
			//if the path changed, redraw it
			if (brush.takeDrawn()){
				if (listener != null)
					listener.onPaintChanged(this);
				invalidate();
			}
			
			// Paint gestures are always consumed, so the rest of the gesture keeps coming here.
			consumed = true;
		}
		
		return consumed;
	}

	
	
	@Override
	public void notifyMatrixChanged(Matrix matrix){
		super.notifyMatrixChanged(matrix);
		// If the matrix cannot be inverted, invert returns false and leaves the previous inverse
		// in place.
		matrix.invert(inverseMatrix2);		
		this.matrix.set(matrix);
	}
	
}
