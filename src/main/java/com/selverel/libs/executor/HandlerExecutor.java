package com.selverel.libs.executor;

import android.os.Handler;

import com.selverel.libs.bitmap.ThreadUtils;

import java.util.concurrent.Executor;

/**
 * An Executor that posts tasks to a Handler; the shared instance uses the main thread.
 *
 */
public class HandlerExecutor implements Executor {

	/**
	 * Tasks run on whichever thread owns this handler's looper.
	 */
	Handler handler;
	
	public HandlerExecutor(final Handler handler) {
		this.handler = handler;
	}
	
	@Override
	public void execute(final Runnable command) {
		handler.post(command);		
	}

	static HandlerExecutor instance;
	
	/**
	 * Created lazily on first call; synchronized so concurrent callers share a single instance.
	 */
	static public synchronized HandlerExecutor getInstance() {
		if(instance == null)
			instance = new HandlerExecutor(ThreadUtils.getMainHandler());
		
		return instance;
	}
}
