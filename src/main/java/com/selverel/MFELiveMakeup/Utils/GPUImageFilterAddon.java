/*
 * Checks whether every x,y pair in a texture-coordinate array equals the first pair; a null array
 * gives false.
 */
package com.selverel.MFELiveMakeup.Utils;

public class GPUImageFilterAddon {
	
	public static boolean drawNothing(float[] textureCoor){
    	boolean isNothing = false;
    	if(textureCoor != null){
    		isNothing = true;
    		float a = textureCoor[0];
    		float b = textureCoor[1];
    		// Steps one x,y pair at a time and expects a non-empty, even-length array; for
    		// example, {1,2,1,2} gives true and {1,2,3,2} gives false.
    		for(int i = 0; i < textureCoor.length; i += 2){
    			if(textureCoor[i] != a || textureCoor[i+1] != b){
    				isNothing = false;
    			}
    		}
    	}    	
    	return isNothing;
    }
}
