/*
 * Hands queued tasks to a delegate executor one at a time, passing on the next task only once the
 * previous one finishes or throws. One shared instance runs tasks on the pool, and another runs
 * them through the main-thread handler.
 */
package com.selverel.libs.executor;

import com.selverel.libs.bitmap.ThreadUtils;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

// Simple serial executor: runs tasks one at a time on the delegate executor.
//
public class SerialExecutor implements Executor {
	
	final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
	Runnable active;
	Executor delegate;
	
	public SerialExecutor(final Executor exec) {
		this.delegate = exec;
	}

    synchronized public void execute(final Runnable r) {
        tasks.offer(new Runnable() {
            public void run() {
                try {
                    r.run();
                } finally {
                    scheduleNext();
                }
            }
        });
        
        // Starts the chain only when nothing is in flight; otherwise the wrapper of the running
        // task picks this one up when it ends.
        if (active == null)
            scheduleNext();
    }

    protected synchronized void scheduleNext() {
        // Leaving active null when the queue is empty lets the next execute start a new chain.
        if ((active = tasks.poll()) != null)
            delegate.execute(active);
    }
	
    /**
     * Runs tasks one at a time on background threads of the shared pool.
     */
    public static final SerialExecutor EXECUTOR = new SerialExecutor(new Executor() {
        public void execute(Runnable r) {
            ThreadUtils.executeOnPool(r);
        }
    });

    static SerialExecutor instance;
    
    static synchronized public SerialExecutor getInstance() {
    	if(instance == null)
    		instance = new SerialExecutor(HandlerExecutor.getInstance());
    	
    	return instance;
    }
}
