/*
 * Shows the options of a single category as a horizontal row of tappable labels, one per non-null
 * option, with no merging of equal names. showSubTypes clears and rebuilds the row, scrolls it to
 * the left edge and hides the bar when no label was made. A tap makes that label the only
 * selected, bold one, reports draft, category and option to a weakly held listener, then logs an
 * analytics action. Colors from resources or setColors become a pressed/selected/default color
 * state list applied to every label.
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

public class SubTypeBar {
    /**
     * Weak, so a collected listener means taps change the selection only.
     */
    private final WeakReference<SubTypeListener> listener;
    private View container;
    private HorizontalScrollView scrollView;
    private LinearLayout subTypeContainer;
    private TextView leftText;
    private TextView rightText;
    private View leftPadding;
    private View rightPadding;
    private int selectedColor;
    private int textColor;
    private int hoverColor;
    private int backgroundColor;
    private int scrollDistance;
    private float textSize;

    /**
     * Current labels in container order; replaced whole by showSubTypes and read by applyColors,
     * selectSubType and updateVisibility.
     */
    private ArrayList<View> subTypeViews = new ArrayList<>();

    /**
     * Created once over the scroll view and edge views; not called again here.
     */
    private final ScrollArrows scroller;

    public SubTypeBar(View rootView, SubTypeListener subTypeListener) {
        scrollDistance = rootView.getResources().getDimensionPixelSize(R.dimen.mv_sub_type_bar_color_scroll_distance);
        listener = new WeakReference<>(subTypeListener);

        textSize = rootView.getResources().getDimension(R.dimen.mv_sub_type_bar_cat_text_size);

        container = rootView.findViewById(R.id.mv_sub_type_bar_container);

        scrollView = (HorizontalScrollView) rootView.findViewById(R.id.mv_sub_type_scrollview);
        subTypeContainer = (LinearLayout) rootView.findViewById(R.id.mv_sub_type_bar_sub_type_container);
        leftText = (TextView) rootView.findViewById(R.id.mv_sub_type_bar_left_text_view);
        rightText = (TextView) rootView.findViewById(R.id.mv_sub_type_bar_right_text_view);
        leftPadding = rootView.findViewById(R.id.mv_sub_type_bar_left_padding_view);
        rightPadding = rootView.findViewById(R.id.mv_sub_type_bar_right_padding_view);
        selectedColor = rootView.getResources().getColor(R.color.mv_sub_type_bar_selected_text_color);
        textColor = rootView.getResources().getColor(R.color.mv_sub_type_bar_text_color);
        hoverColor = rootView.getResources().getColor(R.color.mv_sub_type_bar_hover_text_color);
        backgroundColor = rootView.getResources().getColor(R.color.mv_sub_type_bar_background_color);

        leftText.setTypeface(FontProvider.getBoldTypeface(rootView.getContext()));
        rightText.setTypeface(FontProvider.getBoldTypeface(rootView.getContext()));
        scroller = new ScrollArrows(scrollView, leftText, rightText, leftPadding, rightPadding, scrollDistance);


        // No labels exist yet, so only the background is set and the bar starts hidden.
        applyColors();
        updateVisibility();
    }

    @UiThread
    public void setColors(int selectedColor, int textColor, int hoverColor, int backgroundColor) {
        this.selectedColor = selectedColor;
        this.textColor = textColor;
        this.hoverColor = hoverColor;
        this.backgroundColor = backgroundColor;
        applyColors();
    }

    /**
     * First matching state set wins: pressed beats selected, and the empty set is the default for
     * any state.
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

        for (View view : subTypeViews) {
            if (view != null && view instanceof TextView) {
                ((TextView) view).setTextColor(textColors);
            }
        }
    }

    /**
     * Options [Matte, null, Gloss] give two labels, MATTE and GLOSS, in option order, none
     * selected.
     */
    @UiThread
    public void showSubTypes(final LookDraft draft, final CategoryItem category) {
        final ArrayList<View> newSubTypeViews = new ArrayList<>();
        subTypeContainer.removeAllViews();

        // Clearing happens first, so a null category or null options leaves an empty, hidden bar.
        if (category == null || category.options == null) {
            subTypeViews = newSubTypeViews;
            updateVisibility();
            return;
        }

        final ArrayList<Option> options = category.options;

        int subCatPadding = subTypeContainer.getResources().getDimensionPixelSize(R.dimen.mv_sub_type_bar_sub_type_leftright_padding);

        final ColorStateList textColors = createTextColors();

        for (final Option option : options) {
            if (option == null) {
                continue;
            }

            final TextView textView = new TextView(subTypeContainer.getContext());
            textView.setClickable(true);
            textView.setPadding(subCatPadding, 0, subCatPadding, 0);
            // A null name stays null rather than being upper-cased.
            textView.setText(option.name == null ? option.name : option.name.toUpperCase());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textView.setTextColor(textColors);
            textView.setTypeface(FontProvider.getRegularTypeface(subTypeContainer.getContext()));

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        selectSubType(textView, draft, category, option);
                    // The logged detail joins both names with a slash: category Lips and option
                    // Red give LIPS/RED. It is sent only when notes and both names are non-null.
                    if (draft != null && draft.notes != null && category != null && category.name != null && option != null && option.name != null) {
                        AnalyticsTracker.trackAction(AnalyticsTracker.AnalyticsScreen.MAIN_SCREEN, 5, draft.notes.toUpperCase(), category.name.toUpperCase() + "/" + option.name.toUpperCase());
                    }
                }
            });

            subTypeContainer.addView(textView);
            newSubTypeViews.add(textView);
        }

        // Swapped in after the loop so the list matches the container's children.
        subTypeViews = newSubTypeViews;
        // Every rebuild starts scrolled to the left edge.
        scrollView.fullScroll(HorizontalScrollView.FOCUS_LEFT);
        updateVisibility();
    }

    /**
     * Returns on a null option; otherwise it unselects and un-bolds every other label, then
     * selects and bolds this one, so at most one label is selected before the listener is told.
     */
    @UiThread
    private void selectSubType(View textView, LookDraft draft, CategoryItem category, Option option) {
        if (option == null) {
            return;
        }

        for (View view : subTypeViews) {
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

        // Null once the listener has been collected, and then no callback is made.
        final SubTypeListener callback = listener.get();

        if (callback != null) {
            callback.onSubTypeSelected(draft, category, option);
        }
    }

    /**
     * GONE, so an empty bar takes no layout space.
     */
    private void updateVisibility() {
        if (subTypeViews.isEmpty()) {
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
        }
    }

    public interface SubTypeListener {
        void onSubTypeSelected(LookDraft draft, CategoryItem category, Option subType);
    }
}
