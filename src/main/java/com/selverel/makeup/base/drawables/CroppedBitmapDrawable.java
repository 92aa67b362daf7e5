package com.selverel.makeup.base.drawables;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Basic Drawable class to render a bitmap at its intrinsic width/height or draw in a pre-cropped
 * section. Warning: an exception is thrown if the source bitmap is null or recycled.
 */
public class CroppedBitmapDrawable extends Drawable {

	Bitmap bitmap;
	Rect srcRect;
	Rect dstRect;
	int backgroundColor;

	private Paint paint;

	public CroppedBitmapDrawable(Bitmap bitmap) {
		setup(bitmap, null);
	}

	/**
	 * Float edges are truncated by the int cast, so 10.9 becomes 10.
	 */
	public CroppedBitmapDrawable(Bitmap bitmap, RectF sourceRect) {
		Rect rect = new Rect();
		rect.left = (int) sourceRect.left;
		rect.top = (int) sourceRect.top;
		rect.right = (int) sourceRect.right;
		rect.bottom = (int) sourceRect.bottom;
		setup(bitmap, rect);
	}

	public CroppedBitmapDrawable(Bitmap bitmap, Rect sourceRect) {
		setup(bitmap, sourceRect);
	}

	/**
	 * Both checks run before any field is set, so a constructed instance always holds a live
	 * bitmap.
	 */
	private void setup(Bitmap bitmap, Rect sourceRect) {
		if (bitmap == null)
			throw new RuntimeException("Bitmap is null.");

		if (bitmap.isRecycled())
			throw new RuntimeException("Bitmap is recycled.");

		this.bitmap = bitmap;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		srcRect = new Rect();
		dstRect = new Rect();

		setSourceRect(sourceRect);

		backgroundColor = Color.TRANSPARENT;
	}

	/**
	 * Set background color. A value of Color.TRANSPARENT will render no background.
	 * 
	 * @param color
	 */
	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	/**
	 * Set the bounds (in bitmap coordinates) to render into draw region.
	 * 
	 * @param sourceRect
	 */
	public void setSourceRect(Rect sourceRect) {

		// A null rect selects the whole bitmap.
		if (sourceRect == null) {
			this.srcRect.left = 0;
			this.srcRect.top = 0;
			this.srcRect.right = bitmap.getWidth();
			this.srcRect.bottom = bitmap.getHeight();
		} else {
			this.srcRect.left = sourceRect.left;
			this.srcRect.top = sourceRect.top;
			this.srcRect.right = sourceRect.right;
			this.srcRect.bottom = sourceRect.bottom;
		}

		// The destination always starts at the origin with the source size, so the crop draws
		// unscaled at the top left of the canvas, whatever the bounds.
		this.dstRect.left = 0;
		this.dstRect.top = 0;
		this.dstRect.right = this.srcRect.width();
		this.dstRect.bottom = this.srcRect.height();

	}

	/**
	 * Intrinsic size is the crop size, not the bitmap size.
	 */
	@Override
	public int getIntrinsicWidth() {
		return this.srcRect.width();
	}

	@Override
	public int getIntrinsicHeight() {
		return this.srcRect.height();
	}

	@Override
	public void draw(Canvas canvas) {
		// Draws the background only when its alpha byte is nonzero; for example 0x80FF0000 has
		// alpha 0x80 and is drawn, while Color.TRANSPARENT is skipped.
		if ((backgroundColor >>> 24 & 0xFF) > 0)
			canvas.drawColor(backgroundColor);

		canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
	}

	@Override
	public int getOpacity() {
		return 0;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}
}
