/*
 * Turns on adjustViewBounds for every instance, made in code or from XML, so the view's bounds are
 * sized by the image's aspect ratio.
 */
package com.selverel.libs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose bounds follow its image's aspect ratio, so a maximum width or height caps
 * the image without distorting it.
 */
public class BannerImage extends ImageView {

	public BannerImage(Context context) {
		this(context, null);
	}

	public BannerImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAdjustViewBounds(true);
	}
}
