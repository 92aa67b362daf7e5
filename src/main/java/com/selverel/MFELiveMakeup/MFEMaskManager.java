/*
 * Maps makeup style numbers to bundled asset paths and fixed mascara geometry. Style getters
 * accept only their listed ids and otherwise fail a precondition: eyeshadow takes 1 to 11, blush
 * only 1, mascara paths and contours only style 0. The returned paths depend only on the id.
 * getMascaraMask returns null for every input, and getMascaraMinMaxX returns 4 and 119 for every
 * input.
 */
package com.selverel.MFELiveMakeup;

import android.graphics.Bitmap;
import android.util.Pair;

import com.selverel.MFELiveMakeup.Models.MFEMakeupProduct;
import com.selverel.libs.bitmap.Preconditions;

public class MFEMaskManager 
{
	public MFEMaskManager()
	{
		
	}
	
	public String getEyeShadowMask(int accessoryID, int isLeft)
	{
		// Example: id 3 passes the check and yields the eyeshadow3.png path. Ids 0 and 12 fail.
		Preconditions.checkArgument((1 <= accessoryID && accessoryID <= 11), "Invalid style number");
		return "asset://MFELiveMakeupBundle/Eyeshadow/eyeshadow" + accessoryID + ".png";
	}

	public String getEyeShadowSubtractMask()
	{
		return "asset://MFELiveMakeupBundle/Subtract/eyeshadow_sub_l_android.png";
	}

	public String getBlushMask(int accessoryID)
	{
		Preconditions.checkArgument((1 <= accessoryID && accessoryID <= 1), "Invalid style number");
		return "asset://MFELiveMakeupBundle/Blush/blush" + accessoryID + ".png";
	}

	public String getBlushSubtractMask()
	{
		return "asset://MFELiveMakeupBundle/Subtract/blush_drop_4_sub_left.png";
	}
	
	public String getMascaraMaskPath(int styleId, boolean lip)
	{
		String maskPath;
		switch (styleId)
		{
			case 0: maskPath = "asset://MFELiveMakeupBundle/Mascara/mascara_4_android_3.png";  break;
			// Any style other than 0 fails the precondition.
			default: Preconditions.checkArgument(false, "invalid mascara style"); maskPath = null; 
		}
		
		return maskPath;
	}
	
	public Bitmap getMascaraMask(MFEMakeupProduct product, int styleId, boolean highlightedRegion, boolean lip)
	{
		return null;
	}
	
	public int[] getMascaraContour(int styleId, boolean lip)
	{
		int[] pTopLashLineY;
		switch (styleId)
		{
			// Only style 0 has a contour. A new array is allocated on each call, so callers may
			// modify it.
			case 0: pTopLashLineY = new int[] {55,56,57,58,58,59,59,59,59,58,57,56,56,55,54,53,53,52,51,51,50,49,49,48,47,47,46,46,45,45,45,44,43,43,42,42,42,42,41,41,41,41,40,40,40,40,39,39,39,39,39,39,39,39,39,39,38,38,38,38,38,38,38,38,39,38,38,38,38,39,39,39,39,39,39,39,40,40,40,40,41,41,41,42,42,42,43,43,44,44,45,45,46,46,46,47,47,48,49,49,50,50,51,52,52,53,54,55,55,56,57,58,59,60,61,62,63,64,65,65,65,65,65,65,65,65,65,65,65,65,65,65,64,64,64,63,63,62,62,61,61,60,59,58,57,56,55,54,52,50}; break;
			default: Preconditions.checkArgument(false, "invalid mascara style");	pTopLashLineY = null; 
		}
		
		return pTopLashLineY;
	}

	public Pair<Integer, Integer> getMascaraMinMaxX(int styleId, boolean lip)
	{
		int minX;
		int maxX;
		minX = 4;
		maxX = 119;
		return new Pair<Integer, Integer>(minX, maxX);
	}

	//uses the blush mask of the same number
	public String getConcealerMask(int accessoryID)
	{
		// Unlike getBlushMask, this path is built without a range check on the id.
		return "asset://MFELiveMakeupBundle/Blush/blush" + accessoryID + ".png";
	}
	
}
