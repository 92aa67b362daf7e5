/*
 * Supplies a list or grid with one square thumbnail per asset path: each row's view is an
 * ImageView whose drawable loads the named asset through an AssetResolver built from the context's
 * AssetManager. The constructor fixes the path array and getCount sizes the list from it. getView
 * looks up the path by position, reuses recycled views and styles only newly created ones.
 */
package com.selverel.libs.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.selverel.libs.bitmap.AssetResolver;
import com.selverel.libs.graphics.ReloadableBitmapDrawable;
import com.selverel.utils.DeviceInfo;

public class AssetImageAdapter extends BaseAdapter {


    private Context context;

    String[] assetFiles;

    private static final String TAG = "AssetImageAdapter";


    /**
     * Rejects a null array, and any null element, with NullPointerException up front, so getView
     * can index and open every entry without null checks; the array is kept by reference, not
     * copied.
     */
    public AssetImageAdapter(Context ctx, String[] assets) {
        this.context = ctx;
        if (assets == null) {
            throw new NullPointerException("assetFiles suplied is null");
        }

        assetFiles = assets;
        for (String file : assetFiles) {
            if (file == null) {
                throw new NullPointerException("element in assetFiles is null");
            }
        }
    }

    /**
     * Counts the non-null entries first to size the result, then copies them across in their
     * original order; for {"a", null, "b"} the count is 2 and the result is {"a", "b"}.
     */
    public static String[] removeNulls(String[] str) {
        int nulls = 0;
        for (int i = 0; i < str.length; ++i) {
            if (str[i] != null) {
                nulls += 1;
            }
        }

        String[] n = new String[nulls];

        int j = 0;
        for (int i = 0; i < str.length; ++i) {
            if (str[i] != null) {
                n[j] = str[i];
                j += 1;
            }
        }

        return n;
    }

    @Override
    public int getCount() {
        return (assetFiles == null ? 0 : assetFiles.length);
    }

    @Override
    public Object getItem(int position) {
        // Returns the position boxed as an Integer, not the asset path.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Side length in pixels of each new thumbnail: twice DeviceInfo.getDotsPerCm(), truncated to
     * int when the adapter is constructed.
     */
    public int thumbSize = (int) (2 * DeviceInfo.getDotsPerCm());

    public ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView i;

        int thumb = thumbSize;

        if (convertView == null) {
            // if it's not recycled, initialize some attributes
            i = new ImageView(parent.getContext());

            // Size, scale type and padding are set only on freshly created views, so later changes
            // to thumbSize or scaleType are not applied to recycled views; requestSize below still
            // picks up the new thumbSize.
            i.setLayoutParams(new AbsListView.LayoutParams(thumb, thumb));
            i.setScaleType(scaleType);
            i.setPadding(5, 5, 5, 5);
        }
        else {
            i = (ImageView) convertView;
        }

        String asset = assetFiles[position];

        AssetResolver res = AssetResolver.forAsset(asset, context.getAssets());

        ReloadableBitmapDrawable d = new ReloadableBitmapDrawable(res);
        // The requested size is the pixel area, not the side: a thumbSize of 100 gives 10000.
        d.requestSize = thumb * thumb;

        i.setImageDrawable(d);

        return i;
    }

}
