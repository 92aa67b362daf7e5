/*
 * Draws one drawable into a single cell of a rows-by-columns grid laid over the view. The
 * drawable's bounds are set to that cell, and onDraw paints only the drawable instead of
 * ImageView's own drawing. Drawables passed to setImageDrawable are kept here, with this view as
 * their callback. A touch that starts outside the cell is refused unless alwaysClick is set.
 */
package com.selverel.libs.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class GridImageView extends ImageView
{
	public GridImageView(Context con)
	{
		super(con);
		init();
	}
	
	public GridImageView(Context con, AttributeSet att)
	{
		super(con, att);
		init();
	}
	
	private void init()
	{
		// Animation frames are posted on this view; scheduleDrawable turns the absolute uptime
		// into a delay.
		callback = new Drawable.Callback(){
			@Override
			public void unscheduleDrawable(Drawable who, Runnable what)
			{
				removeCallbacks(what);
			}
			
			@Override
			public void scheduleDrawable(Drawable who, Runnable what, long when)
			{
				postDelayed(what, when - SystemClock.uptimeMillis());
			}
			
			@Override
			public void invalidateDrawable(Drawable who)
			{
				invalidate();
			}
		};
		rows = 1;
		columns = 1;
		row = 0;
		column = 0;
		alwaysClick = false;
		// a drawable that ImageView's constructor set from the layout's src is attached now
		setDrawable(drawable);
	}
	
	@Override
	public void setImageDrawable(Drawable dra)
	{
		setDrawable(dra);
	}
	
	@Override
	public Drawable getDrawable()
	{
		return drawable;
	}
	
	public void setAlwaysClick(boolean b)
	{
		alwaysClick = b;
	}
	
	public void setGridSize(int rs, int cs)
	{
		rows = rs;
		columns = cs;
		updateBounds(getWidth(), getHeight());
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		if(alwaysClick){
			return super.onTouchEvent(e);
		} else
		if(drawable != null){
			// Only ACTION_DOWN is tested against the cell, so a gesture that begins inside it is
			// followed through even after it leaves.
			if(e.getActionMasked() == MotionEvent.ACTION_DOWN){
				int x = (int) e.getX();
				int y = (int) e.getY();
				if(drawable.getBounds().contains(x,y)){
					return super.onTouchEvent(e);
				} else {
					return false;
				}
			} else {
				return super.onTouchEvent(e);
			}
		} else {
			return super.onTouchEvent(e);
		}
	}
	
	public void setOffset(int _row, int _col)
	{
		row = _row;
		column = _col;
		updateBounds(getWidth(), getHeight());
	}
	
	
	/**
	 * The old drawable is detached so it stops invalidating this view. Called by ImageView's
	 * constructor before init, the drawable is only stored, and init attaches it.
	 */
	public void setDrawable(Drawable dra)
	{
		if(drawable != null){
			drawable.setCallback(null);
		}
		drawable = dra;
		if(drawable != null && callback != null){
			drawable.setCallback(callback);
			updateBounds(getWidth(), getHeight());
		}
		invalidate();
	}
	
	public void updateBounds(int wid, int hit)
	{
		if(drawable != null){
			// Integer division leaves the leftover pixels uncovered, and rows or columns of 0
			// throw. Example: a 300×200 view with 3 columns, 2 rows, row 1 and column 2 gives
			// bounds (200, 100, 300, 200).
			int pw = wid/columns;
			int ph = hit/rows;
			int x = column*pw;
			int y = row*ph;
			drawable.setBounds(x,y,x+pw,y+ph);
		}
	}
	
	@Override
	protected void onSizeChanged(int wid, int hit, int oldx, int oldy)
	{
		super.onSizeChanged(wid, hit, oldx, oldy);
		updateBounds(wid,hit);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		if(drawable != null){
			drawable.draw(canvas);
		}
	}
	
	Drawable.Callback callback;
	Drawable drawable;
	boolean alwaysClick;
	
	int rows;
	int columns;
	
	int row;
	int column;
}
