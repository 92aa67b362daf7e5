/*
 * Builds a horizontally scrolling row of clickable color circles from a list of Settings and
 * reports the picked entry to a weakly held SelectionListener. setColors rebuilds the row from
 * scratch, skips inactive entries, and records each circle's Settings in the viewColors map. The
 * lookup, selection and click methods all search that map. Scrolling is handed to ScrollArrows,
 * which is built once in the constructor with the labels, padding views and scroll distance. The
 * bar hides itself whenever the map is empty.
 */
package com.selverel.cyzone.maquilladorvirtual.bars;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selverel.cyzone.maquilladorvirtual.R;
import com.selverel.cyzone.maquilladorvirtual.config.LookDraft;
import com.selverel.cyzone.maquilladorvirtual.config.Settings;
import com.selverel.cyzone.maquilladorvirtual.utils.AnalyticsTracker;
import com.selverel.cyzone.maquilladorvirtual.utils.FontProvider;
import com.selverel.cyzone.maquilladorvirtual.utils.ProductUtils;
import com.selverel.cyzone.maquilladorvirtual.widgets.ColorCircleView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Manages the list of colors.
 *
 * Each color is represented by a circle of the proper hue.
 */
public class ColorBarView {
    private LinearLayout colorContainer;
    private HorizontalScrollView scrollView;
    private TextView leftLabel;
    private TextView rightLabel;
    private View leftPadding;
    private View rightPadding;
    private View container;

    // Controls the scrolling left and right.
    private final ScrollArrows scroller;

    /**
     * Pixel distance read from a dimension resource and passed to ScrollArrows.
     */
    private int scrollDistance;

    private final WeakReference<SelectionListener> listener;

    /**
     * Maps each circle view to the Settings it shows; each setColors call replaces the whole map.
     */
    private HashMap<View, Settings> viewColors = new HashMap<>();

    public ColorBarView(View rootView, final SelectionListener colorPickerListener) {
        scrollDistance = rootView.getResources().getDimensionPixelSize(
                R.dimen.mv_color_bar_color_scroll_distance);

        this.listener = new WeakReference<>(colorPickerListener);

        container = rootView.findViewById(R.id.mv_color_bar_container);
        scrollView = (HorizontalScrollView) rootView.findViewById(R.id.mv_color_scrollview);
        colorContainer = (LinearLayout) rootView.findViewById(R.id.mv_color_bar_color_container);
        leftLabel = (TextView) rootView.findViewById(R.id.mv_color_bar_left_text_view);
        rightLabel = (TextView) rootView.findViewById(R.id.mv_color_bar_right_text_view);
        leftPadding = rootView.findViewById(R.id.mv_color_bar_left_padding_view);
        rightPadding = rootView.findViewById(R.id.mv_color_bar_right_padding_view);

        container.setBackgroundColor(rootView.getResources().getColor(R.color.mv_color_bar_background_color));
        leftLabel.setTypeface(FontProvider.getBoldTypeface(rootView.getContext()));
        rightLabel.setTypeface(FontProvider.getBoldTypeface(rootView.getContext()));

        scroller = new ScrollArrows(scrollView, leftLabel, rightLabel, leftPadding, rightPadding,
                scrollDistance);

        // The map is still empty here, so the bar starts hidden until setColors adds circles.
        updateVisibility();
    }

    @UiThread
    public void setColors(ArrayList<Settings> colors, final LookDraft lookDraft) {
        // The new map is built separately and swapped in at the end. The old circles are removed
        // first, so a null list leaves an empty, hidden bar.
        HashMap<View, Settings> tmpColors = new HashMap<>();
        colorContainer.removeAllViews();

        if (colors == null) {
            viewColors = tmpColors;
            updateVisibility();
            return;
        }

        final int marginDimension = colorContainer.getResources().getDimensionPixelSize(R.dimen.mv_color_bar_color_margin);
        final int colorDimension = colorContainer.getResources().getDimensionPixelSize(R.dimen.mv_color_bar_color_diameter);
        final int selectedStrokeWidth = colorContainer.getResources().getDimensionPixelSize(R.dimen.mv_color_bar_selected_circle_stroke_width);
        final int selectedStrokeColor = colorContainer.getResources().getColor(R.color.mv_color_bar_selected_circle_color);

        // Circles are added in the order the list has after this call, and getColorAt relies on
        // that order because it indexes the container's children.
        ProductUtils.sortByColor(colors);

        for (final Settings color : colors) {
            // Inactive entries get no circle, so getColorCount can be smaller than colors.size();
            // for example, five colors with two inactive give three circles.
            if (ProductUtils.isInactive(color)) {
                continue;
            }

            ColorCircleView colorCircle = new ColorCircleView(colorContainer.getContext());
            colorCircle.setFillColor(color.intensity);
            colorCircle.setSelectedStroke(selectedStrokeWidth, selectedStrokeColor);
            colorCircle.setClickable(true);
            colorCircle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notifyColorPicked(color);
                    // The pick is always reported; the analytics event is sent only when both the
                    // draft and its notes are present.
                    if(lookDraft != null && lookDraft.notes != null) {
                        AnalyticsTracker.trackEvent(AnalyticsTracker.AnalyticsScreen.MAIN_SCREEN, 1, lookDraft.notes.toUpperCase(), color.imagePath, color.maskPath);
                    }
                }
            });

            // Each circle is a square of the diameter dimension, with the same margin on all four
            // sides.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(colorDimension, colorDimension);
            layoutParams.setMargins(marginDimension, marginDimension, marginDimension, marginDimension);
            colorContainer.addView(colorCircle, layoutParams);

            tmpColors.put(colorCircle, color);
        }

        viewColors = tmpColors;
        updateVisibility();
    }

    /**
     * Notifies the listener only if this exact instance is shown in the bar, compared by
     * reference, and sends no analytics; clickColor goes through the click handler instead.
     */
    public void selectColor(final Settings color) {
        for (View view : viewColors.keySet()) {
            if (view != null) {
                Settings settings = viewColors.get(view);
                if (settings != null && settings == color) {
                    notifyColorPicked(settings);
                }
            }
        }
    }

    /**
     * Simulates a tap on the circle holding this exact instance, so the click handler runs and
     * sends both the notification and its analytics event.
     */
    public void clickColor(final Settings color) {
        for (View view : viewColors.keySet()) {
            if (view != null) {
                Settings settings = viewColors.get(view);
                if (settings != null && settings == color) {
                    view.performClick();
                }
            }
        }
    }

    @UiThread
    private void notifyColorPicked(final Settings color) {
        if (color == null) {
            return;
        }
        SelectionListener callback = listener.get();
        if (callback != null) {
            callback.onColorPicked(color);
        }
    }

    private void clearSelection() {
        for (View view : viewColors.keySet()) {
            if (view != null) {
                view.setSelected(false);
            }
        }
    }

    /**
     * All circles are cleared first, and a null list stops there. A circle is then marked when its
     * title equals any selected title, ignoring case, so a different Settings instance with the
     * same title still selects it.
     */
    public void setSelectedColors(ArrayList<Settings> selectedColors) {
        clearSelection();
        if (selectedColors == null) {
            return;
        }
        for (View view : viewColors.keySet()) {
            if (view != null) {
                Settings settings = viewColors.get(view);
                for (Settings color : selectedColors) {
                    if (settings != null && color != null && settings.title.equalsIgnoreCase(color.title)) {
                        view.setSelected(true);
                    }
                }
            }
        }
    }

    /**
     * Counts circles only, which means active colors.
     */
    public int getColorCount() {
        return viewColors.size();
    }

    /**
     * The index follows child order in colorContainer, which is the sorted, filtered order; an
     * out-of-range index returns null because getChildAt returns null.
     */
    public Settings getColorAt(int index) {
        View v = colorContainer.getChildAt(index);
        if (v != null) {
            return viewColors.get(v);
        }
        return null;
    }

    // Shows itself only if there is at least one color.
    private void updateVisibility() {
        if (viewColors.isEmpty()) {
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
        }
    }

    public interface SelectionListener {
        void onColorPicked(Settings color);
    }
}
