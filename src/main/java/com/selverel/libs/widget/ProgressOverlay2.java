/*
 * Shows a translucent full-size layer with a message and a spinning indicator while at least one
 * registered task is unfinished, and hides it when none remain. Callers wrap work with addTask and
 * run the returned Runnable on any thread. When that work finishes, even by throwing, it removes
 * itself from the shared task list. Each add or remove recomputes visibility, and the visibility
 * change is posted to the UI thread. The static lookups reuse the overlay stored on a host view,
 * creating, storing and attaching a new one only when none is stored yet.
 */
package com.selverel.libs.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selverel.libs.bitmap.ThreadUtils;
import com.selverel.libs.bitmap.ViewUtils;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Automagical modal progressbar. Add tasks to it, and it will show itself while tasks are running.
 * 
 *
 * TODO: simplify this
 */
public class ProgressOverlay2 extends FrameLayout
{
	private static final String TAG = "ProgressOverlay2";
	
	TextView messageView;
	View progressView;
	LinearLayout container;
	/**
	 * Unfinished tasks; the overlay is meant to show exactly while this list is non-empty, and
	 * every method that reads or changes it is synchronized.
	 */
	ArrayList<OverlayTask> overlays = new ArrayList<OverlayTask>();

	public ProgressOverlay2(Context context){
		this(context, null);
	}
	
	public ProgressOverlay2(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		WidgetManager.attachWidget(this);
		// A clickable view consumes the touches it receives, so while the overlay is shown the
		// views underneath get no input.
		setClickable(true);
		// ARGB color: translucent black, dimming whatever lies below.
		setBackgroundColor(0x88000000);
		
		container = new LinearLayout(getContext());
		container.setOrientation(LinearLayout.VERTICAL);
		container.setGravity(Gravity.CENTER);

		LayoutParams cparms = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		cparms.gravity = Gravity.CENTER;
		container.setLayoutParams(cparms);
		
		addView(container);

		messageView = new TextView(context);
		messageView.setTextColor(Color.WHITE);
		messageView.setGravity(Gravity.CENTER);
		// The message is added first, so the default indicator sits below the text in the vertical
		// container.
		container.addView(messageView);
		
		ProgressBar tmpProgress = new ProgressBar(context);
		container.addView(tmpProgress);
		tmpProgress.setIndeterminate(true);
		tmpProgress.setLayoutParams( new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ));
		progressView = tmpProgress;
				

		LinearLayout.LayoutParams msparms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		messageView.setLayoutParams( msparms );
		
	}
	
	public ProgressOverlay2(Context context, AttributeSet attrs){
		this(context,attrs,0);
	}
	
	/**
	 * The old indicator is detached and the new view inserted at index 0, which puts it above the
	 * message text rather than below it as the default indicator was.
	 */
	synchronized public void setProgressView( View view ){
		ViewUtils.detachFromParent(progressView);
		container.addView(view,0);
		progressView = view;
		ViewUtils.wrapContentSize(view);
	}
	
	public class OverlayTask implements Runnable{
		Runnable task;
		FutureTask<Boolean> future;
		
		public OverlayTask(Runnable task){
			this.task = task;
			
			// Removal sits in finally, so it happens whether the task returns or throws;
			// FutureTask.run stores a thrown exception instead of rethrowing it, and a FutureTask
			// runs its body at most once, so running this wrapper twice neither repeats the task
			// nor removes it twice.
			this.future = new FutureTask<Boolean>(new Runnable() {
				@Override
				public void run() {
					try{
						if(OverlayTask.this.task != null)
							OverlayTask.this.task.run();
					}finally{
						removeTask(OverlayTask.this);
					}
				}
			},null);
		}

		@Override
		public void run() {
			future.run();
		}
	}
	
	/**
	 * The overlay is shown before the task has started. The caller must run the returned wrapper,
	 * not the original Runnable; otherwise the entry is never removed and the overlay stays up.
	 */
	synchronized public Runnable addTask(Runnable task){
		OverlayTask overlayTask = new OverlayTask(task);
		overlays.add(overlayTask);
		scheduleUpdate();
		return overlayTask;
	}
	
	synchronized private void removeTask(OverlayTask task){
		Log.d(TAG, "removing "+task);
		int removed = 0;
		while(overlays.remove(task)) removed++;
		Log.d(TAG,"removed "+removed);
		scheduleUpdate();
	}
	
	/**
	 * On the UI thread visibility is recomputed at once; elsewhere the recomputation goes to the
	 * thread pool, and setOverlayVisible then posts the actual view change to the UI thread.
	 */
	synchronized private void scheduleUpdate(){
		if(ThreadUtils.isOnUiThread())
			updateVisibility();
		else
			ThreadUtils.executeOnPool(new Runnable() {
				@Override
				public void run() {
					updateVisibility();
				}
			});
	}
	
	synchronized private void updateVisibility(){
		if(overlays.size() > 0){
			Log.d(TAG,"there are "+overlays.size()+" objects");
			setOverlayVisible(true);
		}else
			setOverlayVisible(false);
	}
	
	/**
	 * Non-null params are set to MATCH_PARENT before adding; with null, the params the parent
	 * assigns during addView are widened to MATCH_PARENT afterwards, which is why that step comes
	 * after addView.
	 */
	public void attachTo(ViewGroup view, ViewGroup.LayoutParams lparams){
		if(lparams != null){
			lparams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lparams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		view.addView(this);
		if(lparams == null){
			ViewGroup.LayoutParams thisParams = getLayoutParams();
			thisParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			thisParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		}
	}

	public void attachToActivity(Activity activity){
		ViewGroup appview = (ViewGroup)activity.findViewById(android.R.id.content);
		attachTo( appview,null );
	}
	
	synchronized private void setOverlayVisible(final boolean visible){
		ThreadUtils.runOnUiThreadSafely(new Runnable() {
			@Override
			public void run() {
				if(visible){
					setVisibility(View.VISIBLE);
					// bringToFront makes the overlay the last child, so it draws above siblings
					// added after it.
					bringToFront();
				}else{
					setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * Callable from any thread: off the UI thread the call re-posts itself to the main handler and
	 * runs again there.
	 */
	public void setText(final String text){
		if(!ThreadUtils.isOnUiThread()){
			ThreadUtils.getMainHandler().post(new Runnable() {				
				@Override
				public void run() {
					setText(text);
				}
			});
		}
		else
			messageView.setText(text);
	}
	
	public void setText(int id){
		setText(getContext().getString(id));
	}
	
	/**
	 * Also true while the overlay is still visible after the list emptied, because hiding is
	 * posted and happens later.
	 */
	synchronized public boolean hasPendingTasks(){
		return getVisibility()==View.VISIBLE || overlays.size()>0;
	}

	private static final String OVERLAY_TAG_KEY = ProgressOverlay2.class.getCanonicalName();

	public static ProgressOverlay2 getOverlayFromActivity(Activity activity){
		return getOverlayFromView(WidgetManager.getContentView(activity));
	}
	
	public static ProgressOverlay2 getOverlayFromFragment(Fragment fragment){
		return getOverlayFromView(fragment.getView());
	}
	
	// finds or creates the overlay stored on the view, on the UI thread, and waits for it
	public static ProgressOverlay2 getOverlayFromView(final View view){
		// Lookup and creation run on the UI thread because they add a child view, and the caller
		// blocks in get until that is done. An interrupted wait restores the interrupt flag and
		// returns null; a failure inside the callable, such as the view not being a ViewGroup, is
		// rethrown as a RuntimeException.
		FutureTask<ProgressOverlay2> overlayTask = new FutureTask<ProgressOverlay2>(new Callable<ProgressOverlay2>() {
			@Override
			public ProgressOverlay2 call() throws Exception {
				ProgressOverlay2 overlay = (ProgressOverlay2) ViewUtils.getViewValue(view, OVERLAY_TAG_KEY);
				if(overlay == null){
					overlay = new ProgressOverlay2(view.getContext());
					ViewUtils.setViewValue(view,OVERLAY_TAG_KEY, overlay );
					overlay.attachTo((ViewGroup)view, null);
					// A fresh overlay starts visible with an empty task list, so this update hides
					// it straight away.
					overlay.scheduleUpdate();
				}
				
				return overlay;
			}
		});
		
		ProgressOverlay2 pom;
		ThreadUtils.runOnUiThreadSafely(overlayTask);
		try {
			pom = overlayTask.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			pom = null;
		} catch (ExecutionException e) {
			throw new RuntimeException(e);
		}
		return pom;
	}
}
