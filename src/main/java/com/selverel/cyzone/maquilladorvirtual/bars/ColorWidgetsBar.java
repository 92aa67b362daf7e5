/*
 * Drives the makeup color panel: a column of numbered color circles for picking a shade or
 * location, a vertical intensity seek bar, and a remove button, all looked up in a caller-supplied
 * root view. setPalette builds or reuses the circles and records the product type that circle
 * clicks report. setIntensity records the type that seek bar changes report, and
 * setIntensityIfMatches moves the bar only for that same type. User actions reach the three
 * listeners through weak references, so a listener that has been garbage collected is silently
 * skipped. The locations column and the whole panel both start hidden until the caller shows them.
 */
package com.selverel.cyzone.maquilladorvirtual.bars;

import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selverel.cyzone.maquilladorvirtual.R;
import com.selverel.cyzone.maquilladorvirtual.config.ProductType;
import com.selverel.cyzone.maquilladorvirtual.config.Settings;
import com.selverel.cyzone.maquilladorvirtual.utils.AnalyticsTracker;
import com.selverel.cyzone.maquilladorvirtual.utils.FontProvider;
import com.selverel.cyzone.maquilladorvirtual.widgets.ColorCircleView;
import com.selverel.libs.widget.VerticalSeekBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Registered as the listener of its own intensity seek bar, so the SeekBar callbacks below receive
 * that bar's changes.
 */
public class ColorWidgetsBar implements SeekBar.OnSeekBarChangeListener
{
    private static final String TAG = "ColorWidgetsBar";

    public interface IntensityListener
    {
        void onIntensityChanged(ProductType type, float intensity);
    }

    public interface ColorSelectListener
    {
        void onColorSelected(ProductType type, int index);
    }

    public interface ColorRemoveListener
    {
        void onColorsRemoved(ProductType[] types);
    }

    /**
     * Weak references keep this bar from holding its listeners alive; each notification looks the
     * listener up again and does nothing if it is gone.
     */
    private final WeakReference<IntensityListener> intensityListenerRef;
    private final WeakReference<ColorSelectListener> colorSelectListenerRef;
    private final WeakReference<ColorRemoveListener> colorRemoveListenerRef;

    private final View container;
    private final LinearLayout locationsContainer;
    private final View intensityContainer;
    private final VerticalSeekBar intensitySeekBar;
    private final TextView plusText;
    private final TextView minusText;
    private final ImageView removeButton;

    /**
     * Circles in display order, so list position i is the index passed to the select listener; the
     * list is replaced as a whole rather than edited in place.
     */
    private ArrayList<ColorCircleView> colorCircles = new ArrayList<>();
    /**
     * Product type that intensity changes are reported under; only setIntensity changes it.
     */
    private ProductType currentType = ProductType.NONE;
    /**
     * Product type reported with circle clicks; only a setPalette call that passes its guard
     * changes it, so a cleared palette keeps the previous value.
     */
    private ProductType colorType = ProductType.NONE;
    private boolean active = false;

    public ColorWidgetsBar(View root,
                           IntensityListener intensityListener,
                           ColorRemoveListener colorRemoveListener,
                           ColorSelectListener colorSelectListener)
    {
        intensityListenerRef = new WeakReference<>(intensityListener);
        colorRemoveListenerRef = new WeakReference<>(colorRemoveListener);
        colorSelectListenerRef = new WeakReference<>(colorSelectListener);

        container = root.findViewById(R.id.mv_colors_widgets_bar_container);
        locationsContainer = (LinearLayout) root.findViewById(R.id.mv_colors_widgets_bar_locations_shades_display_container);

        intensityContainer = root.findViewById(R.id.mv_colors_widgets_bar_intensity_seek_bar_container);
        intensitySeekBar = (VerticalSeekBar) root.findViewById(R.id.mv_colors_widgets_bar_intensity_seek_bar);
        plusText = (TextView) root.findViewById(R.id.mv_colors_widgets_bar_intensity_seek_bar_plus_text_view);
        minusText = (TextView) root.findViewById(R.id.mv_colors_widgets_bar_intensity_seek_bar_minus_text_view);

        intensitySeekBar.setOnSeekBarChangeListener(this);
        intensitySeekBar.setThumb(root.getResources().getDrawable(R.drawable.mv_knob2));
        intensitySeekBar.setProgressDrawable(root.getResources().getDrawable(R.drawable.mv_colors_widgets_bar_intensity_seek_bar_progress));
        // setSplitTrack exists only from API level 21, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            intensitySeekBar.setSplitTrack(false);
        }
        // Progress runs from 0 to 100, matching the factor of 100 used when converting to and from
        // intensity values between 0 and 1.
        intensitySeekBar.setMaximum(100);

        plusText.setTypeface(FontProvider.getRegularTypeface(plusText.getContext()));
        minusText.setTypeface(FontProvider.getRegularTypeface(minusText.getContext()));

        // Both labels take the same shadow radius, offsets and color from resources.
        plusText.setShadowLayer(root.getResources().getDimensionPixelSize(R.dimen.mv_colors_widgets_bar_intensity_seek_bar_shadow_blur_radius),
                root.getResources().getDimensionPixelSize(R.dimen.mv_colors_widgets_bar_intensity_seek_bar_shadow_x_offset),
                root.getResources().getDimensionPixelSize(R.dimen.mv_colors_widgets_bar_intensity_seek_bar_shadow_y_offset),
                root.getResources().getColor(R.color.mv_colors_widgets_bar_intensity_seek_bar_shadow_color));

        minusText.setShadowLayer(root.getResources().getDimensionPixelSize(R.dimen.mv_colors_widgets_bar_intensity_seek_bar_shadow_blur_radius),
                root.getResources().getDimensionPixelSize(R.dimen.mv_colors_widgets_bar_intensity_seek_bar_shadow_x_offset),
                root.getResources().getDimensionPixelSize(R.dimen.mv_colors_widgets_bar_intensity_seek_bar_shadow_y_offset),
                root.getResources().getColor(R.color.mv_colors_widgets_bar_intensity_seek_bar_shadow_color));

        removeButton = (ImageView) root.findViewById(R.id.mv_colors_widgets_bar_remove_button);

        // hide the locations container until we get information that we need the container
        updateLocationsVisibility(0);
        hideContainer();
    }

    /**
     * Shows shades circles, numbered from 1, filled from settings by position, with the circle at
     * locationIndex selected. A null type or settings, fewer than two locations, or no shades
     * clears the circles and hides the column instead. Views are rebuilt only when the shade count
     * changes; otherwise the existing circles are refilled and reselected, so a call with 3 shades
     * after another with 3 shades creates no new views.
     */
    public void setPalette(ProductType type, Settings[] settings, int shades, int locations, int locationIndex)
    {
        if (type == null || settings == null || locations <= 1 || shades <= 0)
        {
            // clear out the locations container
            locationsContainer.removeAllViews();
            colorCircles = new ArrayList<>();
            updateLocationsVisibility(0);
            return;
        }
        // onCircleClicked reads this at click time, so every circle, new or reused, reports the
        // type of the latest palette.
        colorType = type;

        // see if this is the same length as previously
        int currentShades = colorCircles.size();

        // the margin around a location/shade type
        int margin = locationsContainer.getResources().getDimensionPixelSize(R.dimen.mv_colors_widgets_bar_locations_shades_display_margin);

        // the margin between the color circle and text
        int textMargin = locationsContainer.getResources().getDimensionPixelSize(R.dimen.mv_colors_widgets_bar_locations_shades_display_textcircle_margin);

        // the size of the text (number representing the location or shade)
        float textSize = locationsContainer.getResources().getDimension(R.dimen.mv_colors_widgets_bar_locations_shades_display_text_size);

        // the size (diameter) of the circle used to represent the color
        int circleSize = locationsContainer.getResources().getDimensionPixelSize(R.dimen.mv_colors_widgets_bar_locations_shades_display_circle_size);

        // the color of the text
        int textColor = locationsContainer.getResources().getColor(R.color.mv_colors_widgets_bar_locations_shades_display_text_color);

        // the border color/width of the selected circle
        int borderColor = locationsContainer.getResources().getColor(R.color.mv_colors_widgets_bar_locations_shades_selected_border_color);
        int borderWidth = locationsContainer.getResources().getDimensionPixelSize(R.dimen.mv_colors_widgets_bar_locations_shades_selected_border_width);

        if (currentShades != shades)
        {
            // if not, gotta recreate the layout
            locationsContainer.removeAllViews();

            // Each pass adds one row: a number label and then the circle, wrapped in a horizontal
            // layout with the same margin on all four sides.
            ArrayList<ColorCircleView> circles = new ArrayList<>();
            for (int i = 0; i < shades; i++)
            {
                // create the parent which will hold both views and the margins
                LinearLayout parent = new LinearLayout(locationsContainer.getContext());
                parent.setOrientation(LinearLayout.HORIZONTAL);

                // create the text view and add to the parent
                TextView numberView = new TextView(locationsContainer.getContext());
                // Labels are one-based: i = 0 shows "1".
                numberView.setText(Integer.toString(i + 1));
                numberView.setTextColor(textColor);
                numberView.setTypeface(FontProvider.getBoldTypeface(locationsContainer.getContext()));
                // The dimension is already in pixels, so it is applied in px units instead of
                // being scaled as sp.
                numberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                numberView.setGravity(Gravity.CENTER);

                LinearLayout.LayoutParams numberParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                                       LinearLayout.LayoutParams.WRAP_CONTENT);
                numberParams.setMargins(0, 0, textMargin, 0);
                numberParams.gravity = Gravity.CENTER_VERTICAL;

                parent.addView(numberView, numberParams);

                // create color circle view
                final ColorCircleView circle = new ColorCircleView(locationsContainer.getContext());
                circle.setSelectedBorder(borderWidth, borderColor);
                circle.setClickable(true);

                // The loop index is copied to a final local so the click handler can capture it;
                // it stays correct while circles are reused, since reuse happens only when the
                // count is unchanged.
                final int index = i;
                circle.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onCircleClicked(circle, index);
                    }
                });

                LinearLayout.LayoutParams circleParams = new LinearLayout.LayoutParams(circleSize, circleSize);
                circleParams.gravity = Gravity.CENTER_VERTICAL;

                parent.addView(circle, circleParams);

                // create layout params for parent which will exist as a child of the locationsContainer
                LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                                       LinearLayout.LayoutParams.WRAP_CONTENT);

                parentParams.setMargins(margin, margin, margin, margin);

                // add the parent as a child of the locationsContainer w/ those layout params
                locationsContainer.addView(parent, parentParams);

                circles.add(circle);
            }
            // The new list replaces the old one only after every row is built.
            colorCircles = circles;
        }

        // update the colors on the color circle view & the selected circle
        ArrayList<ColorCircleView> circles = colorCircles;
        // The list now has shades circles; each gets the intensity of settings[i] as its fill,
        // while positions past settings.length or with a null entry fall back to fill color 0. A
        // locationIndex outside 0 to shades-1 leaves every circle deselected.
        for (int i = 0; i < circles.size(); i++)
        {
            ColorCircleView circle = circles.get(i);
            if (circle != null)
            {
                // if there is a valid color
                if (i < settings.length && settings[i] != null)
                {
                    circle.setFillColor(settings[i].intensity);
                }
                else
                {
                    // set the default fill color
                    circle.setFillColor(0);
                }

                // select this circle for the user
                if (i == locationIndex)
                {
                    circle.setSelected(true);
                }
                else
                {
                    circle.setSelected(false);
                }
            }
        }

        // The guard returned early for one or fewer locations, so this call always makes the
        // column visible.
        updateLocationsVisibility(locations);
    }

    /**
     * Makes the clicked circle the only selected one, then reports its index with colorType; the
     * highlight changes even when no listener remains.
     */
    private void onCircleClicked(ColorCircleView circle, int index)
    {
        ArrayList<ColorCircleView> circles = colorCircles;

        // deselect all the other circles
        for (int i = 0; i < circles.size(); i++)
        {
            ColorCircleView otherCircle = circles.get(i);
            if (otherCircle != null && otherCircle != circle)
            {
                otherCircle.setSelected(false);
            }
        }

        // select the circle clicked on
        circle.setSelected(true);

        // notify the color select listener
        ColorSelectListener colorSelectListener = colorSelectListenerRef.get();
        if (colorSelectListener != null)
        {
            colorSelectListener.onColorSelected(colorType, index);
        }
    }

    /**
     * Selects only the circle at index without notifying any listener; an index outside the list,
     * such as -1, deselects every circle.
     */
    public void selectCircle(int index)
    {
        ArrayList<ColorCircleView> circles = colorCircles;

        // update the selection of all the circles
        for (int i = 0; i < circles.size(); i++)
        {
            ColorCircleView circleView = circles.get(i);
            if (circleView != null)
            {
                // check if i equals index..if so select otherwise deselect
                circleView.setSelected(i == index);
            }
        }
    }

    /**
     * Called with 0 from the constructor and from the setPalette guard to hide the column.
     */
    private void updateLocationsVisibility(int locations)
    {
        // if there is at most one location, then we should hide the locations container
        if (locations <= 1)
        {
            locationsContainer.setVisibility(View.GONE);
        }
        else
        {
            locationsContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the column whatever the palette holds; a later setPalette call with two or more
     * locations shows it again.
     */
    public void hideLocations()
    {
        locationsContainer.setVisibility(View.GONE);
    }

    public void showIntensity()
    {
        intensityContainer.setVisibility(View.VISIBLE);
    }

    public void hideIntensity()
    {
        intensityContainer.setVisibility(View.GONE);
    }

    /**
     * Rebinds the bar to type, so later changes are reported under it, and moves the bar:
     * intensity 0.374 gives progress round(37.4) = 37.
     */
    public void setIntensity(ProductType type, float intensity)
    {
        currentType = type;

        int progress = Math.round(intensity * 100);
        intensitySeekBar.setProgressAndThumb(progress);
    }

    /**
     * Moves the bar only while type is the one last passed to setIntensity, compared with ==;
     * currentType itself is left unchanged.
     */
    public void setIntensityIfMatches(ProductType type, float intensity)
    {
        if (currentType == type)
        {
            int progress = Math.round(intensity * 100);
            intensitySeekBar.setProgressAndThumb(progress);
        }
    }

    /**
     * Converts progress back to a value between 0 and 1, for example 37 becomes 0.37, and forwards
     * it with currentType. fromUser is not checked, so every change that reaches this callback is
     * forwarded.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        float value = (float) progress / 100.0f;

        IntensityListener listener = intensityListenerRef.get();
        if (listener != null)
        {
            listener.onIntensityChanged(currentType, value);
        }
    }

    /**
     * Logs a main-screen analytics event each time the user starts dragging the bar.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        // track the analytics
        AnalyticsTracker.trackScreenEvent(AnalyticsTracker.AnalyticsScreen.MAIN_SCREEN, 7);
    }

    /**
     * Nothing happens when dragging ends, because onProgressChanged already reported each value as
     * it changed.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }

    /**
     * Replaces any earlier click handler, so only the latest products array is reported. The array
     * is captured by reference, so later changes the caller makes to its contents show up on the
     * next click.
     */
    public void bindRemoveButton(final ProductType[] products)
    {
        removeButton.setClickable(true);
        removeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The listener is notified before the analytics event is logged.
                notifyRemove(products);
                // track the remove action
                AnalyticsTracker.trackScreenEvent(AnalyticsTracker.AnalyticsScreen.MAIN_SCREEN, 6);
            }
        });
    }

    private void notifyRemove(ProductType[] products)
    {
        ColorRemoveListener colorRemoveListener = colorRemoveListenerRef.get();
        if (colorRemoveListener != null)
        {
            colorRemoveListener.onColorsRemoved(products);
        }
    }

    /**
     * Shows or hides the whole panel; the circles column and the intensity part keep their own
     * visibility inside it.
     */
    public void showContainer()
    {
        container.setVisibility(View.VISIBLE);
    }

    public void hideContainer()
    {
        container.setVisibility(View.GONE);
    }
}
