/*
 * Owns the makeup effects and the FilterChain built from them, installs the chain's filter group
 * on a GPUSurface, and drives each frame's update. Each updatePointsInFilters call first runs at
 * most one pending look change. Then, under mSetNewProceduresLock, it converts the frame to a
 * bitmap, analyzes skin color natively and recomputes display dimensions. It then passes the
 * points and color data to every effect, and finally sizes and limits the chain's blur and
 * intermediate buffers. setLook only queues a runnable, so procedures are swapped between frames.
 * Frames without a face clear all effect filters.
 */
package com.selverel.MFELiveMakeup;

import android.graphics.Bitmap;

import com.selverel.MFELiveCommon.JNIMFESkinColorData;
import com.selverel.MFELiveMakeup.Effects.BaseMakeupEffect;
import com.selverel.MFELiveMakeup.Effects.BitmapOverlay;
import com.selverel.MFELiveMakeup.Effects.EyeShadowEffect;
import com.selverel.MFELiveMakeup.Effects.FoundationEffect;
import com.selverel.MFELiveMakeup.Effects.LiplinerEffect;
import com.selverel.MFELiveMakeup.Effects.LipstickEffect;
import com.selverel.MFELiveMakeup.Effects.MascaraEffect;
import com.selverel.MFELiveMakeup.Effects.TwoFilterSymmetricalEffect;
import com.selverel.MFELiveMakeup.Models.MFEMakeupLook;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProcedure;
import com.selverel.MFELiveMakeup.Utils.DisplayDimensionsParams;
import com.selverel.libs.bitmap.BitmapUtils;
import com.selverel.libs.bitmap.Preconditions;
import com.selverel.libs.livefacetracking.results.TrackingResult;
import com.selverel.libs.livefacetracking.utils.BitmapConverter;
import com.selverel.libs.livefacetracking.widgets.FrameListener;
import com.selverel.libs.livefacetracking.widgets.GPUSurface;
import com.selverel.utils.ElapsedTimer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * This class initializes the basic filter chain and creates all the effects
 * and initiates the pipeline update of points and rendering.
 */
public class MFEMakeupFilterManager 
{    
	private static final String TAG = "MFEMakeupFilterManager";
    
    /**
     * Starts empty and is replaced by init with the given surface before initFilterChain
     * dereferences it.
     */
    protected WeakReference<GPUSurface> mCallback = new WeakReference<GPUSurface>(null);
        
    /**
     * Native color state accumulates across frames until updateFilters resets it.
     */
    protected JNIMFESkinColorData mSkinColorData = new JNIMFESkinColorData();
    
    /**
     * Counts consecutive frames with a face and drops to 0 on any frame without one.
     */
    protected int mFrameCount = 0;

    protected MFEMakeupLook mMakeupLook;
    
    protected List<BaseMakeupEffect> mEffects;
    protected FoundationEffect mFoundationEffect;
    protected TwoFilterSymmetricalEffect mBlushEffect;
    protected EyeShadowEffect mEyeShadowEffect;
    protected LipstickEffect mLipstickEffect;
    protected LiplinerEffect mLiplinerEffect;
    protected TwoFilterSymmetricalEffect mLinerEffect;
    protected MascaraEffect mMascaraEffect;
    protected BitmapOverlay mBitmapOverlayEffect;
    protected DisplayDimensionsParams mDisplayDimenParams;
	protected FilterChain mFilterChain;
	
    /**
     * Guards effect procedures, so a look change never overlaps a filter update.
     */
    private Object mSetNewProceduresLock = new Object();
    /**
     * Holds at most one pending look. setLook removes the queued one before adding a new one.
     */
    private LinkedList<Runnable> mSetLookRunnableList;
    
    ElapsedTimer mTimer = new ElapsedTimer();
	/**
	 * Reused ARGB bitmap, reallocated only when the frame size changes.
	 */
	private Bitmap mFrame;
	
	/**
	 * Set to true after a static frame. This forces a color reset on the next face frame, so a
	 * switch from a still image back to live video does not mix in stale color data.
	 */
	protected boolean isPreviousValidResult2D = false;
	
	private static final boolean SHOW_DEBUG_OVERLAY = true; 
	    
	public MFEMakeupFilterManager(GPUSurface callback)
	{
      	init(callback);
	}

	/**
	 * Releases the filter chain
	 */
	public void close()
	{
	    if (mFilterChain != null)
		{
	    	mFilterChain.close();
		}
		mFilterChain = null;
	}

	/**
	 * @return true if the debug bitmap overlay should be created
	 */
    protected boolean showDebug()
	{
		return SHOW_DEBUG_OVERLAY;
	}
    
    /**
     * A null surface throws before any effect is built. The runnable list is created only after
     * initFilterChain.
     */
    private void init(GPUSurface callback) 
    {  	  	
    	if(callback!=null)
    	{
    		this.mCallback=new WeakReference<GPUSurface>(callback);
    	}
    	else
    	{
    		throw new RuntimeException ("Illegal state: gpuimage callback null");
    	}
    	
    	initFilterChain();
    	
		this.mSetLookRunnableList = new LinkedList<Runnable>();
	}
    
    protected void initFilterChain()
    {
    	mEffects = new ArrayList<BaseMakeupEffect>();
    	// The order of the effects determines the order of rendering
    	
    	mEffects.add(this.mFoundationEffect=new FoundationEffect());
    	mEffects.add(this.mBlushEffect=new TwoFilterSymmetricalEffect(true/*blush*/));

    	mEffects.add(this.mLipstickEffect=new LipstickEffect());
    	mEffects.add(this.mLiplinerEffect=new LiplinerEffect());
    	mEffects.add(this.mEyeShadowEffect=new EyeShadowEffect());
    	mEffects.add(this.mLinerEffect=new TwoFilterSymmetricalEffect(false /*liner*/));
    	
    	mEffects.add(this.mMascaraEffect=new MascaraEffect());
    	    	
    	//debug bitmap overlay
    	if (showDebug())
		{
    		mEffects.add(this.mBitmapOverlayEffect = new BitmapOverlay());
		}

    	{
			//GPUImageLashes and MascaraEffect has to be the last effect in the filter chain otherwise it will look resized
			boolean matched = false;
			// Once a MascaraEffect is seen, every later effect must be a mascara or the debug
			// overlay. Example: [..., Mascara, BitmapOverlay] passes, but [..., Mascara, Lipstick]
			// fails the precondition.
			for (BaseMakeupEffect e : this.mEffects)
			{
				if (e instanceof MascaraEffect)
					matched = true;
				if (matched && !(e instanceof BitmapOverlay))
					Preconditions.checkArgument(e instanceof MascaraEffect, "GPUImageLashes and MascaraEffect has to be the last effect in the filter chain otherwise it will look resized");
			}
    	}

    	// Built without an initial filter, so the first effect reads directly from the chain's
    	// starting pass-through pair.
    	FilterChain filterChain = new FilterChain(mEffects);
    	
    	mFilterChain = filterChain;
    	
    	mCallback.get().setGPUImageFilter(this.mFilterChain.getFilterGroup());
    }

    /**
     * Effects with no face to draw are emptied, so no stale makeup stays on screen.
     */
    private void clearAllFilters()
    {
        for(BaseMakeupEffect effect : mEffects)
		{
	    	if (effect != null)
			{
	    		effect.clearFilters();
			}
		}
    }
    
    protected int getGPUWidth(int frameWidth)
    {
		// Falls back to the frame width once the surface is gone
		GPUSurface surface = mCallback.get();
		return surface != null ? surface.getGPUSurfaceWidth() : frameWidth;
    }
    
    protected int getGPUHeight(int frameHeight)
    {
		// Falls back to the frame height once the surface is gone
		GPUSurface surface = mCallback.get();
		return surface != null ? surface.getGPUSurfaceHeight() : frameHeight;
    }
    
    /**
     * Sub-classes might want to implement some functionality here, such as tracking
     */
    protected void preUpdatePoints()
    {
		//Subclass override method
    }
    
    /**
     * Triggers the pipeline to update both the input bitmap to GPUImage
     * and the filters for the given tracking result.
     * 
     * @param trackingResult face points
     * @param sourceMode STATIC if the image is from an image source (non live video).
     */
    public void updatePointsInFilters(TrackingResult trackingResult, FrameListener.SourceMode sourceMode)
    {
    	preUpdatePoints();

		synchronized(this.mSetLookRunnableList)
		{
			// Runs at most one queued look per frame, on the thread that calls
			// updatePointsInFilters.
			if (!mSetLookRunnableList.isEmpty())
			{
				Runnable r = mSetLookRunnableList.removeFirst();
				r.run();
			}
		}

		// Lock to avoid setLook in another thread
		synchronized(this.mSetNewProceduresLock)
		{
    		updateFilters(trackingResult, sourceMode);
		}    		
    }
    
	protected void updateFilters(TrackingResult faceTrackingResult, FrameListener.SourceMode sourceMode)
	{
	    mTimer = new ElapsedTimer(); //restart timer
	    
        TrackingResult currentTrackingResult = faceTrackingResult;
        
        boolean isStatic = (sourceMode == FrameListener.SourceMode.STATIC);
        
        // The bitmap is refreshed for any non-empty result, even without a face, so
        // getCurrentFrameBitmap shows the latest frame.
        if (currentTrackingResult != null && !currentTrackingResult.isEmpty())
        {
            int faceW = currentTrackingResult.frame.width;
            int faceH = currentTrackingResult.frame.height;
            byte[] data = currentTrackingResult.frame.data;
            
			if (this.mFrame == null || this.mFrame.getWidth() != faceW || this.mFrame.getHeight() != faceH)
			{
				this.mFrame = BitmapUtils.createBitmap(faceW, faceH, Bitmap.Config.ARGB_8888);
			}
			BitmapConverter.fillBitmapFromRgb(this.mFrame, faceW, faceH, data);
        }
        
        //this block checks to see if we have a new valid frame with tracking data.  If so, we start analysis on that frame
		if (currentTrackingResult != null && !currentTrackingResult.isEmpty() && currentTrackingResult.hasFace()
				&& currentTrackingResult.landmarks.points != null)
		{
		    mFrameCount++;
		    float pFacePoints[] = currentTrackingResult.landmarks.points;
		    float pDepthPoints[] = currentTrackingResult.depth.estimations;
		    int textureWidth = currentTrackingResult.frame.width;
		    int textureHeight = currentTrackingResult.frame.height;
		    byte[] pixels = currentTrackingResult.frame.data;
			
			// The landmark array must have exactly this length before it reaches native analysis
			// and the effects.
			Preconditions.checkArgument(pFacePoints.length == 130, "wrong number of points: "+pFacePoints.length);
			
			if (isStatic || this.isPreviousValidResult2D)
			{
				//if this frame is static or previous frame was static, the color data is reset
				this.mSkinColorData.resetSkinColorData();
			}
			
			this.mSkinColorData.analyzeTrackingData(pFacePoints, pDepthPoints, 
					currentTrackingResult.flipHorizontal, textureWidth, textureHeight, pixels);
		
            int inputWidth = currentTrackingResult.frame.width;
            int inputHeight = currentTrackingResult.frame.height;
            // When the surface is gone, the frame size is used as the display size.
            int gpuSurfaceWidth = this.getGPUWidth(inputWidth);
            int gpuSurfaceHeight = this.getGPUHeight(inputHeight);
            mDisplayDimenParams = DisplayDimensionsParams.getDisplayDims(inputWidth, inputHeight, gpuSurfaceWidth, gpuSurfaceHeight);
			
			if (mBitmapOverlayEffect != null && showDebug())
			{
				mBitmapOverlayEffect.setFrame(this.mFrame);
			}
			
			for(BaseMakeupEffect effect : mEffects)
			{
				if (effect != null)
				{
					// Every effect gets the same points, color data and display dimensions. The
					// order follows mEffects.
					effect.updateFilters(pFacePoints, currentTrackingResult, mSkinColorData, true, isStatic, this.mDisplayDimenParams);
				}
			}
						
			// The flag follows whether foundation is enabled, which picks the foundation mask over
			// the lipstick mask as the blur region.
			this.mFilterChain.setupBlurTexture(this.mDisplayDimenParams, this.mFoundationEffect != null && this.mFoundationEffect.isEnabled());
		
			// The surface size serves as the display size when picking the integer downscale for
			// the intermediate buffers.
			this.mFilterChain.setIntermediateFBOSize(gpuSurfaceWidth, gpuSurfaceHeight, inputWidth, inputHeight);
			
			this.isPreviousValidResult2D = isStatic;
		}
		else
        {
            clearAllFilters();
            mFrameCount = 0;
        }  
	}

	public Bitmap getCurrentFrameBitmap()
	{
		return this.mFrame;
	}

    /**
     * The queued runnable first clears every effect's procedure, then assigns each procedure in
     * the look to the effect chosen by getEffect. A null look leaves every effect without a
     * procedure.
     */
    public void setLook(final MFEMakeupLook makeupLook)
    {
    	synchronized(mSetLookRunnableList)
		{
    		if (!mSetLookRunnableList.isEmpty())
    		{
    			//oldest set look has been replaced only one should be queued
    			mSetLookRunnableList.removeFirst();
    		}

    		// After the removal above, the list holds exactly this one runnable.
    		mSetLookRunnableList.addFirst(new Runnable()
    		{    			
    			@Override
				public void run()
    			{
    				// update procedures
    				synchronized(mSetNewProceduresLock)
    				{
    					for(BaseMakeupEffect effect : mEffects)
    					{
    						effect.setProcedure(null);
    					}
    					
    					if (makeupLook != null)
    					{
	    					for(MFEMakeupProcedure procedure : makeupLook.getProcedures())
	    					{
		    					BaseMakeupEffect effect = getEffect(procedure);
		    					if (effect != null)
								{
		    						effect.setProcedure(procedure);
								}
	    					}
    					}
    				}
    			}
    		});
		}
    }
        
    /**
     * Mask predicates are tested in a fixed order and the first match wins. A mask matching none
     * of them fails the precondition.
     */
    protected BaseMakeupEffect getEffect(MFEMakeupProcedure procedure)
    {
    	BaseMakeupEffect effect = null;

    	if (procedure.mask.isLipstick())
		{
			effect = mLipstickEffect;
		}
		else
		if (procedure.mask.isLipliner())
		{
			effect = mLiplinerEffect;
		}
		else
		if (procedure.mask.isBlush())
		{
			effect = mBlushEffect;
		}
		else
		if (procedure.mask.isEyeshadow())
		{
			effect = mEyeShadowEffect;
		}
		else 
		if (procedure.mask.isFoundation())
		{
			effect = mFoundationEffect;
		}
		else
		if (procedure.mask.isEyeliner())
		{
			effect = mLinerEffect;
		}
		else
		if (procedure.mask.isLashes())
		{
			effect = mMascaraEffect;
		}
		else
		{
			Preconditions.checkArgument(false, "Unsupported enum");
		}
		
		return effect;
    }
}
