/*
 * Shows a 12-hour time and a spelled-out date in two stacked text views, refreshed once a second
 * while the layout is shown. A worker thread posts updateClock to the UI thread each second.
 * startTicking and stopTicking create and interrupt that thread, using updateThread being null as
 * the "not running" state. Visibility changes, detaching from the window, and "onPause"/"onResume"
 * signals decide when the thread runs.
 */
package com.selverel.libs.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selverel.libs.signal.SignalManager;

import java.util.Date;

public class TimeDisplayLayout extends LinearLayout implements SignalManager.SignalListener
{
	private String TAG = "TimeDisplayLayout";

	/**
	 * Indexed by Date.getDay() and Date.getMonth(), which both start at 0, with 0 meaning Sunday
	 * and January.
	 */
	private String dayNames[] = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
	private String monthNames[] = {"January", "Feburary", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};

	TextView spareView;
	TextView timeText;
	TextView dateText;
	
	Thread updateThread;
	
	public TimeDisplayLayout(Context context) 
	{
		super(context);
		initViews(context);
	}
	
	public void initViews(Context context){
		
		
		setOrientation(VERTICAL);
		// Tags the layout so WidgetManager.findChildById matches it by id without searching its
		// children.
		WidgetManager.attachWidget(this);
		
		getWidth();
		
		timeText = new TextView(context);
		timeText.setTextColor(Color.GREEN);
		timeText.setTextSize(30);
		timeText.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(timeText);
		dateText = new TextView(context);
		dateText.setTextSize(20);
		dateText.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(dateText);
		
		updateClock();
	}
	
	@Override
	public void onVisibilityChanged(View view, int visibility)
	{
		// isShown also requires every ancestor to be visible.
		if(isShown())
			startTicking();
		else
			stopTicking();
	}
	
	public void startTicking(){
		// The null check keeps at most one worker thread.
		if(updateThread == null){
			updateThread = new Thread(new ClockRunnable());
			updateThread.start();
		}
	}
	
	public void stopTicking(){
		if(updateThread != null){
			// The interrupt wakes the sleeping thread, which then leaves its loop through the
			// InterruptedException catch.
			updateThread.interrupt();
			updateThread = null;
		}
		
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		stopTicking();
		super.onDetachedFromWindow();
	}
	
	public void updateClock()
	{
		int temp;
		try
		{
			Date date = new Date();
		
			int hours = date.getHours();
			int minutes = date.getMinutes();
			int seconds = date.getSeconds();
			
			String ampm = "AM";
			// Converts to 12-hour form, for example 13:05:09 becomes "01:05:09PM".
			if(hours >= 12)
			{
				ampm = "PM";
				hours -= 12;
			}
			
			String time = "";
			if(hours < 10)
				time += "0";
			time += hours + ":";
			if(minutes < 10)
				time += "0";
			time += minutes + ":";
			if(seconds < 10)
				time += "0";
			time += seconds + ampm;
			
			timeText.setText(time);
			
			String day = "";
			day += dayNames[date.getDay()] + ", ";
			day += date.getDate() + " ";
			day += monthNames[date.getMonth()];
			// getYear counts years since 1900.
			temp = date.getYear() + 1900;
			day += ", " + temp;
			dateText.setText(day);
		}
		catch(Exception e)
		{
			// Any failure while formatting stops further updates.
			stopTicking();
		}
	}
	
	public void scheduleUpdate()
	{
		// Text views are changed only on the UI thread, so the worker thread posts the update
		// instead of calling updateClock itself.
		post(new Runnable()
		{
			@Override
			public void run()
			{
				updateClock();
			}
		});
	}

	@Override
	public void onSignal(Object signalSource, Comparable<?> signalId, Object[] signalData)
	{
		// The signal id is compared with string names, and a resume restarts ticking only if the
		// layout is shown.
		if(signalId.equals("onPause"))
			stopTicking();
		else if(signalId.equals("onResume"))	
			if(isShown())
				startTicking();
	}
	
	class ClockRunnable implements Runnable
	{
		@Override
		public void run()
		{
			while(!Thread.currentThread().isInterrupted())
			{
				try
				{
					scheduleUpdate();
					Thread.sleep(1000);
					Log.d(TAG, "Thread running ...");
				}
				catch(InterruptedException e)
				{
					break;
				}
			}
		}
	};
}
