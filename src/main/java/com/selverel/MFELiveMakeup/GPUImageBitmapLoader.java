/*
 * Loads asset bitmaps, optionally mirrored horizontally, and memoizes them in one static map
 * shared by all callers. The key is the path plus a "_h"/"_nh" suffix, so mirrored and unmirrored
 * copies are cached separately. The format is not part of the key. For a given path and flip, the
 * first format requested is returned until resetCache replaces the map. The two-argument overload
 * defaults to ALPHA_8.
 */
package com.selverel.MFELiveMakeup;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.selverel.libs.bitmap.BitmapUtils;

import java.util.HashMap;

public class GPUImageBitmapLoader 
{
    public GPUImageBitmapLoader(){}
    private String path = "";
    private Bitmap bmp = null;
    
    private static HashMap<String, Bitmap> cache;
    static {resetCache();}
    
    public static Bitmap getBitmap(String assetPath, boolean flipHorizontal, Bitmap.Config format)
    {
    	String hstr = flipHorizontal ? "_h" : "_nh";
    	String path = assetPath+hstr;
    	
    	Bitmap bmp = cache.get(path);
    	if (bmp==null)
    	{
    		bmp = BitmapUtils.loadBitmap(assetPath, format);
    		if (flipHorizontal)
    		{
    			Matrix matrix = new Matrix();
            	matrix.preScale(-1.0f, 1.0f);
            	bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    		}
    		cache.put(path, bmp);
    	}
    	return bmp;
    }
    
    public static Bitmap getBitmap(String assetPath, boolean flipHorizontal)
    {
    	return getBitmap(assetPath, flipHorizontal, Bitmap.Config.ALPHA_8);
    }
    
    public static void resetCache()
    {
    	cache = new HashMap<String, Bitmap>();
    }
}
