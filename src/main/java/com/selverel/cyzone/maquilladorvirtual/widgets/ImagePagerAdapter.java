/*
 * Supplies up to three ViewPager pages, each a new ImageView that Picasso fills from a URL.
 * setUrls replaces the list and notifies the pager. instantiateItem tags each view with its
 * position and records the URL it loaded in viewUrls, and destroyItem removes that record. After a
 * change, getItemPosition compares a view's recorded URL with the current URL at its tagged
 * position, so only pages whose URL changed are rebuilt.
 */
package com.selverel.cyzone.maquilladorvirtual.widgets;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class ImagePagerAdapter extends PagerAdapter {

    ArrayList<String> urls = new ArrayList<String>();
    /**
     * Maps each live page view to the URL it loaded; getItemPosition reads it to tell whether a
     * page is stale.
     */
    HashMap<View,String> viewUrls = new HashMap<View, String>();

    public void setUrls( String[] values )
    {
        urls.clear();
        if( values != null ) {
            // Only the first three array slots are read, and empty ones are skipped, so later URLs
            // move forward: {"a", "", "b", "c"} gives [a, b] because "c" sits in slot 3.
            for( int i = 0; i < 3; ++i )
            {
                if( i < values.length && !TextUtils.isEmpty(values[i]) )
                {
                    urls.add(values[i]);
                }
            }
        }
        // With null the list is cleared, and the pager is notified of that too.
        notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        Context context = container.getContext();
        ImageView imageView = new ImageView(context);
        // The tag is the only link from a view back to its list index when getItemPosition is
        // called later.
        imageView.setTag( position );
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        String url = urls.get(position);
        if( url != null ) {

            Picasso.with(context).load(url).into(imageView);

            this.viewUrls.put(imageView, url);
        }
        container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view)
    {
        container.removeView((View) view);
        this.viewUrls.remove(view);
    }

    @Override
    public int getCount()
    {
        // setUrls adds only non-empty URLs and at most three, so this count equals urls.size().
        int count = 0;
        for( String url : urls ) {
            if( !TextUtils.isEmpty(url) ) {
                ++count;
            }
        }
        return Math.min(3, count);
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }

    @Override
    public int getItemPosition( Object object )
    {
        View view = (View)object;
        Integer ipos = (Integer)view.getTag();
        // A tag past the end of a shortened list means the page no longer exists, so the pager
        // must remove it.
        if( ipos != null && ipos >= 0 && ipos < urls.size() )
        {
            String url = urls.get(ipos);
            String potentialUrl = this.viewUrls.get(view);
            // The match ignores case, so "A.jpg" against "a.jpg" keeps the existing page.
            if( !TextUtils.isEmpty(url) && !TextUtils.isEmpty(potentialUrl) && url.equalsIgnoreCase(potentialUrl) ) {
                return ipos;
            }
            else {
                return POSITION_NONE;
            }
        }
        else
        {
            return POSITION_NONE;
        }
    }
}
