/*
 * Draws upper and lower lashes on both eyes with four lash filters, one for each lid and side.
 * setProcedure only stores the upper or lower procedure. Each updateFilters call rebuilds each
 * pair from its stored procedure and the display points, or resets the pair's grid when no
 * procedure is set. getFilters exposes the left pair as effect 0 and the right pair as effect 1.
 */
package com.selverel.MFELiveMakeup.Effects;

import android.graphics.Color;

import com.selverel.MFELiveCommon.JNIMFESkinColorData;
import com.selverel.MFELiveMakeup.Filters.GPUImageLashes;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProcedure;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProcedureMascara;
import com.selverel.MFELiveMakeup.Utils.DisplayDimensionsParams;
import com.selverel.libs.bitmap.Preconditions;
import com.selverel.libs.livefacetracking.results.TrackingResult;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Default mascara makeup effect
 */
public class MascaraEffect extends BaseMakeupEffect
{
	public GPUImageLashes mTopLeftLashFilter = new GPUImageLashes(true, true);
	public GPUImageLashes mTopRightLashFilter = new GPUImageLashes(true, false);
	public GPUImageLashes mBottomLeftLashFilter = new GPUImageLashes(false, true);
	public GPUImageLashes mBottomRightLashFilter = new GPUImageLashes(false, false);

	private MFEMakeupProcedureMascara mTopProcedure;
	private MFEMakeupProcedureMascara mBottomProcedure;

	public MascaraEffect() {
		mFilters.add(mTopLeftLashFilter);
		mFilters.add(mTopRightLashFilter);
		mFilters.add(mBottomLeftLashFilter);
		mFilters.add(mBottomRightLashFilter);
	}

	@Override
	public void clearFilters() {
		// Clearing resets the four grids but keeps the stored procedures, so the next
		// updateFilters sets the filters up again.
		mTopLeftLashFilter.resetGrid();
		mTopRightLashFilter.resetGrid();
		mBottomLeftLashFilter.resetGrid();
		mBottomRightLashFilter.resetGrid();
	}

	@Override
	public void setProcedure(MFEMakeupProcedure header) {
		// Only mascara procedures or null are accepted; null clears both lids, while a procedure
		// replaces just the lid named by isUpper.
		Preconditions.checkArgument(header instanceof MFEMakeupProcedureMascara || header == null, "");
		if (header == null) {
			mTopProcedure = null;
			mBottomProcedure = null;
		} else {
			MFEMakeupProcedureMascara procedure = (MFEMakeupProcedureMascara)header;
			if (procedure.isUpper)
				mTopProcedure = procedure;
			else
				mBottomProcedure = procedure;
		}
	}

	@Override
	public void updateFilters(float[] displayPoints,
							  TrackingResult trackingData,
							  JNIMFESkinColorData skinColorData,
							  boolean isMirrored,
							  boolean isSuspended,
							  DisplayDimensionsParams displayDimensions) {


		// Tracking result, skin color, mirroring and suspension are not used; only the display
		// points and dimensions reach the lash filters.
		updateMascaraFilters(displayPoints, displayDimensions, mTopProcedure, mTopLeftLashFilter, mTopRightLashFilter);
		updateMascaraFilters(displayPoints, displayDimensions, mBottomProcedure, mBottomLeftLashFilter, mBottomRightLashFilter);
	}

	private void updateMascaraFilters(float[] displayPoints,
									  DisplayDimensionsParams displayDimensions,
									  MFEMakeupProcedureMascara procedure,
									  GPUImageLashes leftFilter,
									  GPUImageLashes rightFilter){

		// displayDimensions is dereferenced before the procedure check, so it must be non-null
		// even when a lid has no procedure; values are rounded, so an offset of 12.5 becomes 13.
		int xOffset = Math.round(displayDimensions.mXOffset);
		int yOffset = Math.round(displayDimensions.mYOffset);
		int scaleWidth = Math.round(displayDimensions.mNewSurfaceWidth);
		int scaleHeight = Math.round(displayDimensions.mNewSurfaceHeight);

		if (procedure != null) {
			float intensity = procedure.mascaraProduct._intensity;
			// Separate left and right masks with their minX/maxX range take precedence; otherwise
			// one shared path is used for both eyes, and a procedure with neither throws.
			if (procedure.leftMascaraMask != null && procedure.rightMascaraMask != null) {
				rightFilter.initWithImage(
						procedure.rightMascaraMask,
						procedure.contour,
						procedure.minX,
						procedure.maxX);
				leftFilter.initWithImage(
						procedure.leftMascaraMask,
						procedure.contour,
						procedure.minX,
						procedure.maxX);

			} else if (procedure.path != null) {
				rightFilter.initWithImage(procedure.path, procedure.contour);
				leftFilter.initWithImage(procedure.path, procedure.contour);
			} else
				throw new RuntimeException("Expected mascara mask");

			// Packs the product's alpha, red, green and blue into one int, shared by both eyes.
			int color = Color.argb(procedure.mascaraProduct._colA, procedure.mascaraProduct._colR, procedure.mascaraProduct._colG, procedure.mascaraProduct._colB);
			rightFilter.setColor(color);
			leftFilter.setColor(color);

			rightFilter.setVerticalScaleFactor(procedure.verticalScaleFactor);
			leftFilter.setVerticalScaleFactor(procedure.verticalScaleFactor);

			// Both filters get the same points and display mapping after image, color and vertical
			// scale are set; the product intensity is then applied through setScale.
			rightFilter.updateWithTrackingData(displayPoints,scaleWidth,scaleHeight,xOffset,yOffset );
			leftFilter.updateWithTrackingData(displayPoints, scaleWidth, scaleHeight, xOffset, yOffset);
			rightFilter.setScale(intensity);
			leftFilter.setScale(intensity);
		} else {
			rightFilter.resetGrid();
			leftFilter.resetGrid();
		}
	}

	/**
	 * Return chain of filters to add to GPUImage pipeline
	 *
	 * @param index 0 or 1
	 */
	@Override
	public List<GPUImageFilter> getFilters(int index) {
		// Each index gives a new two-filter list for one eye, top before bottom; indices other
		// than 0 and 1 throw.
		List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
		if (index == 0){
			filters.add(mTopLeftLashFilter);
			filters.add(mBottomLeftLashFilter);
		} else if (index ==1){
			filters.add(mTopRightLashFilter);
			filters.add(mBottomRightLashFilter);
		} else
			throw new RuntimeException("Invalid index");
		return filters;
	}

	@Override
	public int getNumEffects() {
		return 2;
	}
}
