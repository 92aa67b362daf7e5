package com.selverel.MFELiveMakeup.Effects;

import android.graphics.Bitmap;

import com.selverel.MFELiveCommon.JNIMFESkinColorData;
import com.selverel.MFELiveMakeup.Filters.GPUImageBmpPassFilter;
import com.selverel.MFELiveMakeup.Models.MFEMakeupProcedure;
import com.selverel.MFELiveMakeup.Utils.DisplayDimensionsParams;
import com.selverel.MFELiveMakeup.Utils.nativelink.JNIEffects;
import com.selverel.libs.bitmap.BitmapUtils;
import com.selverel.libs.livefacetracking.results.TrackingResult;

import jp.co.cyberagent.android.gpuimage.util.Rotation;

public class BitmapOverlay extends BaseMakeupEffect
{
	/**
	 * The single filter of this effect, flipped horizontally on top of the 90 degree rotation.
	 */
	private GPUImageBmpPassFilter mBmpFilter = new GPUImageBmpPassFilter();
	private Bitmap mPointsOverlayBitmap;
	private Bitmap mFrame;

	public BitmapOverlay() {
		mBmpFilter.setRotation(Rotation.ROTATION_90, true, false);

		mFilters.add(mBmpFilter);
	}

	@Override
	public void updateFilters(float[] displayPoints, TrackingResult trackingData, JNIMFESkinColorData skinColorData, boolean isMirrored, boolean isSuspended, DisplayDimensionsParams displayDimensions)
	{
		// Tracking, skin colour and the flags are ignored; only the display points and dimensions
		// drive the overlay.
		setupOverlayPointsBitmap(displayPoints, displayDimensions);
	}

	@Override
	public void setProcedure(MFEMakeupProcedure procedure) {}

	/**
	 * Draw the tracking points onto the overlay bitmap and pass it to the filter.
	 */
	private void setupOverlayPointsBitmap(float[] pointsCache, DisplayDimensionsParams displayDimensions) {

		// setFrame must be called before the first update, or mFrame is null here.
		int frameWidth = mFrame.getWidth();
		int frameHeight = mFrame.getHeight();

		// Use the frame dimensions...
		if (mPointsOverlayBitmap == null) {
			// The bitmap is created once and reused, so a later frame of a different size keeps
			// the first size.
			mPointsOverlayBitmap = BitmapUtils.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
		}

		// Offsets are truncated to whole pixels by the int cast, not rounded.
		JNIEffects.jniOverlayPoints(
			mPointsOverlayBitmap,
			pointsCache,
			(int) displayDimensions.mXOffset,
			(int) displayDimensions.mYOffset);

		// We must re-pass in the cube vertices in order for this filter to have new points.
		mBmpFilter.setBitmapCubeVertices(
			mPointsOverlayBitmap,
			displayDimensions.mXOffset,
			displayDimensions.mYOffset,
			displayDimensions.mNewSurfaceWidth,
			displayDimensions.mNewSurfaceHeight);
		// The same bitmap object is passed every frame after its contents are redrawn.
		mBmpFilter.setBitmap(mPointsOverlayBitmap);
	}

	/**
	 * Set frame bitmap which will be used to create points overlay
	 *
	 * @param bitmap
	 */
	public void setFrame(Bitmap bitmap)
	{
		this.mFrame = bitmap;
	}
}
