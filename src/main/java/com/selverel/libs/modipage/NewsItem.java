/*
 * Holds one news entry: a date parsed from a year-month-day string, a title and a URL. isValid
 * decides whether the entry can be shown as a dated, clickable row, formatDate renders
 * month/day/year, and isSameAs compares two entries field by field.
 */
package com.selverel.libs.modipage;

import android.text.TextUtils;
import android.util.Log;

public class NewsItem {

	static final String TAG = NewsItem.class.getSimpleName();
	
	int 
		year, 
		month, 
		day
	;
	
	String 
		title,
		url
	;
	
	public NewsItem() {
		// -1 marks an unset date, which isValid rejects.
		year = -1;
		month = -1;
		day = -1;
		title = null;
		url = null;
	}
	
	public NewsItem(String date, String title, String url) {
		setDate(date);
		setTitle(title);
		setUrl(url);
	}
	
	public void setDate(String str) {
		if (TextUtils.isEmpty(str)) {
			Log.e(TAG, "Date cannot be set based on empty date string");
		} else {
			// parse date
			// expecting a string like 2013-01-31
			String[] split = str.split("-");
			
			if (split != null && split.length == 3) {
				try {
					final int y = Integer.parseInt(split[0]);
					final int m = Integer.parseInt(split[1]);
					final int d = Integer.parseInt(split[2]);
	
					// Assigned only after all three parts parse, so a bad string leaves the
					// earlier date as it was.
					year = y;
					month = m;
					day = d;

				} catch (NumberFormatException e) {
					// wrong format
					Log.e(TAG, "Date string must be in SQL format: YYYY-MM-DD");
				}
			} else {
				Log.e(TAG, "Date string must be in SQL format: YYYY-MM-DD");
			}
		}
	}
	
	public String formatDate() {
		// Parsed numbers lose leading zeros, so "2013-01-31" comes out as "1/31/2013".
		return month + "/" + day + "/" + year;
	}
	
	public void setTitle(String str) {
		title = str;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setUrl(String str) {
		url = str;
	}
	
	public String getUrl() {
		return url;
	}
	
	public boolean isValid() {
		boolean valid = true;
		
		valid = valid && (year >= 0);
		valid = valid && (month >= 1 && month <= 12);
		valid = valid && (day >= 1 && day <= 31); // not actually correct but whatever
		valid = valid && !TextUtils.isEmpty(title);
		valid = valid && !TextUtils.isEmpty(url);
		
		return valid;
	}
	
	public boolean isSameAs(NewsItem i2) {
		boolean same = true;
		same = same && year == i2.year;
		same = same && month == i2.month;
		same = same && day == i2.day;
		// Title and URL match ignoring case; the date parts must match exactly.
		same = same & title.equalsIgnoreCase(i2.title);
		same = same & url.equalsIgnoreCase(i2.url);
		return same;
	}
	
	
}
