package com.selverel.MFELiveCommon;

import com.selverel.MFELiveMakeup.Models.MFENativeClass;

public class JNIMFESkinColorData extends MFENativeClass 
{
	public JNIMFESkinColorData()
	{
		super();
	}
	
	/**
	 * Calculates lip and skin color values based on the input tracking data.  Overrides any previous values unless reset method is called before.
	 */
	public void analyzeTrackingData(float[] pFacePoints, float[] pDepthEstimations, 
			boolean flipTextureHorizontal, int textureWidth, int textureHeight, byte[] pixels)
	{
		// Native code writes the left eye value, the right eye value and the average skin
		// intensity into this array in that order, so it must hold at least three floats.
		float newSkinData[] = new float[3];
		
		// The four public color arrays are passed as output buffers and filled in place, so
		// callers holding references to them see the new values without reassigning.
		this.jniAnalyzeTrackingData(pFacePoints, pDepthEstimations, flipTextureHorizontal, textureWidth, textureHeight, pixels, this.lipColorRGBV, this.skinColorRGB, this.leftSkinColorRGB, this.rightSkinColorRGB, newSkinData);
		this.leftDarkestEyeV = newSkinData[0];
		this.rightDarkestEyeV = newSkinData[1];
		this.averageSkinIntensity = newSkinData[2];
	}
	
	/**
	 * Resets internal color data.  Call this before starting analysis of a new set of related frames.
	 */
	public void resetSkinColorData()
	{
		this.jniResetSkinColorData();
	}
	
	@Override
	protected native long jniAllocate();
	private native void jniAnalyzeTrackingData(float[] pFacePoints, float[] pDepthEstimations, 
			boolean flipTextureHorizontal, int textureWidth, int textureHeight, byte[] pixels, float[] lipcolorRGBV, 
			float[] skinColorRGB, float[] leftColorRGB, float[] rightColorRGB, float[] newEyeData);
	private native void jniResetSkinColorData();
	public native static void registerNatives();
	
	static {
		// Native methods are bound once when the class loads, before any instance can call them.
		JNIMFESkinColorData.registerNatives();
	}
	
	/**
	 * RGB and value for lips
	 */
	public float[] lipColorRGBV = new float[4];
	
	/**
	 * Four floats are allocated even though the name lists three channels; native code decides
	 * what the fourth holds.
	 */
	public float[] skinColorRGB = new float[4];
	
	public float[] leftSkinColorRGB = new float[4];
	
	public float[] rightSkinColorRGB = new float[4];
	public float leftDarkestEyeV;
	public float rightDarkestEyeV;
	public float averageSkinIntensity;
}
