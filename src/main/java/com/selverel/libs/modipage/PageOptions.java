package com.selverel.libs.modipage;

import android.graphics.Color;

public class PageOptions {

	// Delegate handed to the page, if set
	public ModiPage.PageDelegate delegate;
	
	// Premium package name handed to the page, if set
	public String premiumPackageName;
	
	// App name handed to the page, if set
	public String appName;

	/**
	 * Always passed to the page, unlike the null-checked fields above.
	 */
	public int highlightColor;
	
	public PageOptions() {
		// default values
		delegate = null;
		premiumPackageName = null;
		appName = null;
		highlightColor = Color.LTGRAY;
	}
}
