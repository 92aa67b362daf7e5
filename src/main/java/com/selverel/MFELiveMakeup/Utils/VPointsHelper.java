/*
 * Slices the flat landmark array into fixed feature ranges (eyes, inner eye corners, brows, outer
 * and inner mouth, nostrils, face contour) and measures distances on those slices or on the full
 * array. convertToFacePoints reduces the eye, brow and mouth groups into a FacePoints object.
 * convertFacePointsToVis writes edited FacePoints back into a copy of the array and rebuilds the
 * outer-mouth points that the reduction dropped. Both conversions depend on the same index layout,
 * so a range changed in a getter must also change where that range is written back. Every method
 * is static and keeps no state.
 */
package com.selverel.MFELiveMakeup.Utils;

import com.selverel.geometry.Vector2D;
import com.selverel.libs.bitmap.Preconditions;

import java.util.Arrays;

// Helpers for reading parts of the 65-point landmark array (130 floats)
// and for converting it to and from FacePoints.
public class VPointsHelper {
    public static final String TAG = VPointsHelper.class.getSimpleName();

	/**
	 * Returns two points (4 floats): the left side from floats 116..119 and the right from
	 * 120..123, the same slots convertFacePointsToVis fills from the eye points.
	 */
	public static float[] getInnerEyePoints(float[] ptsIn, boolean isLeft) {
        Preconditions.checkArgument(ptsIn.length == 130, TAG);
        float[] pts = new float[4];
		if(isLeft)
			System.arraycopy(ptsIn, 116, pts, 0, pts.length);
		else
			System.arraycopy(ptsIn, 120, pts, 0, pts.length);
		return pts;
	}

	public static float[] getEyePoints(float[] ptsIn, boolean isLeft) {
		Preconditions.checkArgument(ptsIn.length == 130, TAG);
		float[] pts = new float[8];
		if(isLeft)
			System.arraycopy(ptsIn, 4, pts, 0, pts.length); //left eye is 4..11
		else
			System.arraycopy(ptsIn, 12, pts, 0, pts.length); //right eye is 12..19
		return pts;
	}
	
	/**
	 * Eight points from floats 40..55; isMouthOpen uses points 2 and 6 of this slice, and
	 * convertToFacePoints keeps only the even-indexed ones.
	 */
	public static float[] getInnerMouthPoints(float[] ptsIn) {
		Preconditions.checkArgument(ptsIn.length == 130, TAG);
		float[] pts = new float[16];
		System.arraycopy(ptsIn, 40, pts, 0, 16);
		return pts;
	}
	
	/**
	 * Ten points from floats 20..39, the range convertFacePointsToVis rewrites.
	 */
	public static float[] getOuterMouthPoints(float[] ptsIn) {
		Preconditions.checkArgument(ptsIn.length == 130, TAG);
		float[] pts = new float[20];
		System.arraycopy(ptsIn, 20, pts, 0, pts.length);
		return pts;
	}
	
	public static float[] getBrowPoints(float[] ptsIn, boolean isLeft) {
		Preconditions.checkArgument(ptsIn.length == 130, TAG);
        float[] pts = new float[6];
		if(isLeft)
			System.arraycopy(ptsIn, 104, pts, 0, pts.length); //left brow is 104..105, 106..107, 108..109
		else
			System.arraycopy(ptsIn, 110, pts, 0, pts.length); //right brow is 110..111, 112..113, 114..115
		return pts;
	}
	
	/**
	 * Eleven points from floats 56..77; getFaceHeight uses point 4 (floats 64 and 65).
	 */
	public static float[] getNostrilPoints(float[] ptsIn) {
		Preconditions.checkArgument(ptsIn.length == 130, TAG);
		float[] pts = new float[22];
		System.arraycopy(ptsIn, 56, pts, 0, pts.length);
		return pts;
	}
	
	/**
	 * Nine contour points from floats 86..103, the 18-float layout getCheekSize expects.
	 */
	public static float[] getFacePoints(float[] ptsIn) {
		Preconditions.checkArgument(ptsIn.length == 130, TAG);
        float[] facePtsOut = new float[18];
		System.arraycopy(ptsIn, 86, facePtsOut, 0, facePtsOut.length);
		return facePtsOut;
	}
	
	
	/**
	 * Both Filtered variants only delegate and add no filtering to the raw measurement.
	 */
	public static int getTrueEyeWidthFiltered(float[] ptsIn) {
		return getTrueEyeWidth(ptsIn);
	}
	
	public static int getTrueEyeHeightFiltered(float[] ptsIn) {
		return getTrueEyeHeight(ptsIn);
	}

	
	/**
	 * Takes an 8-float slice from getEyePoints, not the full array, and measures point 0 to point
	 * 2 truncated toward zero, so (0,0) to (3,4) gives 5 and a span of 5.9 also gives 5.
	 */
	public static int getTrueEyeWidth(float[] ptsIn) {
		Preconditions.checkArgument(ptsIn.length == 8, TAG);
        //TODO: do affine
    	double a = Math.pow(ptsIn[4] - ptsIn[0], 2);
    	double b = Math.pow(ptsIn[5] - ptsIn[1], 2);
    	return (int)Math.sqrt(a + b);
    }
	
    /**
     * Same measurement as the width, but between points 1 and 3 (floats 2,3 and 6,7).
     */
    public static int getTrueEyeHeight(float[] ptsIn) {
    	Preconditions.checkArgument(ptsIn.length == 8, TAG);
        //TODO: do affine
    	double a = Math.pow(ptsIn[6] - ptsIn[2], 2);
    	double b = Math.pow(ptsIn[7] - ptsIn[3], 2);
    	return (int)Math.sqrt(a + b);
    }
    
    /**
     * Returns point 1 of an eye slice; unlike the methods around it, it checks no length, so an
     * array shorter than 4 floats fails on indexing.
     */
    public static Vector2DC getTopEyePoint(float[] ptsIn) {
    	return new Vector2DC(ptsIn[2], ptsIn[3]);
    }
    
    public static int getFaceHeight(float[] ptsIn) {
    	int faceHeight = 0;
    	float[] browPts = getBrowPoints(ptsIn, true);
    	float[] browPts2 = getBrowPoints(ptsIn, false);
    	float[] nostrilPts = getNostrilPoints(ptsIn);
    	getFacePoints(ptsIn);
    	// The upper point is the midpoint of the left brow's last point and the right brow's first
    	// point, and the lower point is nostril point 4; e.g. upper (100,50) and lower (100,130)
    	// give 80 * 1.5 = 120.
    	Vector2DC upperPt = new Vector2DC((browPts[4] + browPts2[0])/2, (browPts[5] + browPts2[1])/2);
    	Vector2DC lowerPt = new Vector2DC(nostrilPts[8], nostrilPts[9]);
    	faceHeight = (int)(upperPt.dis(lowerPt)*1.5f);
    	return faceHeight;
    }
    
    /**
     * Expects the 18-float slice from getFacePoints; isLeft picks the first contour point,
     * otherwise the ninth (floats 16,17), and the result is that point's distance from center.
     */
    public static float getCheekSize(float[] ptsIn, Vector2DC center, boolean isLeft) {
    	Preconditions.checkArgument(ptsIn.length == 18, TAG);
    	Vector2DC leftPt = isLeft ? new Vector2DC(ptsIn[0], ptsIn[1]) : new Vector2DC(ptsIn[16], ptsIn[17]);
    	return center.dis(leftPt);
    }
    
    //returns the average of the four eye points
	public static Vector2DC getEyeCenter(float[] ptsIn) {
    	Preconditions.checkArgument(ptsIn.length == 8, "Check length of array");
		float centerX = (ptsIn[4] + ptsIn[0] + ptsIn[2] + ptsIn[6])/4;
		float centerY = (ptsIn[1] + ptsIn[3] + ptsIn[5] + ptsIn[7])/4;
		return new Vector2DC(centerX, centerY);
	}
    
	//returns the top point (and approximate center point of the brow)
	public static Vector2DC getBrowCenter(float[] ptsIn) {
    	Preconditions.checkArgument(ptsIn.length == 6, "Check length of array");
		return new Vector2DC(ptsIn[2], ptsIn[3]);
	}
	
	/**
	 * No length checks, so each array needs at least 8 floats; the eye midpoint joins the left
	 * eye's point 3 with the right eye's point 0, and the result is its distance to mouth point 3.
	 */
	public static float getMouthToEyeDistance(float[] mouthPts, float[] leftEyePts, float[] rightEyePts) {
		float eyeMidX = (leftEyePts[6] + rightEyePts[0])/2;
		float eyeMidY = (leftEyePts[7] + rightEyePts[1])/2;
		Vector2DC eyeMidPt = new Vector2DC(eyeMidX, eyeMidY);
		Vector2DC lowerLip = new Vector2DC(mouthPts[6], mouthPts[7]);
		return eyeMidPt.dis(lowerLip);
	}
	
	
	//writes the landmark inputs into the drawing points
	// TODO: vertical eye diameter check
	public static void convertToFacePoints(float[] ptsInOrigOrientation, FacePoints facePoints) {
		//Left Eye
		Preconditions.checkArgument(ptsInOrigOrientation.length == 130, TAG);
		// The offset/count pairs (0,4), (4,4), (8,3), (11,3), (14,7) and (21,4) run end to end,
		// each offset being the previous offset plus its count, so resizing one group shifts every
		// later offset.
		Vector2D[] leftEyePts = Vector2D.fromFloatArray(getEyePoints(ptsInOrigOrientation, true));
		Vector2D[] rightEyePts = Vector2D.fromFloatArray(getEyePoints(ptsInOrigOrientation, false));
		facePoints.setFacePoints(leftEyePts, 0, 4);
		facePoints.setFacePoints(rightEyePts, 4, 4);
		//Brow
		Vector2D[] leftBrowPts = Vector2D.fromFloatArray(getBrowPoints(ptsInOrigOrientation, true));
		Vector2D[] rightBrowPts = Vector2D.fromFloatArray(getBrowPoints(ptsInOrigOrientation, false));
		facePoints.setFacePoints(leftBrowPts, 8, 3);
		facePoints.setFacePoints(rightBrowPts, 11, 3);
		//Lip bound
		Vector2D[] outerLips = Vector2D.fromFloatArray(getOuterMouthPoints(ptsInOrigOrientation));
		// The ten outer-mouth points shrink to seven: points 0, 2, 3, 4 and 6 are kept, 1 and 5
		// are dropped (convertFacePointsToVis rebuilds them as midpoints), and points 7..9 fold
		// into two points.
		Vector2D[] outerLipPts = new Vector2D[7]; 
		outerLipPts[0] = outerLips[0].copy();
		outerLipPts[1] = outerLips[2].copy();
		outerLipPts[2] = outerLips[3].copy();
		outerLipPts[3] = outerLips[4].copy();
		outerLipPts[4] = outerLips[6].copy();
		float midX = (outerLips[7].x + outerLips[8].x)/2;
		// x lies halfway between points 7 and 8 and y is weighted two-to-one toward point 8; e.g.
		// p7 (10,30) and p8 (20,36) give (15, 34).
		float midY = (outerLips[7].y + 2*outerLips[8].y)/3;
		outerLipPts[5] = new Vector2D(midX, midY);
		midX = (outerLips[9].x + outerLips[8].x)/2;
		midY = (outerLips[9].y + 2*outerLips[8].y)/3;
		outerLipPts[6] = new Vector2D(midX, midY);
		facePoints.setFacePoints(outerLipPts, 14, 7);
		//Inner Lip Bound
		Vector2D[] innerLips = Vector2D.fromFloatArray(getInnerMouthPoints(ptsInOrigOrientation));
		// Only inner-lip points 0, 2, 4 and 6 are kept, four of the eight.
		facePoints.setFacePoints(new Vector2D[]{
			innerLips[0].copy(), 
			innerLips[2].copy(), 
			innerLips[4].copy(),
			innerLips[6].copy() 
		}, 21, 4);
	}
	
	/**
	 * Fallback path: copies input slots 5 and 6 into output slots 7 and 9 and puts their straight
	 * midpoint in slot 8.
	 */
	private static void defaultInterpolateBottomMouthPoints(Vector2D[] ptsIn, Vector2D[] facePoints) {
		facePoints[7] = ptsIn[5].copy();
		facePoints[9] = ptsIn[6].copy();
		facePoints[8] = new Vector2D((facePoints[7].x + facePoints[9].x)/2, (facePoints[7].y + facePoints[9].y)/2); 
	}
	
	// falls back to straight interpolation when the mouth corners collapse
	// or the projections leave the open range (0, 1)
	private static void interpolateBottomMouthPoints(Vector2D[] ptsIn, Vector2D[] facePoints) {
		Vector2D rightPt = ptsIn[6].copy();
		Vector2D leftPt = ptsIn[5].copy();
		//mouth corners and their midpoint
		Vector2D leftCorner = ptsIn[0].copy();
		Vector2D rightCorner = ptsIn[4].copy();
		// Input slots 0 and 4 are the mouth corners and slots 5 and 6 the two lower-lip points, in
		// the seven-point layout convertToFacePoints builds.
		Vector2D originPt = new Vector2D((leftCorner.x+rightCorner.x)/2, (leftCorner.y+rightCorner.y)/2);
		Vector2D pRightMidDiff = new Vector2D(rightPt.x - leftCorner.x, rightPt.y - leftCorner.y);
		Vector2D pLeftMidDiff = new Vector2D(leftPt.x - rightCorner.x, leftPt.y - rightCorner.y);
		// Each vector runs from one corner to the midpoint, so both have length half the corner
		// distance.
		Vector2D pNewMidDiff = new Vector2D(originPt.x - leftCorner.x, originPt.y - leftCorner.y);
		Vector2D pNewMidDiff2 = new Vector2D(originPt.x - rightCorner.x, originPt.y - rightCorner.y);
		float proj1 = 0.0f;
		float proj2 = 0.0f;
		Vector2D unitLeft, unitRight;
		// Corners less than about 0.002 apart leave no direction to project onto, so the straight
		// fallback is used.
		if(pNewMidDiff.length() < 0.001f) {
			defaultInterpolateBottomMouthPoints(ptsIn, facePoints);
			return;
		}
		else {
			unitRight = pNewMidDiff.copy();
			unitRight.normalize();
			// proj1 is how far ptsIn[6] lies along the line from the left corner to the midpoint,
			// as a fraction of the half width; e.g. corners (0,0),(100,0) and ptsIn[6] (30,20)
			// give 30/50 = 0.6.
			proj1 = pRightMidDiff.dot(unitRight)/pNewMidDiff.length();
		}
		if(pNewMidDiff2.length() < 0.001f) {
			defaultInterpolateBottomMouthPoints(ptsIn, facePoints);
			return;
		}
		else {
			unitLeft = pNewMidDiff2.copy();
			unitLeft.normalize();
			// proj2 measures ptsIn[5] the same way from the right corner; in the example ptsIn[5]
			// (70,20) gives (-30,20)·(-1,0)/50 = 0.6.
			proj2 = pLeftMidDiff.dot(unitLeft)/pNewMidDiff2.length();
		}
		Vector2D newPt4, newPt6;
		// These bounds keep the divisor 2(1-s)s used below away from zero.
		if(proj1 < 0.001f || proj1 > 0.999f || proj2 < 0.001f || proj2 > 0.999f) {
			defaultInterpolateBottomMouthPoints(ptsIn, facePoints);
			return;
		}
		else {
			float t = Math.max(-1.0f, Math.min(1.0f, proj1-proj2));
			//first we get the virtual midpoint
			float newT = (t+1.0f)/2.0f;
			float midXNew = newT * rightPt.x + (1-newT) * leftPt.x;
			float midYNew = (1-newT) * leftPt.y + newT * rightPt.y;
			Vector2D virtualMidPt = new Vector2D(midXNew, midYNew);
			//now we transform the rightPt and leftPt accordingly
			float pRightX = (rightPt.x-(1-proj1)*(1-proj1)*leftCorner.x-proj1*proj1*virtualMidPt.x)/(2*(1-proj1)*proj1);
			float pRightY = (rightPt.y-(1-proj1)*(1-proj1)*leftCorner.y-proj1*proj1*virtualMidPt.y)/(2*(1-proj1)*proj1);
			Vector2D pRightPt = new Vector2D(pRightX, pRightY);
			// Same solve from the right corner at proj2, passing through leftPt.
			float pLeftX = (leftPt.x-(1-proj2)*(1-proj2)*rightCorner.x-proj2*proj2*virtualMidPt.x)/(2*(1-proj2)*proj2);
			float pLeftY = (leftPt.y-(1-proj2)*(1-proj2)*rightCorner.y-proj2*proj2*virtualMidPt.y)/(2*(1-proj2)*proj2);
			Vector2D pLeftPt = new Vector2D(pLeftX, pLeftY);
			//FACE PTS
			newPt4 = new Vector2D(leftCorner.x*0.25f + pRightPt.x*0.5f + virtualMidPt.x*0.25f, leftCorner.y*0.25f + pRightPt.y*0.5f + virtualMidPt.y*0.25f);
			newPt6 = new Vector2D(rightCorner.x*0.25f + pLeftPt.x*0.5f + virtualMidPt.x*0.25f, rightCorner.y*0.25f + pLeftPt.y*0.5f + virtualMidPt.y*0.25f);
			
			// The curve through leftPt fills slot 7 and the one through rightPt fills slot 9,
			// matching the slots defaultInterpolateBottomMouthPoints gives those points.
			facePoints[7] = newPt6.copy();
			facePoints[9] = newPt4.copy();
			facePoints[8] = virtualMidPt.copy();
		}
		
	}
	
	//writes the face points back into a copy of the landmark array
	public static float[] convertFacePointsToVis(float[] ptsInOrigOrientation, FacePoints facePoints) {
		// Starts from a copy so the ranges not rewritten below (0..3, 40..103 and 124..129) keep
		// their input values; the 130-float length is checked by getOuterMouthPoints.
		float[] ptsOut = Arrays.copyOf(ptsInOrigOrientation, ptsInOrigOrientation.length);
		Vector2D[] leftEyePts = facePoints.getLeftEye();
		Vector2D[] rightEyePts = facePoints.getRightEye();
		Vector2D[] leftBrowPts = facePoints.getLeftBrow(); 
		Vector2D[] rightBrowPts = facePoints.getRightBrow();
		Vector2D[] innerLips = facePoints.getInnerLip();
		float[] leftEye = Vector2D.flatten(leftEyePts);
		float[] rightEye = Vector2D.flatten(rightEyePts);
		float[] leftBrow = Vector2D.flatten(leftBrowPts);
		float[] rightBrow = Vector2D.flatten(rightBrowPts);
		Vector2D.flatten(innerLips);
		//inner eye corners are taken from the second and fourth eye points
		ptsOut[116] = leftEye[2]; ptsOut[117] = leftEye[3];
		ptsOut[118] = leftEye[6]; ptsOut[119] = leftEye[7];
		ptsOut[120] = rightEye[2]; ptsOut[121] = rightEye[3];
		ptsOut[122] = rightEye[6]; ptsOut[123] = rightEye[7];
		//Start with the eyes
		System.arraycopy(leftEye, 0, ptsOut, 4, 8);
		System.arraycopy(rightEye, 0, ptsOut, 12, 8);
		//Brow
		System.arraycopy(leftBrow, 0, ptsOut, 104, 6);
		System.arraycopy(rightBrow, 0, ptsOut, 110, 6);
		//Outer mouth points
		Vector2D[] outerLips = facePoints.getOuterLip();
		Vector2D[] proBoundPts = Vector2D.fromFloatArray(getOuterMouthPoints(ptsInOrigOrientation));
		
		// Inverts the reduction in convertToFacePoints: seven-point slots 0..4 go back to outer
		// points 0, 2, 3, 4 and 6, points 1 and 5 become neighbour midpoints, and points 7..9 are
		// rebuilt from slots 5 and 6.
		proBoundPts[0] = outerLips[0].copy();
		proBoundPts[2] = outerLips[1].copy();
		proBoundPts[3] = outerLips[2].copy();
		proBoundPts[4] = outerLips[3].copy();
		proBoundPts[6] = outerLips[4].copy();
		
		proBoundPts[1] = new Vector2D((proBoundPts[0].x + proBoundPts[2].x)/2, (proBoundPts[0].y + proBoundPts[2].y)/2);
		proBoundPts[5] = new Vector2D((proBoundPts[4].x + proBoundPts[6].x)/2, (proBoundPts[4].y + proBoundPts[6].y)/2);
		//bottom mouth points have to be adjusted with continuous mouth open
		interpolateBottomMouthPoints(outerLips, proBoundPts);
		float[] proTmp = Vector2D.flatten(proBoundPts);
		// The ten rebuilt points, 20 floats, return to floats 20..39.
		System.arraycopy(proTmp, 0, ptsOut, 20, 20);

		if (facePoints.getIsMouthOpen()) {
			
		}
		return ptsOut;
	}
	
	/**
	 * @param ptsIn Input array containing 65 2d landmark points (length 130)
	 * @param isLeft whether to measure the left eye
	 * @return distance between the first and third eye points
	 */
	public static int getTrueEyeWidth(float[] ptsIn, boolean isLeft) {
		// Needs the full 130-float array, checked by getEyePoints, and truncates the same way as
		// the 8-float overload.
		float[] eyePoints = getEyePoints(ptsIn, isLeft);
    	double a = Math.pow(eyePoints[4] - eyePoints[0], 2);
    	double b = Math.pow(eyePoints[5] - eyePoints[1], 2);
    	return (int)Math.sqrt(a + b);
	}
	
	
	
	
	public static boolean isMouthOpen(float[] ptsIn) {
		// A null array counts as closed; getInnerMouthPoints checks the length of any other array.
		if (ptsIn == null) {
			return false;
		} else {
            float[] mouthPts = getInnerMouthPoints(ptsIn);
            if (mouthPts == null || mouthPts.length<=13) {
            	return false;
            } else {
            	//mouth height is measured relative to the average eye width
				// TODO this does not take into account rotation
				float eyeWidth = (getTrueEyeWidth(ptsIn, true) + getTrueEyeWidth(ptsIn, false))/2;
                // Mouth height is the gap between inner-mouth points 2 and 6; the two eye widths
                // are ints, so their sum is integer-divided before the float conversion (41 and 40
                // give 40).
                float mouthHeight = new Vector2DC(mouthPts[4], mouthPts[5]).dis(new Vector2DC(mouthPts[12],mouthPts[13]));
				float mouthRatio= mouthHeight/eyeWidth;
                // Only ratios above 0.2 return true, and the 0.1..0.2 band also ends as false;
                // e.g. with eye width 40, height 10 gives 0.25 (open) and height 3 gives 0.075
                // (closed), while a zero eye width gives Infinity (open) for a nonzero height and
                // NaN (closed) for zero.
                if (mouthRatio > 0.2f) {
                	return true;
                } else if (mouthRatio < 0.1f) {
                	return false;
                }
            }
		}
		return false;
	}
}
