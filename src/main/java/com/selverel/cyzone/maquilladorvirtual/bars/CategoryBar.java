/*
 * Builds a horizontal strip of tappable text labels: either one per step of a draft
 * (showCollection) or one per distinct option name across a list of categories (showSubTypes).
 * Each show call clears the container, rebuilds the label list, scrolls back to the left edge and
 * hides the whole bar when no label was made. Tapping a label makes it the only selected, bold
 * label, forwards the choice to a weakly held listener and then logs an analytics action. The four
 * colors live in fields and become a pressed/selected/default color state list, applied to the
 * current labels and to each new one.
 */
package com.selverel.cyzone.maquilladorvirtual.bars;

import android.content.res.ColorStateList;
import android.support.annotation.UiThread;
import android.util.TypedValue;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selverel.cyzone.maquilladorvirtual.R;
import com.selverel.cyzone.maquilladorvirtual.config.CategoryItem;
import com.selverel.cyzone.maquilladorvirtual.config.LookDraft;
import com.selverel.cyzone.maquilladorvirtual.config.Option;
import com.selverel.cyzone.maquilladorvirtual.utils.AnalyticsTracker;
import com.selverel.cyzone.maquilladorvirtual.utils.FontProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CategoryBar {

    /**
     * Held weakly so the bar does not keep the listener alive; once it is collected, taps still
     * update the selection but no callback is made.
     */
    private final WeakReference<CategoryListener> listener;
    private View container;
    private HorizontalScrollView scrollView;
    private LinearLayout catContainer;
    private TextView leftText;
    private TextView rightText;
    private View leftPadding;
    private View rightPadding;
    private int selectedColor;
    private int textColor;
    private int hoverColor;
    private int backgroundColor;
    /**
     * Pixel value read from a dimension resource and passed only to ScrollArrows.
     */
    private int scrollDistance;
    private float textSize;

    /**
     * Labels currently shown, in the same order as catContainer's children; each show call
     * replaces the whole list, and applyColors, the select methods and updateVisibility read it.
     */
    private ArrayList<View> categoryViews = new ArrayList<>();

    /**
     * Built once in the constructor over the scroll view and the edge text and padding views; this
     * class makes no further calls on it.
     */
    private final ScrollArrows scroller;

    public CategoryBar(View rootView, CategoryListener categoryListener) {
        scrollDistance = rootView.getResources().getDimensionPixelSize(R.dimen.mv_sub_cat_bar_color_scroll_distance);
        listener = new WeakReference<>(categoryListener);

        textSize = rootView.getResources().getDimension(R.dimen.mv_sub_cat_bar_cat_text_size);

        container = rootView.findViewById(R.id.mv_sub_cat_bar_container);

        scrollView = (HorizontalScrollView) rootView.findViewById(R.id.mv_sub_cat_scrollview);
        catContainer = (LinearLayout) rootView.findViewById(R.id.mv_sub_cat_bar_cat_container);
        leftText = (TextView) rootView.findViewById(R.id.mv_sub_cat_bar_left_text_view);
        rightText = (TextView) rootView.findViewById(R.id.mv_sub_cat_bar_right_text_view);
        leftPadding = rootView.findViewById(R.id.mv_sub_cat_bar_left_padding_view);
        rightPadding = rootView.findViewById(R.id.mv_sub_cat_bar_right_padding_view);
        selectedColor = rootView.getResources().getColor(R.color.mv_sub_cat_bar_selected_text_color);
        textColor = rootView.getResources().getColor(R.color.mv_sub_cat_bar_text_color);
        hoverColor = rootView.getResources().getColor(R.color.mv_sub_cat_bar_hover_text_color);
        backgroundColor = rootView.getResources().getColor(R.color.mv_sub_cat_bar_background_color);

        leftText.setTypeface(FontProvider.getBoldTypeface(rootView.getContext()));
        rightText.setTypeface(FontProvider.getBoldTypeface(rootView.getContext()));
        scroller = new ScrollArrows(scrollView, leftText, rightText, leftPadding, rightPadding, scrollDistance);

        // categoryViews is still empty here, so applyColors only sets the background, and
        // updateVisibility hides the bar until a show call adds labels.
        applyColors();
        updateVisibility();
    }

    /**
     * Replaces all four colors and re-applies them at once to the background and every existing
     * label; labels built later get them through createTextColors.
     */
    @UiThread
    public void setColors(int selectedColor, int textColor, int hoverColor, int backgroundColor) {
        this.selectedColor = selectedColor;
        this.textColor = textColor;
        this.hoverColor = hoverColor;
        this.backgroundColor = backgroundColor;
        applyColors();
    }

    /**
     * ColorStateList takes the first state set that matches, so a label both pressed and selected
     * shows hoverColor; the empty last set matches any state and gives textColor.
     */
    private ColorStateList createTextColors() {
        //Pressed, Selected, Default
        final int [][] states = new int[][] {
                new int [] { android.R.attr.state_pressed},
                new int [] { android.R.attr.state_selected },
                new int [] { }
        };

        return new ColorStateList(
                states,
                new int [] {hoverColor, selectedColor, textColor});
    }

    private void applyColors() {
        container.setBackgroundColor(backgroundColor);

        final ColorStateList textColors = createTextColors();

        for (View view : categoryViews) {
            if (view != null && view instanceof TextView) {
                ((TextView) view).setTextColor(textColors);
            }
        }
    }

    /**
     * Shows one label per non-null step of the draft, in step order, with no label selected at
     * first.
     */
    @UiThread
    public void showCollection(final LookDraft draft) {
        final ArrayList<View> newCategoryViews = new ArrayList<>();
        // Old labels are removed before the null check, so a null draft or null steps leaves the
        // bar empty and hidden.
        catContainer.removeAllViews();

        final ArrayList<CategoryItem> categories = (draft != null ? draft.steps : null);

        if (categories == null) {
            categoryViews = newCategoryViews;
            updateVisibility();
            return;
        }

        int subCatPadding = catContainer.getResources().getDimensionPixelSize(R.dimen.mv_sub_cat_bar_sub_cat_leftright_padding);

        final ColorStateList textColors = createTextColors();

        // Null steps get no label, so the label count can be lower than the step count; three
        // steps with one null give two labels.
        for (final CategoryItem category : categories) {
            if (category == null) {
                continue;
            }

            final TextView textView = new TextView(catContainer.getContext());
            textView.setClickable(true);
            textView.setPadding(subCatPadding, 0, subCatPadding, 0);
            // A null name is passed through as null instead of being upper-cased.
            textView.setText(category.name == null ? category.name : category.name.toUpperCase());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textView.setTextColor(textColors);
            textView.setTypeface(FontProvider.getRegularTypeface(catContainer.getContext()));

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each handler captures its own label and category; selection and the listener
                    // callback happen before the analytics call.
                    selectCategory(textView, draft, category);
                    if (draft != null && draft.notes != null && category != null && category.name != null) {
                        // Logged only when the draft's notes and the category name are both
                        // non-null, with both upper-cased.
                        AnalyticsTracker.trackAction(AnalyticsTracker.AnalyticsScreen.MAIN_SCREEN, 4, draft.notes.toUpperCase(), category.name.toUpperCase());
                    }
                }
            });

            catContainer.addView(textView);
            newCategoryViews.add(textView);
        }

        // Swapped in only after the loop, so the list always matches the container's children.
        categoryViews = newCategoryViews;
        // Every rebuild returns the strip to its left edge.
        scrollView.fullScroll(HorizontalScrollView.FOCUS_LEFT);
        updateVisibility();
    }

    /**
     * Compares by name only, treating two null names as equal. The list only ever holds
     * options that passed the null check in showSubTypes.
     */
    private boolean containsSubType(Option option, ArrayList<Option> options) {
        // Linear scan, so building n distinct labels costs on the order of n² name comparisons.
        for (Option o : options) {
            if (o.name == null ? option.name == null : o.name.equals(option.name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Flattens the options of all given categories into one row, keeping the first option for each
     * name, in category order then option order. Categories A {Red, Blue} and B {Blue, Green} give
     * RED, BLUE, GREEN, and tapping BLUE reports category A with A's option.
     */
    @UiThread
    public void showSubTypes(final LookDraft draft, final ArrayList<CategoryItem> categories) {
        final ArrayList<View> newCategoryViews = new ArrayList<>();
        catContainer.removeAllViews();

        // Only a null list returns early; a list with no usable options still reaches
        // updateVisibility below with an empty list and hides the bar.
        if (categories == null) {
            categoryViews = newCategoryViews;
            updateVisibility();
            return;
        }

        int subCatPadding = catContainer.getResources().getDimensionPixelSize(R.dimen.mv_sub_cat_bar_sub_cat_leftright_padding);

        final ColorStateList textColors = createTextColors();

        final ArrayList<Option> existingOptions = new ArrayList<>();

        for (final CategoryItem category : categories) {
            // Categories with null options add nothing and are not checked further.
            if (category == null || category.options == null) {
                continue;
            }

            for (final Option option : category.options) {
                if (option == null) {
                    continue;
                }

                // Options with an already shown name are listed once
                if (containsSubType(option, existingOptions)) {
                    continue;
                }

                final TextView textView = new TextView(catContainer.getContext());
                textView.setClickable(true);
                textView.setPadding(subCatPadding, 0, subCatPadding, 0);
                textView.setText(option.name == null ? option.name : option.name.toUpperCase());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                textView.setTextColor(textColors);
                textView.setTypeface(FontProvider.getRegularTypeface(catContainer.getContext()));

                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener receives the full categories list together with the
                        // category that first supplied this name.
                        selectSubType(textView, draft, categories, category, option);
                        if (draft != null && draft.notes != null && option != null && option.name != null) {
                            AnalyticsTracker.trackAction(AnalyticsTracker.AnalyticsScreen.MAIN_SCREEN, 4, draft.notes.toUpperCase(), option.name.toUpperCase());
                        }
                    }
                });

                catContainer.addView(textView);
                newCategoryViews.add(textView);
                // Recorded only after its label is made, so later options are compared against
                // names actually shown.
                existingOptions.add(option);
            }
        }

        categoryViews = newCategoryViews;
        scrollView.fullScroll(HorizontalScrollView.FOCUS_LEFT);
        updateVisibility();
    }

    /**
     * Returns before any change when category is null. Otherwise it clears selection and bold from
     * every other label, then selects and bolds the tapped one, so at most one label is selected;
     * the selected state picks selectedColor from the color state list.
     */
    @UiThread
    private void selectCategory(View textView, LookDraft draft, CategoryItem category) {
        if (category == null) {
            return;
        }

        for (View view : categoryViews) {
            if (view != null && view != textView) {
                view.setSelected(false);

                if (view instanceof TextView) {
                    ((TextView)view).setTypeface(FontProvider.getRegularTypeface(view.getContext()));
                }
            }
        }

        textView.setSelected(true);

        if (textView instanceof TextView) {
            ((TextView)textView).setTypeface(FontProvider.getBoldTypeface(textView.getContext()));
        }

        // Null when the listener has been garbage collected.
        final CategoryListener callback = listener.get();

        if (callback != null) {
            callback.onCategorySelected(draft, category);
        }
    }

    /**
     * Same selection steps as selectCategory, but it returns on a null option and reports through
     * onSubTypeSelected.
     */
    @UiThread
    private void selectSubType(View textView, LookDraft draft, ArrayList<CategoryItem> categories, CategoryItem category, Option option) {
        if (option == null) {
            return;
        }

        for (View view : categoryViews) {
            if (view != null && view != textView) {
                view.setSelected(false);

                if (view instanceof TextView) {
                    ((TextView)view).setTypeface(FontProvider.getRegularTypeface(view.getContext()));
                }
            }
        }

        textView.setSelected(true);

        if (textView instanceof TextView) {
            ((TextView)textView).setTypeface(FontProvider.getBoldTypeface(textView.getContext()));
        }

        final CategoryListener callback = listener.get();

        if (callback != null) {
            callback.onSubTypeSelected(draft, categories, category, option);
        }
    }

    /**
     * GONE rather than INVISIBLE, so an empty bar takes no room in the layout.
     */
    private void updateVisibility() {
        if (categoryViews.isEmpty()) {
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The implementer must keep its own strong reference, since the bar holds it only weakly.
     */
    public interface CategoryListener {
        void onCategorySelected(LookDraft draft, CategoryItem category);

        void onSubTypeSelected(LookDraft draft, ArrayList<CategoryItem> step, CategoryItem category, Option shader);
    }
}
