/*
 * Draws a zoomed circular view of a bitmap view and its dot overlay around the current touch
 * point, shown above the finger with a lens image framing it. It fills its parent with a
 * transparent background and acts as a DotView touch delegate. The drag callbacks switch drawing
 * on, record the touch and target points and request redraws, while clear hides the magnifier
 * again. The public bitmapView and dotView fields must be set before drawing is switched on, since
 * onDraw reads and draws both.
 */
package com.selverel.makeup.base.widgets.adjustview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.selverel.geometry.Vector2D;
import com.selverel.libs.bitmap.BitmapUtils;
import com.selverel.libs.widget.BitmapView;
import com.selverel.libs.widget.dotview.DotView;
import com.selverel.makeup.base.util.LayoutSizes;
import com.selverel.makeup.base.util.MemoryManager;
import com.selverel.utils.DeviceInfo;

import java.io.IOException;

public class MagnifierView extends FrameLayout implements DotView.TouchDelegate {
	String logTag = "Magnifier";
	
	public BitmapView bitmapView;
	public DotView dotView;
	int verticalOffset;
	
	// magnifier stuff
	boolean drawMagnifier = false;
	float offsetX, offsetY;
	float touchX, touchY;
	int magnifierRadius;

	Matrix matrix = new Matrix();
	Paint maskPaint, circlePaint;
	
	/**
	 * Null when loading ran out of memory, in which case onDraw draws no lens frame.
	 */
	Bitmap lensBitmap;
	RectF lensRect = new RectF();
	
	
	public MagnifierView(Context context) {
		super(context);
		init();
	}

	/**
	 * A missing lens asset fails with a RuntimeException, while running out of memory only leaves
	 * lensBitmap null and reports to MemoryManager.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void init() {		
		// transparent background
		setBackgroundColor(0x00000000);

		// full screen
		setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		computeMagnifierSize();
		
		try {
			lensBitmap = BitmapUtils.loadBitmapWithCache("asset://gui/adjust/lens.png", 
					Bitmap.Config.ARGB_8888, false, MemoryManager.getSampleLarge());
		} catch (IOException e) {
			throw new RuntimeException("Unable to load " 
					+ "asset://gui/adjust/lens.png");
		} catch (OutOfMemoryError e) {
			lensBitmap = null;
			MemoryManager.onOutOfMemory(true);
		}
		
        this.maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        
        this.circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(0xffffffff);
        
        if (DeviceInfo.getSdkVersion() >= 11)
        	setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

    private void computeMagnifierSize() {
		double screenWidth = DeviceInfo.getScreenWidthPx();
        double screenDpcm = DeviceInfo.getDotsPerCm();

        // The radius is a tenth of the screen width, bounded by half and one and a half
        // centimetres of pixels. For example, 1080 px at 160 dots/cm gives 108, inside 80..240, so
        // verticalOffset becomes 108 + 80 = 188.
        magnifierRadius = (int) LayoutSizes.clamp(
        	screenWidth * 0.1,
        	0.5 * screenDpcm,
        	1.5 * screenDpcm
        );
        
        verticalOffset = magnifierRadius + (int)(0.5 * screenDpcm);
	}

	@Override
	public void onDraw(Canvas canvas) {
        Log.d(logTag, "onDraw called " + drawMagnifier);
        if (!drawMagnifier) 
        	return;
        
        // draw magnifier view
        int savedCTM = canvas.save();
        
        // temporarily change highlight radius
        float oldHighlightRadius = dotView.getHighlightRadius();
        // Swapped in only for drawing into the magnifier; the old value is put back after the
        // layers are restored.
        dotView.setHighlightRadius(dotView.getRadius());
        
        // 1. scale matrix for magnifier zoom
        // maximum factor by which the view is enlarged
        final float MAX_MAGNIFIER_ZOOM = 2;
        
        // actual magnify zoom factor
        float magnifierZoom = Math.min(MAX_MAGNIFIER_ZOOM, 
									   dotView.getMaxZoom() / dotView.getScaleAmount());
        
        // calculate scaled magnifier radius. We divide the 
        // magnifier radius by the scale so that the actual pixel radius of
        // the magnifier is a constant
        int scaledMagnifierRadius = (int)(magnifierRadius / magnifierZoom);

        // 2. translate matrix to get magnifier view to appear above the finger
        canvas.translate(offsetX, offsetY - verticalOffset);
        
        // 3. scale matrix
        canvas.translate(touchX, touchY);
        // Scales about the touch point by at most 2. For example, maxZoom 8 at scaleAmount 2 gives
        // 4, capped to 2, so a 108 px radius is drawn as 54 and covers 108 px on screen.
        canvas.scale(magnifierZoom, magnifierZoom);
        canvas.translate(-touchX, -touchY);
 
        // Reduce scope of all the paint and the context to the magnified view
        float weight = scaledMagnifierRadius * 2f;

        float topScissor    = touchY - weight / 2;
        float bottomScissor = touchY + weight / 2;
        float leftScissor   = touchX - weight / 2;
        float rightScissor  = touchX + weight / 2;

        int circleScissor = canvas.saveLayer(
            leftScissor, topScissor, rightScissor, bottomScissor, 
            null, 
            Canvas.ALL_SAVE_FLAG);

        // The disc must exist before the inner layer opens, because that layer is merged onto it
        // with SRC_IN and keeps pixels only where the disc is.
        canvas.drawCircle(touchX, touchY, scaledMagnifierRadius, circlePaint);

        // scissor to image layer
        int imageScissor =  canvas.saveLayer(
            leftScissor, topScissor, rightScissor, bottomScissor, 
            maskPaint, 
            Canvas.ALL_SAVE_FLAG);

        bitmapView.draw(canvas);
        dotView.draw(canvas);
        
        // Restoring the inner layer composites it through maskPaint; restoring the outer one then
        // writes the masked disc to the view.
        canvas.restoreToCount(imageScissor);
        canvas.restoreToCount(circleScissor);
        
        canvas.restoreToCount(savedCTM);
        
        // restore highlight radius to old value
        dotView.setHighlightRadius(oldHighlightRadius);
        
        if (lensBitmap != null) {
        	// The lens uses the unscaled magnifierRadius, matching the zoomed disc's screen radius
        	// up to int truncation, and is centred where the disc landed. Touch (100,400) with
        	// offset (10,20) and verticalOffset 188 gives centre (110,232).
        	lensRect.left = touchX - magnifierRadius + offsetX;
        	lensRect.top = touchY - magnifierRadius - verticalOffset + offsetY;
        	lensRect.right = touchX + magnifierRadius + offsetX;
        	lensRect.bottom = touchY + magnifierRadius - verticalOffset + offsetY;
        	
        	canvas.drawBitmap(lensBitmap, null, lensRect, null);
        }
	}

	public void setDrawMagnifier(boolean drawMagnifier) {
		this.drawMagnifier = drawMagnifier;
		invalidate();
	}

	@Override
	public void onDragStart(Vector2D mainPoint, Vector2D specialPoint) {
		setDrawMagnifier(true);
		
		onDragEnd(mainPoint, specialPoint);
	}

	@Override
	public void onDragEnd(Vector2D mainPoint, Vector2D specialPoint) {
		touchX = mainPoint.x;
        touchY = mainPoint.y;
		
		// Stored relative to the touch point so onDraw can shift the whole magnifier by it.
		offsetX = specialPoint.x - mainPoint.x;
		offsetY = specialPoint.y - mainPoint.y;
		
		invalidate();
	}

	@Override
	public void clear() {
		setDrawMagnifier(false);
	}
}
