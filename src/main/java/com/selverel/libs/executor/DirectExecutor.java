/*
 * Runs each submitted task synchronously on the caller's thread, and offers a lazily created
 * shared instance.
 */
package com.selverel.libs.executor;

import java.util.concurrent.Executor;

/**
 * Executes tasks in the calling thread.
 *
 */
public class DirectExecutor implements Executor {

	public DirectExecutor() { }
	
	@Override
	public void execute(final Runnable command) {
		command.run();
	}
	
	static public DirectExecutor instance;
	
	/**
	 * Synchronized so concurrent first callers get the same instance.
	 */
	static public synchronized DirectExecutor getInstance() {
		if(instance == null)
			instance = new DirectExecutor();
		
		return instance;
	}
}
