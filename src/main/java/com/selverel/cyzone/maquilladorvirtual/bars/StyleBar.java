package com.selverel.cyzone.maquilladorvirtual.bars;

import android.view.View;
import android.widget.LinearLayout;

import com.selverel.cyzone.maquilladorvirtual.R;
import com.selverel.cyzone.maquilladorvirtual.config.CategoryItem;
import com.selverel.cyzone.maquilladorvirtual.config.LookDraft;
import com.selverel.cyzone.maquilladorvirtual.config.Option;
import com.selverel.cyzone.maquilladorvirtual.config.ProductType;
import com.selverel.cyzone.maquilladorvirtual.utils.AnalyticsTracker;
import com.selverel.cyzone.maquilladorvirtual.widgets.StyleImageView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Helper class to handle generating the style bars and important events
 *
 * To use:
 * <ol>
 * <li>Construct the StyleBar and wait until user selects an option</li>
 * <li>Call {@link #setStyles(LookDraft, CategoryItem, Option, ProductType, int[])} to generate the style images for a particular category and option</li>
 * </ol>
 */
public class StyleBar {
    // Style thumbnail resources for each ProductType that has styles
    private static final int[] EYESHADOW_RES = {
            R.drawable.eyeshadow0,
            R.drawable.eyeshadow1,
            R.drawable.eyeshadow2,
            R.drawable.eyeshadow3,
    };
    /**
     * The position of each entry is its style index. An exception index or a selectStyle argument
     * refers to a position in this array.
     */
    private static final int[] EYELINER_RES = {
            R.drawable.eyeliner0,
            R.drawable.eyeliner1,
            R.drawable.eyeliner2,
            R.drawable.eyeliner3,
    };
    private static final int[] MASCARA_RES = {
            R.drawable.mascara0,
            R.drawable.mascara1,
            R.drawable.mascara2,
            R.drawable.mascara3,
    };

    // Cached weak reference since the style bar will reference the StyleListener delegate
    private final WeakReference<StyleListener> listenerRef;

    /**
     * The container view for the entire style bar. Uses this to toggle the style bar on / off
     */
    private View container;

    /**
     * The container that views are generated inside of
     */
    private LinearLayout styleContainer;

    /**
     * Keeps track of the data needed for each style thumbnail
     */
    private HashMap<Integer, View> styleViews = new HashMap<>();

    /**
     * Cache the ProductType since some callbacks will want to know what style / style type is being
     * handled. It's a lightweight way to keep track of what category (eyeshadow, eyeliner, etc.) is
     * being selected.
     */
    private ProductType selectedStyleType = ProductType.NONE;

    /**
     * Implement this interface to be notified when a style is selected
     */
    public interface StyleListener {
        /**
         * Called when the user selects a style from the panel, or when a style is selected through
         * {@link #selectStyle(int)}. Not called if the StyleBar is just populated with styles.
         *
         * @param type Category of style that was selected
         * @param styleIndex The style index of the image that was selected
         */
        void onStyleSelected(ProductType type, int styleIndex);
    }

    /**
     * Creates a new StyleBar using the given view as the master container view.
     *
     * @param view Root view for the entire fragment / activity
     * @param listener Callback to report result style selections
     */
    public StyleBar(View view, StyleListener listener) {
        // Save listener as a weak reference
        listenerRef = new WeakReference<>(listener);

        // Get widget views
        container = view.findViewById(R.id.mv_style_bar_container);
        styleContainer = (LinearLayout) view.findViewById(R.id.mv_style_bar_style_container);

        // Set the background color of the style bar itself
        container.setBackgroundColor(view.getResources().getColor(R.color.mv_style_bar_background_color));

        // Update the visibility according to the current style
        updateVisibility();
    }

    /**
     * A null or empty exceptions array allows every index. Otherwise the array works as a
     * whitelist: only indexes it lists are built. For example, {0,2} keeps styles 0 and 2.
     */
    private boolean isAllowed(int index, int[] exceptions) {
        // Default value is allowed if exceptions is null / empty
        boolean allowed = true;

        // Go through the list of exceptions
        if (exceptions != null && exceptions.length > 0) {
            // Default is not allowed if there are exceptions
            allowed = false;

            // Check if the current index is allowed
            for (int exception : exceptions) {
                if (index == exception) {
                    allowed = true;
                    break;
                }
            }
        }

        return allowed;
    }

    /**
     * Keys are the original resource indexes, so skipped indexes leave gaps. With exceptions
     * {1,3}, the keys are 1 and 3, not 0 and 1.
     */
    private void buildStyleViews(final LookDraft look, final CategoryItem category, final Option option, int[] res, int[] exceptions) {
        // Cache the new styleViews here so we only update styleViews after
        // all the styleViews are created
        HashMap<Integer, View> styleViews = new HashMap<>();

        // Need to cache the style type explicitly to pass into the on click handler
        final ProductType type = selectedStyleType;

        // Cache the style image properties that we need to construct the image
        final int selectedStroke = styleContainer.getResources().getDimensionPixelSize(
                R.dimen.mv_style_bar_style_selected_stroke_width);
        final int selectedStrokeColor = styleContainer.getResources().getColor(
                R.color.mv_style_bar_style_selected_color);
        final int topBottom = styleContainer.getResources().getDimensionPixelSize(
                R.dimen.mv_style_bar_style_topbottom_margin);
        final int leftRight = styleContainer.getResources().getDimensionPixelSize(
                R.dimen.mv_style_bar_style_leftright_margin);

        for (int i = 0; i < res.length; i++) {
            // Only make the image view if the current index is allowed by the given list
            if (isAllowed(i, exceptions)) {
                final StyleImageView img = new StyleImageView(styleContainer.getContext());
                img.setImageResource(res[i]);
                img.setAdjustViewBounds(true);
                img.setStroke(selectedStroke, selectedStrokeColor);
                img.setClickable(true);

                // Need local index stored as a final variable so we can pass it into the onClick handler
                final int index = i;

                // Add the click handler to update the style selection
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onStyleClicked(img, type, index);

                        // Track this event along with category info
                        if (look != null && look.notes != null && category != null && category.name != null) {
                            // Tracking happens when the look and category names are present. The
                            // reported label is the category and the bound option, or the category
                            // again when none is bound: for example "SOMBRAS/DUO-2" for index 1,
                            // because it is numbered from 1.
                            AnalyticsTracker.trackAction(AnalyticsTracker.AnalyticsScreen.MAIN_SCREEN,
                                    5,
                                    look.notes,
                                    category.name.toUpperCase() + "/" + (option != null ? option.name : category.name).toUpperCase() + "-" + Integer.toString(index + 1));
                        }
                    }
                });

                // Add this view to the container
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParams.setMargins(leftRight, topBottom, leftRight, topBottom);
                styleContainer.addView(img, layoutParams);

                // Add the new view info to the style views
                styleViews.put(i, img);
            }
        }

        // Save the style views
        this.styleViews = styleViews;
    }

    /**
     * Selects the style image button and updates the UI accordingly. If the style index provided is
     * invalid, do nothing.
     * @param styleIndex The index of the style to select.
     */
    public void selectStyle(int styleIndex) {

        // An index that was never built, or that was excluded by exceptions, does nothing and does
        // not notify the listener.
        if(styleViews.containsKey(styleIndex)) {
            // Try to get the style view and select it
            View view = styleViews.get(styleIndex);

            if (view != null) {
                // Run the same handling as a click on the view
                onStyleClicked(view, selectedStyleType ,styleIndex);
            }
        }
    }
    
    /**
     * Changes only the selection state and never notifies the listener. Use this to reflect
     * existing state without firing the callback again. An unknown index leaves every style
     * deselected.
     */
    public void highlightStyle(final int styleIndex){
        for(int index : styleViews.keySet()) {
            final View view = styleViews.get(index);
            if(view != null){
                view.setSelected(false);
            }
        }

        if(styleViews.containsKey(styleIndex)) {
            View view = styleViews.get(styleIndex);
            if (view != null) {
                view.setSelected(true);
            }
        }
    }

    /**
     * Generates the styles bar, but only if the style type matches a valid option with styles to be
     * selected. Otherwise all styles are cleared and the current selected style is reset.
     * @param look The look that contains the category and option data
     * @param category The category to select from, or null if not currently binded
     * @param option Option that styles are being drawn for, or null if not currently binded
     * @param type The style type to look for and search
     * @param exceptions Indexes of styles that may be added to the panel; all are added if null or empty
     */
    public void setStyles(LookDraft look, CategoryItem category, Option option, ProductType type, int[] exceptions) {
        // Cache the new style type
        selectedStyleType = type;

        // Remove all of the current styles
        styleContainer.removeAllViews();
        // styleViews is cleared before the switch so that types without styles end up with no
        // selectable views.
        styleViews = new HashMap<>();

        // Build out the new style views for the new style type
        switch (type) {
            case EYESHADOW:
                buildStyleViews(look, category, option, EYESHADOW_RES, exceptions);
                break;

            case EYELINER:
                buildStyleViews(look, category, option, EYELINER_RES, exceptions);
                break;

            case MASCARA:
                buildStyleViews(look, category, option, MASCARA_RES, exceptions);
                break;

            // Any type without thumbnails leaves the bar empty. updateVisibility then hides the
            // bar.
            default:
                break;
        }

        // Update the bar visibility before returning
        updateVisibility();
    }

    /**
     * Common click handler that is set up when the styles are initialized. Not expected to be used
     * for adding new styles. This handler will:
     * <ul>
     * <li>
     * Mark all of the thumbnails as non-selected
     * </li>
     * <li>
     * Mark the given view as selected
     * </li>
     * <li>
     * Notify the listener that a new style has been selected
     * </li>
     * </ul>
     *
     * @param view The view that was clicked / pressed / touched
     * @param type The category of style that view belongs to
     * @param index The style index that the current view represents
     */
    private void onStyleClicked(View view, ProductType type, int index) {
        // Unselect the other views
        for (View otherStyleView : styleViews.values()) {
            if (otherStyleView != null) {
                otherStyleView.setSelected(false);
            }
        }

        // Select this view
        view.setSelected(true);

        // Notify the style listener of the change
        StyleListener listener = listenerRef.get();
        if (listener != null) {
            listener.onStyleSelected(type, index);
        }
    }

    /**
     * Update the visibility of the container, depending on if the chosen option has any valid style
     * data to display (currently this is just eyeshadow, eyeliner, mascara). All other options will
     * hide the style bar.
     */
    private void updateVisibility() {
        // This list of types must stay in step with the cases in setStyles. A type that is built
        // but not listed here would stay hidden.
        if (selectedStyleType == ProductType.EYESHADOW || selectedStyleType == ProductType.EYELINER
        || selectedStyleType == ProductType.MASCARA) {
            container.setVisibility(View.VISIBLE);
        } else {
            container.setVisibility(View.GONE);
        }
    }
}
