package com.selverel.cyzone.maquilladorvirtual.bars;

import android.content.res.ColorStateList;
import android.support.annotation.UiThread;
import android.util.TypedValue;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selverel.cyzone.maquilladorvirtual.R;
import com.selverel.cyzone.maquilladorvirtual.config.LookDraft;
import com.selverel.cyzone.maquilladorvirtual.utils.AnalyticsTracker;
import com.selverel.cyzone.maquilladorvirtual.utils.FontProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * UI helper to control the main category tab bar. Categories are just text buttons that are
 * generated programmatically. This class does not style the tabs (text sizes, tab height, etc.)
 * beyond the highlight colors and typefaces.
 * <p/>
 * To use:
 * <li>
 * Set tab highlight colors
 * </li>
 * <li>
 * Set Categories. Each category is a text button with text from the category's name
 * </li>
 * <li>
 * Select a default / first category. Callback will be called
 * </li>
 */
public class MainCategoryBar {

    /**
     * Called when a user selects a category tab, or when the tab selection is changed
     * programmatically.
     */
    public interface OnCategorySelectedListener {

        /**
         * Called whenever a category is selected from the main category bar, or if the selection
         * changed programmatically.
         *
         * @param look The Look draft that represents the category that was just selected, or null if
         *             the selection was cleared
         */
        void onCategorySelected(LookDraft look);
    }

    /**
     * Use a weak reference so we don't accidentally end up generating a memory leak
     */
    private final WeakReference<OnCategorySelectedListener> listenerRef;

    private HorizontalScrollView scrollView;
    private LinearLayout categoryContainer;
    private View container;
    private TextView leftText;
    private TextView rightText;
    private View leftPadding;
    private View rightPadding;

    private ArrayList<View> categoryViews = new ArrayList<>();

    // Tells ScrollArrows how far in px to scroll every time the user touches the left or right arrow
    private int scrollDistance;

    /**
     * Controls the left/right scroll arrows that shows up at each end of the scroll view, and
     * scrolling from the arrows
     */
    private final ScrollArrows scrollHelper;

    // Cached based on view resources in the constructor. Applied to the views by applyColors()
    private int selectedTextColor;
    private int textColor;
    private int hoverTextColor;
    private int backgroundColor;
    private float categoryTextSize;

    /**
     * Creates a new MainCategoryBar controller that uses view to render / preserve state.
     *
     * @param view     View that represents the entire look bar panel.
     * @param listener Callback to receive category selection changes to.
     */
    public MainCategoryBar(View view, OnCategorySelectedListener listener) {
        // Cache the scroll distance
        scrollDistance = view.getResources().getDimensionPixelSize(
                R.dimen.mv_main_cat_bar_color_scroll_distance);

        // Cache the listener
        listenerRef = new WeakReference<>(listener);

        // Cache text size
        categoryTextSize = view.getResources().getDimension(R.dimen.mv_main_cat_bar_cat_text_size);

        // Cache widgets
        container = view.findViewById(R.id.mv_main_cat_bar_container);
        scrollView = (HorizontalScrollView) view.findViewById(R.id.mv_main_cat_scrollview);
        categoryContainer = (LinearLayout) view.findViewById(R.id.mv_main_cat_bar_cat_container);
        leftText = (TextView) view.findViewById(R.id.mv_main_cat_bar_left_text_view);
        rightText = (TextView) view.findViewById(R.id.mv_main_cat_bar_right_text_view);
        leftPadding = view.findViewById(R.id.mv_main_cat_bar_left_padding_view);
        rightPadding = view.findViewById(R.id.mv_main_cat_bar_right_padding_view);

        // Cache the default highlight / fill colors
        selectedTextColor = view.getResources().getColor(R.color.mv_main_cat_bar_selected_text_color);
        textColor = view.getResources().getColor(R.color.mv_main_cat_bar_text_color);
        hoverTextColor = view.getResources().getColor(R.color.mv_main_cat_bar_hover_text_color);
        backgroundColor = view.getResources().getColor(R.color.mv_main_cat_bar_background_color);

        // Set up typefaces
        leftText.setTypeface(FontProvider.getBoldTypeface(view.getContext()));
        rightText.setTypeface(FontProvider.getBoldTypeface(view.getContext()));

        // Set up the handler that takes care of letting user know they can scroll the stuff
        scrollHelper = new ScrollArrows(
                scrollView,
                leftText,
                rightText,
                leftPadding,
                rightPadding,
                scrollDistance);

        // Initialize default colors
        applyColors();
    }

    /**
     * Selects a tab by index. A valid index behaves exactly like a user tap, so highlighting, the
     * listener and analytics tracking all run. Any out-of-range index, including -1 or any index
     * while no categories are set, clears every tab and reports null instead.
     */
    @UiThread
    public void selectCategory(int categoryIndex) {
        if (categoryIndex >= 0 && categoryIndex < categoryViews.size()) {
            View view = categoryViews.get(categoryIndex);
            if (view != null) {
                // performClick runs the button's own click handler, so the highlight logic lives
                // in one place. The listener is called synchronously from inside this call.
                view.performClick();
            }
        } else {
            // Deselect everything
            for (View view : categoryViews) {
                if (view != null) {
                    view.setSelected(false);

                    // Deselected buttons go back from bold to regular
                    if (view instanceof TextView) {
                        ((TextView) view).setTypeface(FontProvider.getRegularTypeface(view.getContext()));
                    }
                }
            }

            // Update callback listener to let them know we deselected the category
            OnCategorySelectedListener listener = listenerRef.get();
            if (listener != null) {
                // Deselection always reports null, even if nothing was selected before. A listener
                // has to treat null as "no category" and must not dereference it.
                listener.onCategorySelected(null);
            }
        }
    }

    /**
     * Sets up the colors the main category bar uses for its text tabs. Explicitly not broken up into
     * specific highlight colors for each element since all button states should match. Should be hex
     * colors only, but this is not checked.
     *
     * @param selectedColor The text color to use for a selected button
     * @param textColor     The color to use for unselected buttons
     * @param hoverColor    The color to temporarily use when a button is pressed
     * @param backgroundColor The color to use for the background behind the Look category buttons
     */
    @UiThread
    public void setColors(int selectedColor, int textColor, int hoverColor, int backgroundColor) {
        // Cache the requested colors
        this.selectedTextColor = selectedColor;
        this.textColor = textColor;
        this.hoverTextColor = hoverColor;
        this.backgroundColor = backgroundColor;

        // Apply the colors
        applyColors();
    }

    /**
     * Generates a color state list to match the currently set text colors. State is pressed - > selected - > default
     *
     * @return ColorStateList with a setting for pressed, selected, and default states
     */
    private ColorStateList createTextColorStates() {
        // ColorStateList picks the first state set that matches, so order matters. A tab that is
        // both pressed and selected shows the hover color. The empty set must stay last because it
        // matches every state.
        return new ColorStateList(
                // Define state vectors

                new int[][]{
                        // State: Pressed / temporary highlight
                        new int[]{android.R.attr.state_pressed},
                        // State: Selected / normal highlight
                        new int[]{android.R.attr.state_selected},
                        // State: Unhighlighted color
                        new int[]{},
                },

                // Define colors for each state

                new int[]{
                        // Fill color for pressed / temporary highlight state
                        hoverTextColor,
                        // Fill color for selected / normal highlight state
                        selectedTextColor,
                        // Fill color for unhighlighted color
                        textColor,
                });
    }

    /**
     * Applies current colors to the main category bar UI elements
     */
    private void applyColors() {
        // Apply background color
        container.setBackgroundColor(backgroundColor);

        // Apply category color states
        ColorStateList states = createTextColorStates();
        // Tabs built by a later setCategories copy the colors at build time, so setColors must
        // also recolor the existing tabs here. This runs in the constructor while categoryViews is
        // still empty, and then only the background is applied.
        for (View view : categoryViews) {
            if (view != null) {
                // The category views are all text, so update their text color states
                if (view instanceof TextView) {
                    ((TextView) view).setTextColor(states);
                }
            }
        }
    }

    /**
     * Replaces all tabs with one TextView per non-null LookDraft, in list order. An index passed
     * to selectCategory counts only the non-null entries. For example, [A, null, B] makes B index
     * 1. No tab is selected afterwards, and the listener is not called.
     */
    @UiThread
    public void setCategories(ArrayList<LookDraft> categories) {
        // Cached category views to initialize categoryViews to once built
        ArrayList<View> viewCache = new ArrayList<>();

        // Remove all the old category views
        categoryContainer.removeAllViews();

        // Check if categories was NULL -- invalid look names list
        if (categories == null) {
            // Override IF NULL
            categoryViews = viewCache;

            // Not much else to do...
            return;
        }

        // Resources for appearance
        int padding = categoryContainer.getResources().getDimensionPixelSize(
                R.dimen.mv_main_cat_bar_main_cat_leftright_padding);

        // Generate the state list for the colors
        ColorStateList states = createTextColorStates();

        // Null entries are skipped without adding a placeholder, so categoryViews stays the same
        // size as the container's children.
        for (final LookDraft category : categories) {
            // Validate the category
            if (category == null) {
                // Skip degenerate categories
                continue;
            }

            final TextView catButton = new TextView(categoryContainer.getContext());

            // Enable interaction with this category button
            catButton.setClickable(true);

            // XXX: Even though they look like buttons, these are just text with a background color
            // A TextView is the easiest to control the size and location of this text
            catButton.setPadding(padding, 0, padding, 0);
            // Get uppercase version of category name for this button
            catButton.setText(category.notes != null ? category.notes.toUpperCase() : category.notes);
            // The size is set in raw pixels because categoryTextSize comes from getDimension,
            // which is already converted to px. With the default SP unit it would be scaled a
            // second time.
            catButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, categoryTextSize);
            catButton.setTextColor(states);

            // Start with the regular weight; the button becomes bold once it is selected
            catButton.setTypeface(FontProvider.getRegularTypeface(categoryContainer.getContext()));

            // Add click handler to update the MainCategoryBar when this category button is toggled
            catButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Highlight this button
                    highlightCategory(catButton, category);

                    // Track this event
                    if (category.notes != null) {
                        // Tracking runs only when notes is non-null, because toUpperCase would
                        // throw on null. A tab with null notes shows no text, but it can still be
                        // selected.
                        AnalyticsTracker.trackAction(AnalyticsTracker.AnalyticsScreen.MAIN_SCREEN,
                                3,
                                category.notes.toUpperCase(),
                                "");
                    }
                }
            });

            // Add this category button to the container, and to the list of categories
            categoryContainer.addView(catButton);
            // categoryViews is swapped in only after the loop finishes. Until then,
            // highlightCategory and applyColors keep seeing the previous, consistent list.
            viewCache.add(catButton);
        }

        // Save the list of category views
        categoryViews = viewCache;

        // Slide the scrollview all the way over to the first category
        scrollView.fullScroll(HorizontalScrollView.FOCUS_LEFT);
    }

    /**
     * Keeps exactly one tab selected and bold while all the others are regular. The listener is
     * notified even when the tapped tab was already selected.
     */
    @UiThread
    private void highlightCategory(View view, LookDraft category) {
        // Fail early if the category is invalid
        if (category == null) {
            return;
        }

        // Every button is deselected ... Except this button!
        for (View catButton : categoryViews) {
            if (catButton == null) {
                continue;
            } else if (catButton == view) {
                continue;
            }

            // Do not decorate any of these buttons
            catButton.setSelected(false);
            if (catButton instanceof TextView) {
                ((TextView) catButton).setTypeface(FontProvider.getRegularTypeface(catButton.getContext()));
            }
        }

        // Select the category being toggled on
        view.setSelected(true);
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(FontProvider.getBoldTypeface(view.getContext()));
        }

        // Notify the listener of a category change event
        OnCategorySelectedListener listener = listenerRef.get();
        if (listener != null) {
            listener.onCategorySelected(category);
        }
    }
}
