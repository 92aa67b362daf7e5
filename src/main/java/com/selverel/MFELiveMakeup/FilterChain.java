/*
 * Builds one GPUImage filter group that runs the makeup effects' filters in list order. The image
 * rendered so far is carried from one effect to the next by a pair of pass-through filters ("back"
 * and "front"). The constructor does all the wiring and chooses which filters join the group. The
 * dilate and blur filters also join the group, and the blur feeds lipstick and foundation filters
 * on input 2. After that, setupBlurTexture and setIntermediateFBOSize are called each frame with
 * the current display dimensions. close only drops references.
 */
package com.selverel.MFELiveMakeup;

import com.selverel.MFELiveMakeup.Effects.BaseMakeupEffect;
import com.selverel.MFELiveMakeup.Effects.EffectUtils;
import com.selverel.MFELiveMakeup.Effects.MultipleFiltersSymmetricalEffect;
import com.selverel.MFELiveMakeup.Filters.GPUImageBmpPassFilter;
import com.selverel.MFELiveMakeup.Filters.GPUImageDrawMakeup;
import com.selverel.MFELiveMakeup.Filters.GPUImageFoundation;
import com.selverel.MFELiveMakeup.Filters.GPUImageLashes;
import com.selverel.MFELiveMakeup.Filters.GPUImageLipstick;
import com.selverel.MFELiveMakeup.Filters.GPUImagePowder;
import com.selverel.MFELiveMakeup.Filters.VideoCaptureGPUImageFilter;
import com.selverel.MFELiveMakeup.Utils.DisplayDimensionsParams;
import com.selverel.MFELiveMakeup.Utils.TextureRotationUtilAddon;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageDilationFilter;
import jp.co.cyberagent.android.gpuimage.util.Rotation;
import jp.co.cyberagent.android.gpuimage.GPUImageGaussianBlurFilter;

public class FilterChain 
{	
	/**
	 * mStart and mStart2 are the first back/front pair. Back feeds front, and the first effect's
	 * entry filters read from both of them.
	 */
	private GPUImageFilter mStart = new GPUImageFilter();//for pinging
	private GPUImageFilter mStart2 = new GPUImageFilter();//for ponging
	/**
	 * Holds every filter of every effect in order. Nulls are included, because the add happens
	 * before the null check.
	 */
	private List<GPUImageFilter> mFilters;
	/**
	 * The group that getFilterGroup hands to the GPU surface. Only filters added here are
	 * rendered.
	 */
	private GPUImageFilterGroup mFilterGroup;
	private GPUImageDilationFilter 				mDilateFilter;
	private GPUImageGaussianBlurFilter 				mBlurFilter;
	
	public FilterChain(List<BaseMakeupEffect> effectList, GPUImageFilter initialFilter)
	{
		this.mFilters = new ArrayList<GPUImageFilter>();
		this.mFilterGroup=new GPUImageFilterGroup();
		
		// Dilation radius 4 and blur size 4.0. Later code addresses sub-filters 0 and 1 of each of
		// these groups by index, as the ping and pong passes.
		this.mDilateFilter= new GPUImageDilationFilter(4);
		this.mBlurFilter = new GPUImageGaussianBlurFilter(4.0f);
		//connecting the pipeline
		GPUImageFilter back=mStart;
		GPUImageFilter front=mStart2;
		
		// An initial filter feeds back, so it runs before any effect and also belongs to the
		// group.
		if (initialFilter != null)
		{
			initialFilter.addTarget(back,0);
			mFilterGroup.addFilter(initialFilter);
		}
		
		back.addTarget(front,0);
		
		mFilterGroup.addFilter(back);
		mFilterGroup.addFilter(front);		
		mFilterGroup.addFilter(mDilateFilter);
		mFilterGroup.addFilter(mBlurFilter);		
		
		//front buffer of the previous effect
		GPUImageFilter previousFront = front;
		
		for(BaseMakeupEffect effect : effectList)
		{
			for (int i=0; i<effect.getNumEffects(); i++)
			{
				// For a non-chained effect, every filter is both an entry and an exit of the
				// pipeline. For a chained effect, only j == 0 enters and only the last j exits.
				int numFiltersPerEffect = effect.getFilters(i).size();
				boolean chainedEffect = effect.isChainedEffect();
				
				for (int j=0; j<numFiltersPerEffect; j++)
				{	
					GPUImageFilter f= effect.getFilters(i).get(j);
					mFilters.add(f);
					if(f!=null)
					{
						// Video capture filters only join the group. They get no targets and no
						// blur input.
						if(f instanceof VideoCaptureGPUImageFilter)
						{
							mFilterGroup.addFilter(f);
							continue;
						}
						
						boolean isDisplayFilter = false;
						
						if (j == 0 || !chainedEffect)
						{
							// && binds tighter than ||. Chained entry filters are always added
							// here. Non-chained filters are added here only when they are not the
							// last one and the effect is not a MultipleFiltersSymmetricalEffect.
							// Any other exit filter is added at the isDisplayFilter check below,
							// which prevents a double add. Example: a plain non-chained effect
							// with 2 filters adds j=0 here and j=1 at exit.
							if (!chainedEffect && j != numFiltersPerEffect-1 && !(effect instanceof MultipleFiltersSymmetricalEffect) || chainedEffect)
							{
								mFilterGroup.addFilter(f);
								isDisplayFilter = true;
							}
							
							back.addTarget(f,-1);
							front.addTarget(f,0);
						}
						if (f instanceof GPUImagePowder)
						{
							//powder filters do not take the blurred image
						}
						else
						{
							// Powder filters are excluded from the blur input even if they also
							// match the lipstick or foundation type.
							if (f instanceof GPUImageLipstick || f instanceof GPUImageFoundation)
							{
								//this is the place where we add all filters that require a blurred image in the chain
								mBlurFilter.addTarget(f,2);
							}
						}
						// At an exit, a fresh front is created and fed by f. previousFront also
						// feeds it. Then f becomes the new back, so the next effect reads f's
						// output together with the new front.
						if (j == numFiltersPerEffect-1 || !chainedEffect) 
						{ 
							back.addTarget(f,-1); //for ping:last filter goes to the next effect
							front=new GPUImageFilter();
							f.addTarget(front,0);
							
							if (!isDisplayFilter)
							{
								mFilterGroup.addFilter(f); //for the display only last filter
							}
							mFilterGroup.addFilter(front);
							previousFront.addTarget(front, -1);
							
							// Draw-makeup and lashes filters are told which front pass-through
							// follows them.
							if (f instanceof GPUImageDrawMakeup)
							{
								GPUImageDrawMakeup drawFilter = (GPUImageDrawMakeup) f;
								drawFilter.setNextFilter(front);
							}
							else
							if (f instanceof GPUImageLashes)
							{
								GPUImageLashes lashesFilter = (GPUImageLashes) f;
								lashesFilter.setNextFilter(front);					
							}
							previousFront = front;
							back = f;
						}
						// Middle filters of a chained effect alternate their source. Even j reads
						// from the effect's entry back, and odd j reads from front and is
						// flip-corrected. Example with 4 filters: j=0 enters, j=1 reads front, j=2
						// reads back, j=3 exits.
						if (j > 0 && j < numFiltersPerEffect-1)
						{
							if(chainedEffect)
							{
								mFilterGroup.addFilter(f);
								
								if (j % 2 == 0)
								{
									back.addTarget(f,-1);
								}
								else
								{
									front.addTarget(f,-1);
									((GPUImageDrawMakeup)f).correctForTextureFlipVertical();
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * This method does not support initial filter
	 */
    public FilterChain(List<BaseMakeupEffect> makeupEffects)
    {
    	this(makeupEffects, null);
    }
    
    /**
     * Restricts the blur and dilate filters to the region covered by the foundation or lipstick masks.
     */
    public void setupBlurTexture(DisplayDimensionsParams displayParams, boolean updateIfPreviouslyValid)
    {
		//only the mask region of the blurred and dilated images is redrawn
		float[] vertices = null;

		// The inverse of the flag. When the flag is true, the foundation mask sets the blur and
		// dilate redraw region; when it is false, the lipstick mask does.
		boolean updateGLSLVertexArray = !updateIfPreviouslyValid;
		
		for (GPUImageFilter filterNC : this.mFilters)
		{
			// Only non-powder foundation and lipstick filters have a mask to restrict the blur to.
			if (!(filterNC instanceof GPUImageFoundation || filterNC instanceof GPUImageLipstick) || filterNC instanceof GPUImagePowder)
			{
				continue;
			}

			GPUImageDrawMakeup filter = (GPUImageDrawMakeup)filterNC;
			int gridDims[] = filter.getMaskGridDimensions(0);
			float coords[] = filter.getMaskCoordinates(0, gridDims[0], gridDims[1]);
			
			// If several filters match, the last one processed sets the redraw region. Every
			// matching filter still gets its texture-2 vertices below.
			if ((filter instanceof GPUImageFoundation) && updateIfPreviouslyValid || (filter instanceof GPUImageLipstick) && updateGLSLVertexArray)
			{
				// Eight floats hold the x,y pairs of the four mask quad corners.
				vertices = new float[8];			
				EffectUtils.transformDisplayCoordsToGPUVertices(coords, vertices, displayParams);
				
				float flipVertices[] = TextureRotationUtilAddon.rotate(Rotation.ROTATION_90,vertices);
				float notFlipVertices[] = TextureRotationUtilAddon.rotate(Rotation.ROTATION_90,vertices);
				
				// Negating the odd indices, the y components, gives the vertically flipped quad
				// used by the second pass.
				flipVertices[1] = -flipVertices[1];
				flipVertices[3] = -flipVertices[3];
				flipVertices[5] = -flipVertices[5];
				flipVertices[7] = -flipVertices[7];
				
				this.mBlurFilter.getFilters().get(0).setGPUImageFilterRedrawRegion(notFlipVertices);//ping is not flipped
				this.mBlurFilter.getFilters().get(1).setGPUImageFilterRedrawRegion(flipVertices);//pong is flipped
				
				this.mDilateFilter.getFilters().get(0).setGPUImageFilterRedrawRegion(notFlipVertices);
				this.mDilateFilter.getFilters().get(1).setGPUImageFilterRedrawRegion(flipVertices);
			}
			// Each mask filter gets its texture-2 coordinates mapped with the center-crop
			// transform, whether or not it set the region.
			filter.setTexture2VerticesProvidedVertexArray(EffectUtils.transformDisplayCoordsToTextureCenterCrop(coords, displayParams));
		}
   }
    
    public GPUImageFilterGroup getFilterGroup()
    {
    	return this.mFilterGroup;
    }
    
    public List<GPUImageFilter> getMakeupFilters()
    {
    	return this.mFilters;
    }
    
    /**
     * Only clears references. getFilterGroup and getMakeupFilters return null afterwards, so the
     * per-frame setup methods must not be called after this.
     */
    public void close()
    {
    	if (this.mFilters!=null)
    	{
    		this.mFilters=null;
    	}
    	
    	if(this.mFilterGroup!=null)
    	{
    		this.mFilterGroup=null;
    	}    	
		
    	this.mStart=null;
    	this.mStart2=null;
	}
    
    /**
     * Sets the intermediate FBO size to the display size divided by an integer scale factor.
     */
    public void setIntermediateFBOSize(int displayWidth, int displayHeight, int frameWidth, int frameHeight)
    {
    	// Worked example: display 1080x1920 and frame 480x640 give factors 2.25 and 3.0. The
    	// minimum, 2.25, is floored to 2, so the output is 540x960. A display smaller than the
    	// frame gives a factor below 1, which is raised to 1, so the output equals the display
    	// size.
    	float horizontalScaleFactor = (float)displayWidth/frameWidth;
    	float verticalScaleFactor = (float)displayHeight/frameHeight;

		float scaleFactor = Math.min(horizontalScaleFactor, verticalScaleFactor);

		//the scale factor is rounded down to an integer, and is at least 1
		scaleFactor = (float) Math.max(1.0, Math.floor(scaleFactor));
		
		int outputWidth = (int) ((float)displayWidth/scaleFactor);
		int outputHeight = (int) ((float)displayHeight/scaleFactor);
    	this.mStart.setOutputFramebufferSize(outputWidth, outputHeight);
    	this.mStart2.setOutputFramebufferSize(outputWidth, outputHeight);
    	
    	this.mBlurFilter.getFilters().get(0).setOutputFramebufferSize(outputWidth, outputHeight);
    	this.mBlurFilter.getFilters().get(1).setOutputFramebufferSize(outputWidth, outputHeight);
    	
    	this.mDilateFilter.getFilters().get(0).setOutputFramebufferSize(outputWidth, outputHeight);
    	this.mDilateFilter.getFilters().get(1).setOutputFramebufferSize(outputWidth, outputHeight);
    	
    	// Bmp pass filters are tested first, so they keep their own size even if they also match a
    	// later type. Filters of any other type are left unchanged.
    	for (GPUImageFilter filter : this.getMakeupFilters())
    	{
    		if (filter instanceof GPUImageBmpPassFilter)
			{
				
			}
			else
			if (filter instanceof GPUImageDrawMakeup)
			{
				((GPUImageDrawMakeup)filter).setOutputFramebufferSize(outputWidth, outputHeight);
			}
			else
			if (filter instanceof GPUImageLashes)
			{
				((GPUImageLashes)filter).setOutputFramebufferSize(outputWidth, outputHeight);
			}
    	}
    }
}
