package com.selverel.cyzone.maquilladorvirtual.bars;

import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.selverel.cyzone.maquilladorvirtual.R;
import com.selverel.cyzone.maquilladorvirtual.utils.FontProvider;
import com.selverel.libs.widget.SeekBarEx;

import java.lang.ref.WeakReference;

/**
 * Provides a toggleable set of widgets that the user can use to adjust the intensity of the skin
 * filter.
 *
 * Implemented to use 3 widgets:
 *  1. A label to indicate what the seek bar does
 *  2. A seek bar to adjust the intensity of the filter
 *  3. A + and a - label to provide a visual guide to the user around the ends of the intensity
 *      seek bar.
 */
public class SkinFilterBar implements SeekBarEx.Delegate {

    /**
     * Stores the possible delegate result values to go with the minimum and maximum intensity
     */
    private final static double MIN_INTENSITY = 0d;
    /**
     * The seek bar's own range is 0..1. The listener receives the inverted value, so the seek
     * bar's MAX_INTENSITY reaches it as 0.
     */
    private final static double MAX_INTENSITY = 1d;

    /**
     * Reports when the user changes the intensity using the intensity seek bar
     */
    public interface IntensityListener {
        /**
         * Called when the user changes the intensity using the intensity seek bar
         * @param intensity The new intensity, which should be from 0 for min to 1 for max
         */
        void onIntensityChanged(float intensity);
    }

    /**
     * Cached weak reference to the delegate
     */
    private final WeakReference<IntensityListener> listenerRef;

    /**
     * The master view container for this skin filter bar
     */
    private final View container;

    /**
     * Cached reference to the title TextView
     */
    private final TextView titleText;

    /**
     * Cached reference to the seek bar used to control intensity
     */
    private final SeekBarEx seekBar;

    /**
     * Cached reference to the + TextView
     */
    private final TextView plusText;

    /**
     * Cached reference to the - TextView
     */
    private final TextView minusText;

    /**
     * Initializes the skin filter bar. Note that this bar will start out hidden, so call
     * {@link #show()} to reveal the UI elements for the user.
     *
     * @param view The root fragment / activity view that encompasses the maquillador virtual layout
     */
    public SkinFilterBar(View view, IntensityListener listener) {
        // Cache the listener in a weak reference
        listenerRef = new WeakReference<>(listener);

        // Cache the container, title, and filter intensity seek bar
        container = view.findViewById(R.id.mv_skin_filter_widgets_bar_container);
        titleText = (TextView) view.findViewById(R.id.mv_skin_filter_widgets_bar_title_text_view);
        seekBar = (SeekBarEx) view.findViewById(R.id.mv_skin_filter_widgets_bar_intensity_seek_bar);
        plusText = (TextView) view.findViewById(R.id.mv_skin_filter_widgets_bar_intensity_seek_bar_plus_text_view);
        minusText = (TextView) view.findViewById(R.id.mv_skin_filter_widgets_bar_intensity_seek_bar_minus_text_view);

        // Load the custom typeface
        titleText.setTypeface(FontProvider.getBoldTypeface(titleText.getContext()));

        // Update the UI elements for the seekbar - thumb (knob), progress, etc.
        seekBar.setThumb(view.getResources().getDrawable(R.drawable.mv_knob2));
        seekBar.setProgressDrawable(view.getResources().getDrawable(R.drawable
        .mv_skin_filter_wigets_bar_intensity_seek_bar_progress));

        // Make sure the seekbar thumb can be drawn over the progress drawable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Before Lollipop, setSplitTrack does not exist, so this call is guarded by the API
            // level.
            seekBar.setSplitTrack(false);
        }

        // The seek bar should go from 0 to 1.0f
        seekBar.setRange(MIN_INTENSITY, MAX_INTENSITY);

        // Start at the max value
        seekBar.setValue(MAX_INTENSITY);

        // The delegate is set after the range and value. If it were set earlier, it would fire for
        // those setup calls while the listener might not be ready yet.
        seekBar.setDelegate(this);

        // Set font and shadow for the + and - text

        plusText.setTypeface(FontProvider.getBoldTypeface(plusText.getContext()));
        minusText.setTypeface(FontProvider.getBoldTypeface(minusText.getContext()));

        // The + and - labels share the same shadow dimensions and color, so a change to one should
        // be made to both.
        plusText.setShadowLayer(
                view.getResources().getDimensionPixelSize(R.dimen
                        .mv_skin_filter_widgets_bar_intensity_seek_bar_shadow_blur_radius),
                view.getResources().getDimensionPixelSize(R.dimen
                        .mv_skin_filter_widgets_bar_intensity_seek_bar_shadow_x_offset),
                view.getResources().getDimensionPixelSize(R.dimen
                        .mv_skin_filter_widgets_bar_intensity_seek_bar_shadow_y_offset),
                view.getResources().getColor(R.color.mv_skin_filter_widgets_bar_intensity_seek_bar_shadow_color));

        minusText.setShadowLayer(
                view.getResources().getDimensionPixelSize(R.dimen
                        .mv_skin_filter_widgets_bar_intensity_seek_bar_shadow_blur_radius),
                view.getResources().getDimensionPixelSize(R.dimen
                        .mv_skin_filter_widgets_bar_intensity_seek_bar_shadow_x_offset),
                view.getResources().getDimensionPixelSize(R.dimen
                        .mv_skin_filter_widgets_bar_intensity_seek_bar_shadow_y_offset),
                view.getResources().getColor(R.color.mv_skin_filter_widgets_bar_intensity_seek_bar_shadow_color));

        // Make sure everything is initially hidden
        hide();
    }

    @Override
    public void onValueChanged(SeekBarEx seekBar, double value, boolean fromUser) {
        // Get flipped value of what is returned from delegate SeekBarEx
        // Basically we want 1.0 = no intensity, 0.0 = full intensity
        float finalValue = (float) (MAX_INTENSITY - value);

        // Notify intensity change
        IntensityListener listener = listenerRef.get();
        if (listener != null) {
            listener.onIntensityChanged(finalValue);
        }
    }

    @Override
    public void onStartTracking(SeekBarEx seekBar) {
    }

    @Override
    public void onStopTracking(SeekBarEx seekBar) {

    }

    /**
     * Shows the skin filter bar container
     */
    public void show() {
        container.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the skin filter bar container
     */
    public void hide() {
        container.setVisibility(View.GONE);
    }
}
