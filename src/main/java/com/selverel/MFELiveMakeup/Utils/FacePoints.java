package com.selverel.MFELiveMakeup.Utils;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.selverel.geometry.FloatRect;
import com.selverel.geometry.PointArrays;
import com.selverel.geometry.Vector2D;
import com.selverel.libs.data.PlistParser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * FacePoints class contains coordinates of the facial features.
 * This class also contains methods to convert or set these coordinates.
 *
 * Coordinates are stored as Vector2D elements in array mAllFacePoints.
 * Index/Position of each coordinate is defined using static constants
 * such as LE_INDEX, LB_INDEX, etc.
 */
public class FacePoints implements Serializable {

	/**
	 * Serialized form covers the point array, the irises, the detected face box and the mouth
	 * flag; the tag string is an instance field, so it is serialized too.
	 */
	private static final long serialVersionUID = 1L;

	final String TAG = FacePoints.class.getSimpleName();
	
	private boolean mIsMouthOpen = false;
	
	public static final int NUM_EYES = 2;
	/**
	 * Index layout of mAllFacePoints: eyes 0-3 and 4-7, brows 8-10 and 11-13, outer lip 14-20,
	 * inner lip 21-24, for 25 points in all.
	 */
	public static final int LE_INDEX = 0;
	public static final int RE_INDEX = 4;
	public static final int LB_INDEX = 8;
	public static final int RB_INDEX = 11;
	public static final int OL_INDEX = 14;
	public static final int IL_INDEX = 21;
	
	// Eye-related length.
	public static final int EYE_LENGTH = 4;
	
	// Brow-related length.
	public static final int BROW_LENGTH = 3;
	
	// Lip-related lengths.
	public static final int OUTLIP_LENGTH = 7;
	public static final int INLIP_LENGTH = 4;
	
	// Total number of facial points.
	private int mTotalNumFacePoints = 25;
	// Coordinates of the face points.
	private Vector2D[] mAllFacePoints = new Vector2D[mTotalNumFacePoints];
	// Coordinates of iris
	private IrisData[] mIris;
	// Face box coordinates from the face detector.
	private int[] mDetectedFaceboxCoords;

	/**
	 * Index 0 of the iris array is the left iris and index 1 the right one, matching the boolean
	 * "left" arguments.
	 */
	public static class IrisData implements Serializable {
		private static final long serialVersionUID = 1L;
		
		public Vector2D center;
	    public int radius;
	    
	    public IrisData(){
	    	this(0, 0, 0);
	    }
	    
	    public IrisData(int x, int y, int radius){
	      center = new Vector2D(x, y);
	      this.radius = radius;
	    }
	    
	    public void set(IrisData iris){
	    	this.center.setFrom(iris.center);
	    	this.radius = iris.radius;
	    }
	    
	    public void scale(float ratio){
	      center.scale(ratio);
	      // The radius is an int, so scaling truncates toward zero: a radius of 5 scaled by 1.5
	      // becomes 7, not 7.5.
	      this.radius *= ratio;
	    }
	    
	    public void move(float dx, float dy){
	      center.translate(dx, dy);
	    }
	    
	    public IrisData copy(){
	      IrisData newIris = new IrisData();
	      newIris.set(this);
	      return newIris;
	    }
	}

	/**
	 * Constructor
	 */
	public FacePoints() {
		PointArrays.allocate(mAllFacePoints);
		// Both irises are created up front because set, scale, move and clamp dereference them
		// without null checks.
		mIris = new IrisData[2];	// 2 irises should be allocated in advance.
		mIris[0] = new IrisData();
		mIris[1] = new IrisData();
		mDetectedFaceboxCoords = new int[4];
		for (int i = 0; i < mDetectedFaceboxCoords.length; i++) {
			mDetectedFaceboxCoords[i] = 0;
		}

	}

	/**
	 * Truncate all facial points so that the values are in range of the bounding region.
	 * @param maxwidth The width of the bounding region.
	 * @param maxheight The height of the bounding region.
	 */
	public void clampPoints(int maxwidth, int maxheight) {
		clampPoints(mAllFacePoints, maxwidth, maxheight);    	
		// The iris centers are clamped separately because they are not part of mAllFacePoints;
		// iris radii are left unchanged.
		clampPoint(mIris[0].center, maxwidth, maxheight);
		clampPoint(mIris[1].center, maxwidth, maxheight);
    }

	/**
	 * Truncate point's coordinates so that it stays within the bounding region.
	 * @param v The point to be translated.
	 * @param maxwidth The width of the bounding region.
	 * @param maxheight The height of the bounding region.
	 */
    private static void clampPoint(Vector2D v, int maxwidth, int maxheight) {
		if (v.x < 0) v.x = 0;
		if (v.y < 0) v.y = 0;
		// A point exactly at maxwidth or maxheight is kept, so the valid range is inclusive on
		// both ends.
		if (v.x > maxwidth) v.x = maxwidth;
		if (v.y > maxheight) v.y = maxheight;
	}

    /**
     * Truncate each of Vector2Ds' coordinates so that it stays within the bounding region.
     * @param vs The array of points to be translated.
     * @param maxwidth The width of the bounding region.
     * @param maxheight The height of the bounding region.
     */
    private static void clampPoints(Vector2D[] vs, int maxwidth, int maxheight) {
		for (Vector2D v : vs) clampPoint(v, maxwidth, maxheight);
	}

    /**
     * Clear InnerLip's points.
     */
	public void clearInnerLipPoints() {
		Vector2D[] innerLipPoints = getInnerLip();
		for (int i = 0; i < innerLipPoints.length; i++) {
			innerLipPoints[i].set(0, 0);
		}
		// The getter returns copies, so zeroing them alone would not change the stored points;
		// writing them back is what clears them.
		setFacePoints(innerLipPoints, IL_INDEX, innerLipPoints.length);
	}

	/**
	 * Get all face points.
	 * @return coordinates of all face points.
	 */
	public Vector2D[] getAllFacePoints(){
		Vector2D[] newWPs = new Vector2D[mTotalNumFacePoints];
		PointArrays.allocate(newWPs);
		for (int i = 0; i < mTotalNumFacePoints; i++) {
			newWPs[i].set(mAllFacePoints[i].x, mAllFacePoints[i].y);
		}
		return newWPs;
	}

	/**
	 * Get face point at the given index.
	 * @param index The face point's index to be retrieved.
	 * @return A copy of the face point at the given index.
	 */
	public Vector2D getFacePoint(int index) {
		// A copy is returned, so callers can change it without affecting the stored point.
		return new Vector2D(mAllFacePoints[index]);
	}

	/**
	 * Compute six model points from the eye positions: points beside each eye
	 * and a point above the eyes.
	 * @return The model points.
	 */
	public Vector2D[] getModelPoints(){
		Vector2D[] pticsa = new Vector2D[6];
		
		// Elements 0, 2 and 4 are left at the origin.
		pticsa[0] = new Vector2D();
		pticsa[2] = new Vector2D();
		pticsa[4] = new Vector2D();

		Vector2D[] leftEye = getLeftEye();
		Vector2D[] rightEye = getRightEye();

		// Average eye width; for example eyes spanning 100..140 and 200..250 give (40 + 50) / 2 =
		// 45.
		float eyewidth = (leftEye[2].x - leftEye[0].x + (rightEye[2].x - rightEye[0].x)) / 2;
		
		// The outer corner points sit half an eye width outside the eyes and one eye width lower
		// in y.
		float x1 = leftEye[0].x - 0.5f*eyewidth;
		float y1 = leftEye[0].y + eyewidth;
		pticsa[1] = new Vector2D(new float[] {x1, y1});

		float x3 = rightEye[2].x + 0.5f*eyewidth;
		float y3 = rightEye[2].y + eyewidth;
		pticsa[5] = new Vector2D(new float[] {x3, y3});

		float x2 = (x1 + x3) / 2;
		// The middle point rises above the midpoint by 1.6666666 * 0.5 of the span between the
		// outer points; for a span of 180 that is 150.
		float y2 = (y1 + y3) / 2 - 1.6666666f * 0.5f * (x3 - x1);
		pticsa[3] = new Vector2D(new float[] {x2, y2});

		return pticsa;
	}

	/**
	 * Get iris' center position.
	 * @param left If true, retrieve left iris center. Else retrieve right iris center
	 * @return The copy of iris' center.
	 */
	public Vector2D getIrisCenter(boolean left) {
		return left ? mIris[0].center.copy() : mIris[1].center.copy();
	}

	/**
	 * Get iris' radius.
	 * @param left If true, retrieve left iris radius. Else retrieve right iris radius
	 * @return The radius of the iris.
	 */
	public int getIrisRadius(boolean left) {
		return left ? mIris[0].radius : mIris[1].radius;
	}

	/**
	 * Get length of the all facial points.
	 * @return the length of all facial points.
	 */
	public int getLength() {
		return mTotalNumFacePoints;
	}

	/**
	 * Get 4 Left Eye points from mAllFacePoints.
	 * @return The copy of Left Eye points. 
	 */
	public Vector2D[] getLeftEye() {
		Vector2D[] leye = new Vector2D[4];
		PointArrays.allocate(leye);
		for (int i = 0; i < 4; i++) {
			leye[i].setFrom(mAllFacePoints[i+LE_INDEX]);
		}
		return leye;
	}

	/**
	 * Get 4 Right Eye points from mAllFacePoints.
	 * @return The copy of Right Eye points. 
	 */
	public Vector2D[] getRightEye() {
		Vector2D[] reye = new Vector2D[4];
		PointArrays.allocate(reye);
		for (int i = 0; i < 4; i++) {
			reye[i].setFrom(mAllFacePoints[i+RE_INDEX]);
		}
		return reye;
	}

	/**
	 * Get 3 Left Brow points from mAllFacePoints.
	 * @return the copy of Left Brow points.
	 */
	public Vector2D[] getLeftBrow() {
		Vector2D[] brws = new Vector2D[3];
		PointArrays.allocate(brws);
		for (int i = 0; i < 3; i++) {
			brws[i].setFrom(mAllFacePoints[i+LB_INDEX]);
		}
		return brws;
	}

	/**
	 * Get 3 Right Brow points from mAllFacePoints.
	 * @return the copy of Right Brow points.
	 */
	public Vector2D[] getRightBrow() {
		Vector2D[] brws = new Vector2D[3];
		PointArrays.allocate(brws);
		for (int i = 0; i < 3; i++) {
			brws[i].setFrom(mAllFacePoints[i+RB_INDEX]);
		}
		return brws;
	}

	/**
	 * Get 7 Outer Lip points from mAllFacePoints.
	 * @return the copy of Outer Lip points.
	 */
	public Vector2D[] getOuterLip() {
		Vector2D[] olp = new Vector2D[7];
		PointArrays.allocate(olp);
		for (int i = 0; i < 7; i++) {
			olp[i].setFrom(mAllFacePoints[i+OL_INDEX]);
		}
		return olp;
	}

	/**
	 * Get 4 Inner Lip points from mAllFacePoints.
	 * @return the copy of Inner Lip points.
	 */
	public Vector2D[] getInnerLip() {
		Vector2D[] ilp = new Vector2D[4];
		PointArrays.allocate(ilp);
		for (int i = 0; i < 4; i++) {
			ilp[i].setFrom(mAllFacePoints[i+IL_INDEX]);
		}
		return ilp;
	}

	/**
	 * Get if the mouth is open or not.
	 * @return true if the mouth is open. false if the mouth is not open.
	 */
	public boolean getIsMouthOpen(){
		return mIsMouthOpen;
	}

	/**
	 * Retrieve bounding rectangle of Brow.
	 * @param brow The rectangle to store the bounding rectangle of Brow into.
	 * @param left if true, retrieve Left Brow bounding rectangle. Else retrieve Right Brow bounding rectangle.
	 */
	public void getBrowBox(RectF brow, boolean left) {
		Vector2D[] brws = left ? getLeftBrow() : getRightBrow();
		// Box is computed from copies, so the stored points are not changed.
		new FloatRect(brws).copyToRectF(brow);
	}

	/**
	 * Retrieve covering path of Brow.
	 * @param out The Path to store the Brow covering path into.
	 * @param left if true, retrieve the path of the Left Brow. Else retrieve the path of the Right Brow.
	 */
	public void getBrowPath(Path out, boolean left) {
		Vector2D[] brws = left ? getLeftBrow() : getRightBrow();

		out.rewind();
		out.moveTo(brws[0].x, brws[0].y);
		// Each curve's control point uses the middle point's y, which keeps the brow arching
		// through the middle point.
		out.quadTo((brws[0].x + brws[1].x)/2.0f, brws[1].y, brws[1].x, brws[1].y);
		out.quadTo((brws[1].x + brws[2].x)/2.0f, brws[1].y, brws[2].x, brws[2].y);
	}

	/**
	 * Estimate the brow width: a quarter of the smaller of the two eye boxes' larger dimensions.
	 * @return The estimated width.
	 */
	public float getBrowWidth() {
		RectF tmp1 = new RectF();
		getEyeBox(tmp1, true);
		float w1 = Math.max(tmp1.width(), tmp1.height());
		
		tmp1 = new RectF();
		getEyeBox(tmp1, false);
		float w2 = Math.max(tmp1.width(), tmp1.height());

		// For eye boxes of 40x20 and 50x25 this gives min(40, 50) / 4 = 10.
		return Math.min(w1, w2) / 4;
	}

	/**
	 * Retrieve bounding box of Eye.
	 * The box is defined by the left most of the eye as rectangle's left,
	 * the top most of the eye as rectangle's top, the right most of the eye as rectangle's right,
	 * and the bottom most of the eye as rectangle's bottom.
	 * @param rect Rectangle to store the eye's box into.
	 * @param left if true, retrieve Left Eye's box. Else retrieve Right Eye's box.
	 */
	public void getEyeBox(RectF rect, boolean left) {
		Vector2D[] eye = left ? getLeftEye() : getRightEye();

		new FloatRect(eye).copyToRectF(rect);    	
	}
	
	/**
	 * Retrieve bounding box of Eye including Brow.
	 * The box is defined by the left most of the eye or brow as the rectangle's left,
	 * the top most of the eye or brow as the rectangle's top, the right most of the eye or brow as the rectangle's right,
	 * and the bottom most of the eye or brow as the rectangle's bottom.
	 * @param eye A RectF object to store the eye's box into.
	 * @param left If true, retrieve Left Eye's box. Else retrieve Right Eye's box.
	 */
	public void getEyeAndBrowBox(RectF eye, boolean left) {

		FloatRect box = new FloatRect();
		box.setFromPoints(left ? getLeftEye() : getRightEye());
		box.expandToPoints(left ? getLeftBrow() : getRightBrow());
		
		box.copyToRectF(eye);
	}

	/**
	 * Retrieve the region covering both Left and Right Eyes.
	 * @param rect Rectangle to store the region into.
	 */
	public void getEyeRegion(RectF rect) {
		FloatRect box = new FloatRect();
		box.setFromPoints(getLeftEye());
		box.expandToPoints(getRightEye());
		
		box.copyToRectF(rect);
	}

	/**
	 * Retrieve covering Path of the eye.
	 * @param out The Path to store the covering eye path into.
	 * @param left If true, retrive covering path of Left Eye. Else retrieve covering path of Right Eye.
	 */
	public void getEyePath(Path out, boolean left) {
		Vector2D[] eye = left ? getLeftEye() : getRightEye();
		
		out.rewind();
		out.moveTo(eye[0].x, eye[0].y);
		out.quadTo((eye[0].x + eye[1].x)/2.0f, eye[1].y, eye[1].x, eye[1].y);
		// The eye path closes back at point 0; the control points use the y of point 1 for the
		// upper half and point 3 for the lower half.
		out.quadTo((eye[1].x + eye[2].x)/2.0f, eye[1].y, eye[2].x, eye[2].y);
		out.quadTo((eye[2].x + eye[3].x)/2.0f, eye[3].y, eye[3].x, eye[3].y);
		out.quadTo((eye[3].x + eye[0].x)/2.0f, eye[3].y, eye[0].x, eye[0].y);
	}

	/**
	 * Retrieve Face Box coordinates.
	 * The box covers both eyes, the brows (when they are not all zero) and the outer lip.
	 * @param rect The Rectangle to store the Face Box into.
	 */
	public void getFaceBox(RectF rect) {
		FloatRect box = new FloatRect();    	
		box.setFromPoints(getLeftEye());

		Vector2D[] b = getLeftBrow();
		// Brows that are entirely zero are treated as not set and skipped, so they do not pull the
		// box to the origin.
		if (!PointArrays.allZero(b)) {
			box.expandToPoints(b);
		}
		box.expandToPoints(getRightEye());

		b = getRightBrow();
		if (!PointArrays.allZero(b)) {
			box.expandToPoints(b);
		}
		box.expandToPoints(getOuterLip());

		box.copyToRectF(rect);
	}
	
	/**
	 * Get the face's area bounding box as detected by the platform face detector.
	 * @return The detected face box.
	 */
	public Rect getFaceBoxDetected() {
		return new Rect(mDetectedFaceboxCoords[0], mDetectedFaceboxCoords[1], 
				mDetectedFaceboxCoords[2], mDetectedFaceboxCoords[3]);
	}
	
	/**
	 * Retrieve the bounding box of the inner Lip.
	 * @param rect Rectangle to store the inner Lip bounding box into.
	 */
	public void getInnerLipBox(RectF rect) {
		Vector2D[] ilps = getInnerLip();
		new FloatRect(ilps).copyToRectF(rect);
	}
	
	/**
	 * Retrieve the inner lip's covering path.
	 * @param out The Path to store the covering path into.
	 */
	public void getInnerLipPath(Path out){
		Vector2D[] ilps = getInnerLip();
		
		out.rewind();
		out.moveTo(ilps[0].x, ilps[0].y);
		out.quadTo((ilps[0].x + ilps[1].x)/2.0f, ilps[1].y, ilps[1].x, ilps[1].y);
		out.quadTo((ilps[1].x + ilps[2].x)/2.0f, ilps[1].y, ilps[2].x, ilps[2].y);
		out.quadTo((ilps[2].x + ilps[3].x)/2.0f, ilps[3].y, ilps[3].x, ilps[3].y);
		out.quadTo((ilps[3].x + ilps[0].x)/2.0f, ilps[3].y, ilps[0].x, ilps[0].y);
	}

	/**
	 * Retrieve the estimated box of the Nose, between the eyes and the outer lip.
	 * @param rect Rectangle to store the Nose box coordinates into.
	 */
	public void getNoseBox(RectF rect) {
		RectF leye = new RectF();
		getEyeBox(leye, true);

		RectF reye=new RectF();
		getEyeBox(reye, false);

		RectF lips = new RectF();
		getOuterLipBox(lips);

		rect.left = leye.left + 0.4f*leye.width();
		// The top is placed half an average eye height below the average eye top; the bottom sits
		// the same distance above the lip top.
		rect.top = (leye.top+reye.top)/2 + 0.5f*(leye.height() + reye.height())/2;
		// Left edge is 40% across the left eye and right edge 60% across the right eye.
		rect.right = reye.left + 0.6f*reye.width();
		rect.bottom = lips.top - 0.5f*(leye.height() + reye.height())/2;    	
	}

	/**
	 * Retrieve the bounding box of the Outer Lip.
	 * @param rect Rectangle to store the Outer Lip box coordinates into.
	 */
	public void getOuterLipBox(RectF rect) {
		Vector2D[] lips = getOuterLip();
		new FloatRect(lips).copyToRectF(rect);    	
	}

	/**
	 * Compute and retrieve the outer lip's defining path.
	 * @param out The Path to store the outer lip's path coordinates into.
	 */
	public void getOuterLipPath(Path out){
		Vector2D[] lips = getOuterLip(); 

		out.rewind();
		out.moveTo(lips[0].x, lips[0].y);
		out.quadTo((lips[0].x + lips[1].x)/2.0f, lips[1].y, lips[1].x, lips[1].y);
		// Control x is two thirds of the way toward point 2, which tightens the curve near the lip
		// center.
		out.quadTo((lips[1].x*0.33333334f + lips[2].x*0.6666667f), lips[1].y, lips[2].x, lips[2].y);
		out.quadTo((0.33333334f*lips[3].x + 0.6666667f*lips[2].x), lips[3].y, lips[3].x, lips[3].y);
		out.quadTo((lips[3].x + lips[4].x)/2.0f, lips[3].y, lips[4].x, lips[4].y);
		out.quadTo((lips[4].x + lips[5].x)/2.0f, lips[5].y, lips[5].x, lips[5].y);
		// A straight segment joins points 5 and 6 along the bottom of the lip.
		out.lineTo(lips[6].x, lips[6].y);
		out.quadTo((lips[6].x + lips[0].x)/2.0f, lips[6].y, lips[0].x, lips[0].y);
	}

	/** 
	 * Scale all facial points, including irises, by a scaling factor: to magnify or shrink their coordinates.
	 * @param factor The scaling factor.
	 */
	public void scalePoints(float factor) {
		PointArrays.scale(mAllFacePoints, factor);    
		mIris[0].scale(factor);
		mIris[1].scale(factor);
	}

	/**
	 * Set all facial point coordinates to be the same as the given points.
	 * @param facePoints The points to be set to.
	 */
	public void set(FacePoints facePoints) {
		// Only the point count is checked; the detected face box is not copied by set.
		if(this.mTotalNumFacePoints != facePoints.mTotalNumFacePoints) {
			throw new IllegalArgumentException("Total number of face points should be the same.");
		}

		for (int i = 0; i < this.mTotalNumFacePoints; i++) {
			this.mAllFacePoints[i].setFrom(facePoints.mAllFacePoints[i]);
		}
		this.mIsMouthOpen = facePoints.mIsMouthOpen;
		this.mIris[0].set(facePoints.mIris[0]);
		this.mIris[1].set(facePoints.mIris[1]);
	}
	
	/**
	 * Set the given array of coordinates to facial points.
	 * @param coordinates String array of coordinates.
	 */
	public void setFacePoints(String[] coordinates) {
		// The string count must equal 25 exactly; each string is parsed by Vector2D.setFromString.
		if (coordinates.length != mTotalNumFacePoints) {
			throw new RuntimeException("FacePoints object expects " + 
					mTotalNumFacePoints + " face points but received " + coordinates.length);
		}
		
		for (int i = 0; i < mTotalNumFacePoints; i++) {
			mAllFacePoints[i].setFromString(coordinates[i]);
		}
	}
	
	/**
	 * Set the given coordinate to the specified index position of face points.
	 * @param coordinate The string coordinate.
	 * @param index the index of the face points
	 */
	public void setFacePoints(String coordinate, int index) {
		mAllFacePoints[ index ].setFromString(coordinate);
	}

	/**
	 * Set the point in the specified index position of face points.
	 * @param point the coordinate of the point.
	 * @param index the index of the face points.
	 */
	public void setFacePoint(Vector2D point, int index) {
		mAllFacePoints[index].setFrom(point);
	}

	/**
	 * Set the specified length points to the face points.
	 * @param points Points to be set.
	 * @param index The starting position of the face points.
	 * @param length The length of points to be set.
	 */
	public void setFacePoints(Vector2D[] points, int index, int length) {
		for(int i = 0; i < length; i++) {
			// No bounds check: points must hold at least length entries, and index + length must
			// not exceed 25.
			setFacePoint(points[i], index + i);
		}
	}

	public void setIsMouthOpen(boolean isMouthOpen){
		this.mIsMouthOpen = isMouthOpen;
	}

	public void setIris(Vector2D pos, int radius, boolean left){
		setIris(pos.x, pos.y, radius, left);
	}

	public void setIris(float x, float y, int radius, boolean left){
		// The radius is set before the center; the two are independent, so the order does not
		// matter.
		setIrisRadius(radius, left);
		setIrisCenter(x, y, left);
	}

	public void setIrisCenter(float x, float y, boolean left){
		if(left){
			this.mIris[0].center.x = x;
			this.mIris[0].center.y = y;
		}
		else{
			this.mIris[1].center.x = x;
			this.mIris[1].center.y = y;    		
		}
	}

	public void setIrisRadius(int r, boolean left){
		if(left){
			this.mIris[0].radius = r;
		}
		else{
			mIris[1].radius = r;
		}
	}

	/**
	 * Shift first so coordinates are relative to the rectangle's top-left corner, then clamp to
	 * its size.
	 */
	public void cropTo(Rect inRect) {
		shiftAllPoints(-inRect.left, -inRect.top);
		clampPoints(inRect.width(), inRect.height());
	}

	public void shiftAllPoints(float dx, float dy){
		for(Vector2D v: mAllFacePoints) v.translate(dx, dy);		
		mIris[0].move(dx, dy);
		mIris[1].move(dx, dy);
	}

	public void save(DataOutputStream dos, float scale) throws IOException {
		if(dos == null){
			throw new NullPointerException("Output Data stream is null.");
		}

		Log.d(TAG, "Save face points " + mAllFacePoints[0].x + " x " + mAllFacePoints[0].y);		
		for(int i = 0; i < mAllFacePoints.length; i++){
			// Scale applies only to the written values; the object itself stays unscaled.
			dos.writeFloat(mAllFacePoints[i].x * scale);
			dos.writeFloat(mAllFacePoints[i].y * scale);
		}    	
		// Write order must match load: 25 x/y float pairs, the mouth flag, then left and right
		// iris as x, y, rounded radius.
		dos.writeBoolean(this.mIsMouthOpen);    	
		dos.writeFloat(this.mIris[0].center.x * scale);
		dos.writeFloat(this.mIris[0].center.y * scale);
		// The radius is rounded after scaling, so a radius of 3 at scale 1.5 is written as 5.
		dos.writeInt(Math.round(this.mIris[0].radius * scale));
		dos.writeFloat(this.mIris[1].center.x * scale);
		dos.writeFloat(this.mIris[1].center.y * scale);
		dos.writeInt(Math.round(this.mIris[1].radius * scale));
	}

	public void load(DataInputStream dis) throws IOException {
    	
		if(dis == null){
			// A null stream is reported as IOException here, while save throws
			// NullPointerException.
			throw new IOException("Input Data stream is null.");
		}    	
		// The detected face box is not part of this stream and keeps its current value.
		for(int i = 0; i < this.mTotalNumFacePoints; i++){
			float x = dis.readFloat();
			float y = dis.readFloat();
			this.mAllFacePoints[i].set(x, y);
		}    	
		this.mIsMouthOpen = dis.readBoolean();    	
		float cx = dis.readFloat();
		float cy = dis.readFloat();
		int radius = dis.readInt();
		setIris(cx, cy, radius, true);

		cx = dis.readFloat();
		cy = dis.readFloat();
		radius = dis.readInt();
		setIris(cx, cy, radius, false);
	}
	
	public boolean load(String plistResource, int index){
		boolean ret = false;
		
		if (index < 0 ) {
			Log.e(TAG, "Model index out of bound: " + index);
		} else {
			ArrayList<Object> modelPoints = PlistParser.parseArray(plistResource);
			
			if (modelPoints == null ) {
				Log.e(TAG, "Could not parse plist: " + plistResource);
			} else {
				// Entry at index is expected to be a list; a wrong type or an index past the end
				// throws instead of returning false.
				ArrayList<Object> im = (ArrayList<Object>) modelPoints.get(index);
				setupFacePointsFromPlistData(im);
				ret = true;
			}
		}
		
		return ret;
	}
	
	private void setupFacePointsFromPlistData(ArrayList<Object> plistPoints) {
		// Entry 0 of the plist list is skipped; entries 1..25 hold the points and entry 26 holds
		// the mouth flag.
		for(int i = 1; i <= 25; i++) {
			// Each entry is a point string wrapped in one delimiter character at each end.
			String pointStr = plistPoints.get(i).toString();
			setFacePoints(pointStr.substring(1, pointStr.length()-1), i-1);
        }
		
		// set mouth open
		setIsMouthOpen(Boolean.parseBoolean(plistPoints.get(26).toString()));

		// If mouth is not open then generate the inner lip points from the outer lip
		if(!getIsMouthOpen()){
		// A closed mouth has no meaningful inner lip, so it is rebuilt from the outer lip.
		setDefaultInnerLip();
		}

		// Irises are always derived from the eye boxes, since the plist data carries none.
		setDefaultIris(true);
		setDefaultIris(false);
	}

	// Place default brow points above the eye, based on the eye's bounding box.
	public void setDefaultBrow(boolean left){
		Vector2D[] brws;
		Vector2D[] eyes;
		int browIndex;
		if (left) {
			brws = getLeftBrow();
			eyes = getLeftEye();
			browIndex = LB_INDEX;
		} else {
			brws = getRightBrow();
			eyes = getRightEye();
			browIndex = RB_INDEX;
		} 
		
		// An eye point whose x + y is zero is taken as unset; a point like (5, -5) also passes
		// this test.
		if ((eyes[0].x + eyes[0].y) == 0) {
			throw new RuntimeException("Cannot find default brow points without valid eye points");
		}
		FloatRect eyebox =  new FloatRect(eyes);

		float x1 = eyes[0].x - eyebox.width * 0.1f;
		// Outer brow points rise five times 10% of the eye width: for a 40-wide eye that is 20
		// above the corner.
		float y1 = eyes[0].y - eyebox.width * 0.1f * 5;
		brws[0].set(x1, y1);

		float x2 = eyes[1].x;
		float y2 = eyes[1].y - eyebox.height * 0.15f * 5;
		brws[1].set(x2, y2);
		
		float x3 = eyes[2].x + eyebox.width * 0.1f;
		float y3 = eyes[2].y - eyebox.width * 0.1f * 5;
		brws[2].set(x3, y3);

		setFacePoints(brws, browIndex, brws.length);
	}
	
	public void setDefaultEye(FloatRect facebox, boolean left){
		int Index;
		Vector2D[] eyes;
		
		if (left) {
			eyes = getLeftEye();
			Index = LE_INDEX;
		} else {
			eyes = getRightEye();
			Index = RE_INDEX;
		}

		// Eyes are placed on a line 40% down the face box; the inner corners sit 12.5% of the
		// width from the center.
		float y0 = facebox.top + facebox.height * 4 / 10;
		if(left){
			eyes[0].set(facebox.left+facebox.width/10, y0);
			eyes[2].set(facebox.getCenterX()-0.125f*facebox.width, y0);    		
		}else{
			eyes[0].set(facebox.getCenterX()+0.125f*facebox.width, y0);
			eyes[2].set(facebox.getRight()-facebox.width/10, y0);    		
		}
		
		eyes[1].setFrom(eyes[0]);
		eyes[1].add(eyes[2]);
		eyes[1].scale(0.5f);

		eyes[3].setFrom(eyes[1]);

		// For the left eye, x0 is smaller than x2, so deltaY is negative and point 1 moves up
		// while point 3 moves down.
		float deltaY = (float)(0.3 * (eyes[0].x - eyes[2].x));

		eyes[1].translate(0, deltaY);
		eyes[3].translate(0, -deltaY);

		setFacePoints(eyes, Index, eyes.length);    	
	}
	
	public void setDefaultInnerLip(){
		Vector2D[] lips = getOuterLip();
		Vector2D[] ilips = getInnerLip();

		float x = lips[4].x - lips[0].x;
		// Width is taken from the lip corners (points 0 and 4) and height from the top center to
		// the bottom (points 2 and 5).
		float y = lips[5].y - lips[2].y;

		x *= 0.8;
		y *= 0.5;
		
		// The center is the mean of all 7 outer lip points.
		Vector2D center = getCenterPoint(lips, 0, lips.length);

		ilips[0].set(center.x - x/2, center.y);
		ilips[1].set(center.x, center.y - y/2);
		ilips[2].set(center.x + x/2, center.y);
		ilips[3].set(center.x, center.y + y/2);

		setFacePoints(ilips, IL_INDEX, ilips.length);
	}
	
	public void setDefaultIris(boolean left){
		Vector2D[] pointsOfEye;
		if (left) {
			pointsOfEye = getLeftEye();	
		} else {
			pointsOfEye = getRightEye();
		}
		FloatRect tmpBox = new FloatRect();
		tmpBox.setFromPoints(pointsOfEye);
		
		float cx = tmpBox.getCenterX();
		float cy = tmpBox.getCenterY();
		// Radius is a quarter of the eye box's larger side, truncated: a 42x20 box gives 10.
		int r = (int)(Math.max(tmpBox.width, tmpBox.height) / 4.0f);
    	
		setIris(cx, cy, r, left);
	}
	
	public void setDefaultOuterLip(FloatRect facebox){
		Vector2D[] lips = getOuterLip();
		float w = 0.4f * facebox.width; 		// Note: Lips' width is 40% of the detected face area's width.
		float h = 0.125f * facebox.height; 	// Note: Lip's height is 12.5% of the detected face area's height.

		float x0 = facebox.left + (facebox.width - w)/2;
		// The lip's bottom edge sits at 95% of the face box height.
		float y0 = facebox.top + facebox.height * 0.95f - h;

		lips[0].x = x0;    	lips[0].y = y0 + h/2;
		lips[1].x = x0 + w/3; lips[1].y = y0;
		lips[2].x = x0 + w/2; lips[2].y = y0 + h/6;
		lips[3].x = x0 + 0.6666667f*w; lips[3].y = lips[1].y;
		lips[4].x = x0 + w;   lips[4].y = lips[0].y;
		lips[5].x = lips[3].x;  lips[5].y = y0 + h;
		lips[6].x = lips[1].x;  lips[6].y = lips[5].y;

		setFacePoints(lips, OL_INDEX, lips.length);    	
	}
	
	public void setDetectedFaceboxCoordinates(int[] coordinates) {
		if (coordinates.length < 4) {
			throw new IllegalArgumentException(
					"Coordinates must contain 4 elements or more");
		}
		// Set the values.
		int arraylen = mDetectedFaceboxCoords.length;
		// Only the first 4 values are copied; any extra elements are ignored.
		for (int i = 0; i < arraylen; i++) {
			mDetectedFaceboxCoords[i] = coordinates[i];
		}
	}
	
    /**
     * Returns the mean squared distance from the group's center, not a plain distance; length 0
     * divides by zero.
     */
    public static double calculateSeparation(Vector2D[] p, int index, int length){
    	Vector2D centerpt = getCenterPoint(p, index, length);
    	double dis = 0;
    	for(int i = index; i < index + length; i++){
    		dis += centerpt.distanceSquared(p[i]);
    	}
    	dis /= length;
    	
    	return dis;
    }
    
    public static Vector2D getCenterPoint(Vector2D[] p, int index, int length){
    	Vector2D centerpt = new Vector2D();
    	for(int i = index; i < index + length; i++){
    		centerpt.add(p[i]);
    	}
    	
    	// Length 0 leaves the sum at the origin and then divides by zero.
    	centerpt.divide(length);
    	return centerpt;
    }
    
    /**
     * The copy carries points, mouth flag and irises, but its detected face box stays all zeros.
     */
    public FacePoints copy(){
    	FacePoints newFaceP = new FacePoints();
        
    	newFaceP.set(this);
    	return newFaceP;
    }
}
