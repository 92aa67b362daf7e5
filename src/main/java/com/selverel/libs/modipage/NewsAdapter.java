/*
 * Feeds a list of news items into list rows, each showing a formatted date and a title. Rows are
 * inflated once, styled with the adapter's current fonts, sizes, padding and background, and then
 * recycled through a view holder. Valid items make the row clickable, opening their URL with a
 * view intent; other items show only the title.
 */
package com.selverel.libs.modipage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selverel.libs.graphics.BackgroundDrawable;
import com.selverel.libs.widget.R;
import com.selverel.utils.DeviceInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class NewsAdapter extends BaseAdapter {

	/**
	 * Kept in the row's tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView dateView, titleView;
	}
	
	ArrayList<NewsItem> items;
	/**
	 * Held weakly so the adapter does not keep the context alive; getContext returns null once it
	 * has been released.
	 */
	WeakReference<Context> contextRef;
	
	float dateTextSize, titleTextSize;
	int itemPadding, itemBackgroundColor;
	Typeface dateTypeface, titleTypeface;
	
	public NewsAdapter(Context context, ArrayList<NewsItem> items) {
		
		this.items = items;
		
		contextRef = new WeakReference<Context>(context);
		
		// create defaults
		dateTypeface = Typeface.DEFAULT;
		titleTypeface = Typeface.DEFAULT;
		
		dateTextSize = DeviceInfo.dpToPx(20);
		titleTextSize = DeviceInfo.dpToPx(10);
		
		itemPadding = DeviceInfo.dpToPx(10);
		itemBackgroundColor = 0xFFCCCCCC;
		
	}
	
	public Context getContext() {
		return (contextRef == null) ? null : contextRef.get();
	}
	
	public void setTitleTypeface(Typeface tf) { titleTypeface = tf; }
	public void setDateTypeface(Typeface tf) { dateTypeface = tf; }
	
	/**
	 * Like the other style setters, this reaches only rows inflated afterwards, since recycled
	 * rows keep the style they were built with.
	 */
	public void setTextSizes(float dateSize, float titleSize) {
		dateTextSize = dateSize;
		titleTextSize = titleSize;
	}
	
	public void setItemBackgroundColor(int color) { itemBackgroundColor = color; }
	public void setItemPadding(int padding) { itemPadding = padding; }
	
	public synchronized void setItems(ArrayList<NewsItem> items) {
		this.items = items;
		// Tells the attached list to rebuild its rows from the new list.
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item's id changes whenever the list order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.modipage_news_item, null);
			// Rows get three paddings above and below; each text view adds one more padding on
			// every side.
			convertView.setPadding(0, itemPadding*3, 0, itemPadding*3);
			
			BackgroundDrawable back = new BackgroundDrawable();
			back.color = itemBackgroundColor;
			convertView.setBackgroundDrawable(back);
			
			holder = new ViewHolder();
			holder.dateView = (TextView)convertView.findViewById(R.id.item_date);
			holder.dateView.setTypeface(dateTypeface);
			// The sizes are already pixels, from dpToPx in the constructor, so the pixel unit
			// keeps them from being scaled twice.
			holder.dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateTextSize);
			holder.dateView.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
			
			holder.titleView = (TextView)convertView.findViewById(R.id.item_title);
			holder.titleView.setTypeface(titleTypeface);
			holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
			holder.titleView.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
			convertView.setTag(holder);
		} else {
			// A recycled row already carries its holder and styling; only the contents below are
			// rebound.
			holder = (ViewHolder)convertView.getTag();
		}
		
		NewsItem newsItem = items.get(position);
		if (newsItem.isValid()) {
			holder.dateView.setText(newsItem.formatDate());
			holder.titleView.setText(newsItem.getTitle());
			
			final String url = newsItem.getUrl();
			convertView.setClickable(true);
			// Each bind replaces the listener, so a recycled row opens the URL of the item it now
			// shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_VIEW);
		            i.setData(Uri.parse(url));
					// Resolved through the weak reference at click time.
					getContext().startActivity(i);
				}
				
			});
		} else {
			Log.d("", "INVLIADE " + newsItem.getTitle());

			holder.dateView.setText(null);
			holder.titleView.setText(newsItem.getTitle());
			
			// Clearing both stops a recycled row from still opening the URL of an item it showed
			// earlier.
			convertView.setClickable(false);
			convertView.setOnClickListener(null);
		}
		
		return convertView;
	}
	
}
