/*
 * Shows a Drawable, usually a BitmapDrawable, inside the scroll-and-zoom behaviour of
 * ScrollZoomView. It paints the drawable through innerMatrix, which copies whatever matrix the
 * parent passes to notifyMatrixChanged. onDraw picks a source in order: the frozen snapshot if
 * frozen, then the view's drawing cache unless drawableInvalidated is set, then a fresh paint of
 * the drawable under an optional external Lock. setDrawable and attachDrawable swap the drawable,
 * unfreeze the view and install one shared Drawable.Callback that schedules frames on the view's
 * Handler and marks the cache stale. rotateBitmap and decodeSampled recover from OutOfMemoryError
 * by round-tripping the bitmap through a private JPEG file at a coarser sample size.
 */
package com.selverel.libs.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.locks.Lock;

/**
 * A view class meant to display Bitmaps.
 * 
 *
 */
public class BitmapView extends ScrollZoomView {
		
	/**
	 * Tag passed to every Log call in this class.
	 */
	static String TAG = "BitmapView";
	
	public static double SCALE_LIMIT = 1.5;
	Drawable drawable;
	Drawable.Callback drawableCallback;
	Handler handler;
	
	boolean flag = false;
	
	/**
	 * Copy of the parent's content matrix; onDraw concatenates it so the drawable's own bounds
	 * stay at intrinsic size while the canvas carries the scroll and zoom.
	 */
	Matrix innerMatrix;
	/**
	 * Optional lock shared with code that mutates the drawable; while it is null, lockDrawable and
	 * unlockDrawable do nothing and tryLockDrawable reports success.
	 */
	Lock drawableLock = null;
	
    Bitmap frozenBitmap = null;
    /**
     * freeze means this view is not modifiable.
     */
    boolean frozen = false;
    
    /**
     * When set, onDraw redraws the drawable instead of drawing the cached bitmap.
     */
    boolean drawableInvalidated;
    
    Paint paint;
    
    /**
     * Re-entry guard so invalidateDrawable returns at once if it is triggered again while it is
     * still updating size and bounds.
     */
    boolean invalidating = false;
	
	public BitmapView(Context context) {
		super(context);
		innerMatrix = new Matrix();
		init2();
	}
	
	public BitmapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		innerMatrix = new Matrix();
		
		init2();
	}
	
	void init2() {		
		// The Handler binds to the looper of the thread that builds the view, and the drawable
		// callback posts animation frames through it.
		handler = new Handler();
		paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setDither(true);
	}
	
	@Override
	public void notifyMatrixChanged(Matrix contentMatrix) {
		super.notifyMatrixChanged( contentMatrix );
		// Marking the drawable invalid makes the next onDraw repaint through the new matrix
		// instead of blitting a cache drawn with the old one.
		innerMatrix.set(contentMatrix);
		     	
    	/**
    	 * need to change the drawing cache to reflect the new draw rect
    	 */
    	drawableInvalidated = true;
    }
	
    /**
     * Draw the cached bitmap. Return true if successful, false otherwise.
     * @param canvas
     */
    public boolean drawCachedBitmap(Canvas canvas) {
        // Returns true only when caching is enabled and getDrawingCache yields a bitmap, which is
        // then drawn unscaled at the origin.
        if (isDrawingCacheEnabled()) {
        	Bitmap cache = getDrawingCache();
        	if (cache != null) {        		
                canvas.drawBitmap(cache, 0, 0, null);
                return true;
            }
        }
        return false;
    }
    
    @Override
    public void onDraw(Canvas canvas) {
    	
    	if (isInEditMode()) {
    		canvas.drawRGB(250, 55, 55);
    		return;
    	}
    	
        // A frozen view shows only the snapshot made by freezeFrame and takes no lock.
        if (frozen) {
            canvas.drawBitmap(frozenBitmap, 0, 0, null);
        	return;
        }
    	        
        boolean lockAcquired = false;

        // Short-circuit order matters: drawCachedBitmap is tried only when caching is on and the
        // drawable is not invalidated, and if it succeeds the whole repaint block is skipped.
        if (!isDrawingCacheEnabled() || drawableInvalidated || !drawCachedBitmap(canvas))  {
        	// nothing to draw without a drawable
        	if (drawable == null)
        		return;
            
            // When another holder has the lock, a stale cached frame is preferred to blocking;
            // only if no cache exists does the code fall through to the blocking lockDrawable
            // call.
            if (!tryLockDrawable()) {
                if (drawCachedBitmap(canvas))
                    return;
            } else {
                lockAcquired = true;
            }
            if (!lockAcquired) {
                lockDrawable();
            }
            
            // Saving and restoring to the returned count keeps innerMatrix from leaking into
            // anything drawn after this view.
            int save = canvas.save();
            canvas.concat(innerMatrix);
            drawable.draw(canvas);
            canvas.restoreToCount(save);
            
            // Clearing the flag lets the next frame reuse the drawing cache.
            drawableInvalidated = false;
            
            unlockDrawable();
        }


    }

    /**
     * Rotates the current bitmap 90 degrees (clockwise in screen coordinates) into a new bitmap
     * and installs it with setBitmap, which also resets content size and zoom. On OutOfMemoryError
     * it halves the bitmap through decodeSampled(2) and retries, so repeated failures keep halving
     * the image before rotating again.
     */
    boolean rotateBitmap() {

    	Matrix matrix = new Matrix();
    	matrix.postRotate(90);
    	Bitmap b = getBitmap();
    	
		try {
    		if (b == null){
    			Toast.makeText(getContext(), getContext().getString(R.string.picture_error), Toast.LENGTH_SHORT).show();
				return false;
    		}

    		Bitmap rotated = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
    		setBitmap(rotated);
    		return true;
    	} catch (OutOfMemoryError e) {
			
    		try {
				decodeSampled(2);
				return rotateBitmap();
			} catch (IOException e1) {
				Log.d(TAG, e1.getMessage());
			}
    		
		}

    	return false;
    }
    
    /**
     * Saves the current bitmap as a quality-75 JPEG in app-private storage, then decodes it back
     * with inSampleSize set to scaleDown. For example, scaleDown 2 turns a 4000x3000 bitmap into
     * about 2000x1500. Each OutOfMemoryError doubles the factor (2, 4, 8, …) and retries. A null
     * decode leaves the current bitmap in place.
     */
    void decodeSampled(int scaleDown) throws IOException {
		
		Bitmap b = getBitmap();
		
		Log.d(TAG, "scaleDown = " + scaleDown);
		// The same file name is used on every call, so each attempt overwrites the previous
		// temporary JPEG.
		FileOutputStream fos = getContext().openFileOutput("resizingTheFace", Context.MODE_PRIVATE);
		
		b.compress(Bitmap.CompressFormat.JPEG, 75, fos);
		
		fos.close();
		
		FileInputStream fis = getContext().openFileInput("resizingTheFace");

		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inPreferredConfig = Bitmap.Config.ARGB_8888; 
		o.inSampleSize = scaleDown;
	
		try {
			Bitmap decoded = BitmapFactory.decodeStream(fis, null, o);
			fis.close();
			if (decoded != null)
				setBitmap(decoded);
			
		} catch (OutOfMemoryError ex) {
			// we deal with this
			Log.d(TAG, "handled OutOfMemoryError: " + ex.getMessage());
			
			// close previous resources
			fis.close();
			
			// recursively get bitmap from stream again at more aggressively scaled-down resolution.
			System.gc(); // take up some of the slack
			decodeSampled(scaleDown*2);

		}
		
	}

	
    @Override
    public void onAttachedToWindow() {
        if (isInEditMode()) 
        	return;

    }

    
    /**
     * Set drawable and reset zoom/scroll.
     */
    public void setDrawable(Drawable d) {
    	
    	// Holding the lock across the swap, resize and scale reset means a locked onDraw never
    	// sees a new drawable with the old content size. A null drawable detaches the old one and
    	// leaves the content size as it was.
    	lockDrawable();
    	
    	attachDrawable(d);
	    	
        if (d == null) {
        	unlockDrawable();
	        return;
        }
        
        setContentSize(d.getIntrinsicWidth(), d.getIntrinsicHeight());
        resetScale();
	        
        unlockDrawable();
    }
    
    /**
     * Created lazily, once per view, and reused for every drawable attached afterwards.
     */
    public Drawable.Callback getDrawableCallBack() {
        if (drawableCallback == null) {
        	
            drawableCallback = new Drawable.Callback() {
            	
                @Override
                public void unscheduleDrawable(Drawable who, Runnable what) {
                    // Passing the drawable as the token means only runnables posted for that
                    // drawable are removed.
                    handler.removeCallbacks(what, who);
                }
                
                @Override
                public void scheduleDrawable(Drawable who, Runnable what, long when) {
                    handler.postAtTime(what, who, when);
                }
                
                @Override
                public void invalidateDrawable(Drawable who) {
                    if (invalidating)
                    	return;
                    
                    invalidating = true;
                    
                    // The intrinsic size is re-read because an invalidating drawable may have
                    // changed its dimensions. The field drawable is used, not who, so this assumes
                    // the callback is attached only to the current drawable.
                    setContentSize(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    
                    resetBounds();
                    drawableInvalidated = true; // to recache
                    invalidate();
                    
                    invalidating = false;
                }
            };
        }
    	 return drawableCallback;
    }
    
    /**
     * Unfreezes the view, detaches the callback from the previous Drawable and
     * attaches this view's Drawable.Callback to the Drawable parameter.
     * @param d
     */
    public void attachDrawable(Drawable d) {
    	
    	// Unfreezing first releases the snapshot bitmap, so the new drawable is not hidden behind
    	// an old frozen frame.
    	unfreeze();
    	
        if (drawable != null) {
            // Detaching the old drawable's callback stops it from scheduling frames or
            // invalidating this view after the swap.
            drawable.setCallback(null);
        }

        drawable = d;
        if (d != null) {        	
        	drawable.setCallback( getDrawableCallBack() );
        	
        	resetBounds();
        }
        
    }
    
    /**
     * Forces the drawable's bounds to (0,0)-(intrinsic width, intrinsic height) and skips
     * setBounds when they already match. It requires a non-null drawable.
     */
    public void resetBounds() {
    	Rect b = drawable.getBounds();
    	if (b.left == 0 && b.top == 0 && b.right == drawable.getIntrinsicWidth() && b.bottom == drawable.getIntrinsicHeight())
    		return;
    	
    	Log.d(TAG, "new bounds = "+b+drawable.getIntrinsicWidth()+"x"+drawable.getIntrinsicHeight());
    	drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());      	
    	
    }
    
    public void setBitmap(Bitmap b) {
        // Clearing first detaches the previous drawable. A null bitmap therefore leaves the view
        // empty, while a non-null one goes through setDrawable, which resets content size and
        // scale.
        setDrawable(null);
        if (b != null) {
     	   BitmapDrawable bd = new BitmapDrawable(getResources(), b);
     	   setDrawable(bd);

        }
        
    }
    
    

    
    public void lockDrawable() {
        if (drawableLock != null) {
            drawableLock.lock();
        }
    }
    public void unlockDrawable() {
        if (drawableLock != null)
            drawableLock.unlock();
    }
    
    public boolean tryLockDrawable() {
    	// With no lock configured, success is reported so onDraw proceeds straight to painting.
    	return drawableLock != null ? drawableLock.tryLock() : true;
    }
    
    /**
     * 
     * @param lock - lock guarding access to the drawable
     */
    public void setDrawableLock(Lock lock) {
    	drawableLock = lock;
    }
    

    /**
     * Under the lock, turns on anti-aliasing, dithering and filtering for a BitmapDrawable. Other
     * drawable types, or null, are left untouched.
     */
    public void applyPaintSettings() {
        				
    	lockDrawable();
    	
    	if (!(drawable instanceof BitmapDrawable)) {
    		unlockDrawable();
    		return;
    	}
    	
    	BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
    	
    	bitmapDrawable.setAntiAlias(true);
    	bitmapDrawable.setDither(true);
    	bitmapDrawable.setFilterBitmap(true);
    	    	
    	unlockDrawable();
    }
    
    /**
     * Unlike setBitmap, this keeps the current content size and zoom and takes no lock. It only
     * marks the cache stale and schedules a redraw with postInvalidate, which Android allows from
     * threads other than the UI thread.
     */
    public void showBitmap(Bitmap bitmap) {
    	attachDrawable(new BitmapDrawable(getResources(), bitmap));
    	drawableInvalidated = true;
    	postInvalidate();
    }

    /**
     * Calls a public no-argument getBitmap method by reflection, so any Drawable class that
     * declares one works. A null drawable, a missing method, or a failed invocation all return
     * null.
     */
    public static Bitmap extractBitmap(Drawable d) {
    	Class<?> c;
    	if (d != null) {
    		c = d.getClass();

        	Bitmap b;
        	try {
				Method m = c.getMethod("getBitmap", (Class[]) null);
				b = (Bitmap)m.invoke(d);
				return b;
				
			} catch (NoSuchMethodException e) {
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
        	
    	}	
    		
    	return null;	
    }
    
    public Bitmap getBitmap() {
    	lockDrawable();
    	    	
    	Bitmap b = extractBitmap( drawable );
    	
    	unlockDrawable();
    	
    	return b;
    }

    public Bitmap getFrozenBitmap() {
        return frozenBitmap;
    }
    
    public boolean getDrawableInvalidate() {
    	return drawableInvalidated;
    }
    
    public void setDrawableInvalidate(boolean b) {
    	drawableInvalidated = b;
    }

    public Drawable getDrawable() {
    	return drawable;
    }
    
    public Matrix getInnerTransformationMatrix() {
    	return innerMatrix;
    }
    
    /**
     * Resize locally cached bitmap.
     * @param w > 0 implies size initialization, w == 0 implies a call to recycle.
     * @param h > 0 implies size initialization, h == 0 implies a call to recycle.
     */
    void resizeFrozenBitmap(int w, int h) {
        if (w == 0 || h == 0) {
            if (frozenBitmap != null) {
                frozenBitmap.recycle();
                frozenBitmap = null;            	
            }
            return;
        }
        if (frozenBitmap != null
                && (frozenBitmap.getWidth() != w
                 || frozenBitmap.getHeight() != h)) {
            frozenBitmap.recycle();
            frozenBitmap = null;
        }
        if (frozenBitmap == null) {
            frozenBitmap = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // While frozen, touches are not consumed, so the parent's scroll and zoom handling never
        // runs.
        if (frozen)
            return false;
        return super.onTouchEvent(e);
    }

    /**
     * Actually mimic onDraw by performing an onDraw call on a local Canvas.
     */
    @SuppressLint("WrongCall")
    public void freezeFrame() {
     	// An allocation failure while sizing the snapshot leaves the view unfrozen and drawing
     	// live content.
     	try {
			resizeFrozenBitmap(getWidth(), getHeight());

    	} catch (OutOfMemoryError ex) {
			return;
		}    	
    	if (frozenBitmap == null)
    		return;
    	
    	final Canvas c = new Canvas(frozenBitmap);
    	// onDraw runs while frozen is still false, so it paints live content into the snapshot.
    	// Setting frozen before the call would make onDraw draw the snapshot into itself.
    	this.onDraw(c);
        frozen = true;
    }
    
    /**
     * Return to drawing the drawable directly and release frozenBitmap.
     */
    public void unfreeze() {
        // Clearing the flag before freeing the bitmap keeps onDraw from reaching a recycled or
        // null frozenBitmap.
        frozen = false;
        resizeFrozenBitmap(0,0);
    }
    
    public boolean isFrozen() {
        return frozen;
    }    
}
