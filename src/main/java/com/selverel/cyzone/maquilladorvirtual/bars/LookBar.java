/*
 * Shows a horizontal strip of product looks, each a remotely loaded image under a clickable
 * border, and tells a weakly held listener which look was tapped. setLooks rebuilds the strip from
 * scratch and replaces the map from border views to looks, which selectLook and clearSelection
 * then use to highlight a look by key. The strip's container is visible only while that map holds
 * at least one look, so it starts hidden.
 */
package com.selverel.cyzone.maquilladorvirtual.bars;

import android.content.Context;
import android.support.annotation.UiThread;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selverel.cyzone.maquilladorvirtual.R;
import com.selverel.cyzone.maquilladorvirtual.config.CategoryItem;
import com.selverel.cyzone.maquilladorvirtual.config.LookDraft;
import com.selverel.cyzone.maquilladorvirtual.config.ProductLine;
import com.selverel.cyzone.maquilladorvirtual.utils.AnalyticsTracker;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class LookBar
{
    public interface LookBarListener
    {
        void onLookSelected(ProductLine look);
    }

    // weak reference to look bar listener
    private final WeakReference<LookBarListener> listenerRef;

    private View container;
    private HorizontalScrollView scrollView;
    private LinearLayout lookContainer;

    // get the sizes only once
    private int imageWidth;
    private int imageHeight;
    private int imageMargin;

    // map of border views to their looks
    private HashMap<View, ProductLine> viewLookMap = new HashMap<>();

    public LookBar(View root, LookBarListener listener)
    {
        listenerRef = new WeakReference<LookBarListener>(listener);

        this.imageWidth = root.getResources().getDimensionPixelSize(R.dimen.mv_look_bar_look_image_width);
        this.imageHeight = root.getResources().getDimensionPixelSize(R.dimen.mv_look_bar_look_image_height);
        this.imageMargin = root.getResources().getDimensionPixelSize(R.dimen.mv_look_bar_look_image_leftright_margin);

        container = root.findViewById(R.id.mv_look_bar_container);
        scrollView = (HorizontalScrollView) root.findViewById(R.id.mv_look_scrollview);
        lookContainer = (LinearLayout) root.findViewById(R.id.mv_look_bar_look_container);

        // color the background of this container with the indicated background color
        container.setBackgroundColor(root.getResources().getColor(R.color.mv_look_bar_background_color));

        // not showing any looks so hide the container
        updateVisibility();
    }

    /**
     * Must run on the UI thread because it removes and creates views. Null entries in looks are
     * skipped, and a null list or context leaves the map empty, which hides the bar. Any previous
     * selection is lost because the old border views are discarded.
     */
    @UiThread
    public void setLooks(final LookDraft draft, final CategoryItem category, ArrayList<ProductLine> looks)
    {
        // create the map we will place all the views & their associated looks in
        HashMap<View, ProductLine> newViewLookMap = new HashMap<>();

        // remove all the views from the lookContainer
        lookContainer.removeAllViews();

        // get the context
        Context context = lookContainer.getContext();

        // if we have looks to display & a context to create views with
        if (looks != null && context != null)
        {
            // Looks are added left to right in list order.
            for (final ProductLine line : looks)
            {
                if (line != null)
                {
                    FrameLayout frame = new FrameLayout(context);

                    ImageView image = new ImageView(context);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    image.setAdjustViewBounds(true);

                    // Picasso loads line.imageUrl in the background into the image, so the frame
                    // can appear before its picture does.
                    Picasso.with(context).load(line.imageUrl).into(image);

                    FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                                                                        FrameLayout.LayoutParams.MATCH_PARENT);
                    frame.addView(image, imageParams);

                    // The border sits on top of the image in the frame and is the view that
                    // receives clicks and holds the selected state.
                    ImageView border = new ImageView(context);
                    border.setImageResource(R.drawable.mv_look_bar_look_image_border);

                    border.setClickable(true);
                    border.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // The listener is called before analytics, and analytics is logged
                            // only when both the draft notes and the category name are non-null;
                            // the line's brand is sent unchanged.
                            notifyLookSelected(line);

                            // track the look usage
                            if (draft != null && draft.notes != null && category != null && category.name != null)
                            {
                                AnalyticsTracker.trackEvent(AnalyticsTracker.AnalyticsScreen.MAIN_SCREEN,
                                                             2,
                                                             draft.notes.toUpperCase(),
                                                             category.name.toUpperCase(),
                                                             line.lineBrand);
                            }
                        }
                    });

                    FrameLayout.LayoutParams borderParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                                                                         FrameLayout.LayoutParams.MATCH_PARENT);
                    frame.addView(border, borderParams);

                    // Every frame uses the fixed image size read in the constructor, with
                    // horizontal margins only.
                    LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(imageWidth, imageHeight);
                    frameParams.gravity = Gravity.CENTER_VERTICAL;
                    frameParams.setMargins(imageMargin, 0, imageMargin, 0);

                    lookContainer.addView(frame, frameParams);

                    // Keys are the border views, the same views that selectLook marks as selected.
                    newViewLookMap.put(border, line);
                }
            }

            viewLookMap = newViewLookMap;
            updateVisibility();
        }
        else
        {
            viewLookMap = newViewLookMap;
            updateVisibility();
        }
    }

    /**
     * Clears every highlight, then selects the first border whose look key equals look.key
     * ignoring case, so "Rose" matches "ROSE". HashMap order is unspecified, so when several looks
     * share a key, which one is picked is not fixed. A null look or key only clears. The listener
     * is not notified.
     */
    public void selectLook(ProductLine look)
    {
        // first, make sure to clear the selection
        clearSelection();

        // then find the view we are selecting
        if (look != null && look.key != null)
        {
            HashMap<View, ProductLine> viewLookMap = this.viewLookMap;
            for (View view : viewLookMap.keySet())
            {
                if (view != null)
                {
                    ProductLine candidate = viewLookMap.get(view);
                    if (candidate != null && candidate.key != null && candidate.key.equalsIgnoreCase(look.key))
                    {
                        // found a match...so lets select this one
                        view.setSelected(true);
                        view.requestLayout();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Walks the border views in the current map only; views from an earlier setLooks are no longer
     * reached.
     */
    private void clearSelection()
    {
        // loop through all the views & set selected to false
        HashMap<View, ProductLine> viewLookMap = this.viewLookMap;
        for (View view : viewLookMap.keySet())
        {
            if (view != null)
            {
                view.setSelected(false);
                view.requestLayout();
            }
        }
    }

    /**
     * Does nothing if the listener has been garbage collected.
     */
    private void notifyLookSelected(ProductLine look)
    {
        LookBarListener listener = listenerRef.get();
        if (listener != null)
        {
            listener.onLookSelected(look);
        }
    }

    /**
     * Hides the bar until the next setLooks call, which shows it again if any look was added.
     */
    public void hide()
    {
        container.setVisibility(View.GONE);
    }

    private void updateVisibility()
    {
        if (viewLookMap.isEmpty())
        {
            container.setVisibility(View.GONE);
        }
        else
        {
            container.setVisibility(View.VISIBLE);
        }
    }
}
