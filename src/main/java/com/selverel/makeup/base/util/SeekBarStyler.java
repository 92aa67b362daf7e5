/*
 * Replaces a SeekBar's track and thumb with rounded, colored shapes, all sized from the smaller of
 * the given width and height. The track is a LayerDrawable: an inset background shape with a
 * full-size progress shape on top. The progress shape sits in a ClipDrawable that reveals it from
 * the left according to the drawable level. The thumb is an oval ShapeDrawable.
 */
package com.selverel.makeup.base.util;

import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.widget.SeekBar;

public class SeekBarStyler {

    public static void styleSeekBar(SeekBar seekBar, int width, int height, int bgColor, int progressColor, int handleColor) {
        // Example with width 600 and height 60: size 60, padding 12, thumbOffset -1, cornerRadius
        // 20, verticalPadding 6, thumbSize 57 - 12 = 45.
        int size = Math.min(height, width); // the smaller side of the component

        // defines the inset of the background shape
        int padding = (int) (size * .2);
        int thumbOffset = -(int) (padding * .1);
        int cornerRadius = size / 3; // the radius for the progressbar 

        final GradientDrawable bgShape = new GradientDrawable();
        bgShape.setColor(bgColor);
        bgShape.setCornerRadius(cornerRadius);
        bgShape.setSize(width, height);

        // The background is inset by padding on every side, so the progress layer above it is
        // drawn wider and taller than the track.
        InsetDrawable insetDrawable = new InsetDrawable(bgShape, padding);

        final GradientDrawable progressShape = new GradientDrawable();
        progressShape.setColor(progressColor);
        progressShape.setCornerRadius(cornerRadius);
        progressShape.setSize(width, height);

        Drawable[] layers = { insetDrawable, new ClipDrawable(progressShape, Gravity.LEFT, ClipDrawable.HORIZONTAL) };
        LayerDrawable progressbarLayers = new LayerDrawable(layers);

        // clips the progress layer based on progress percentage. 
        int clipVar = (int) (((double) seekBar.getProgress() / seekBar.getMax()) * 10000);
        seekBar.setProgressDrawable(progressbarLayers);
        seekBar.getProgressDrawable().setLevel(clipVar);
        seekBar.setMinimumHeight(height);
        int verticalPadding = (int) (size * .1);
        seekBar.setPadding(0, verticalPadding, 0, verticalPadding);

        // defines the height for the thumb. we make it a little smaller than entire seekbar.
        int thumbSize = (int) (size * .95) - verticalPadding * 2;
        ShapeDrawable thumb = new ShapeDrawable(new OvalShape());
        thumb.getPaint().setColor(handleColor);
        thumb.setIntrinsicHeight(thumbSize);
        thumb.setIntrinsicWidth(thumbSize);

        seekBar.setThumb(thumb);
        seekBar.setThumbOffset(thumbOffset);
         
     }
}
