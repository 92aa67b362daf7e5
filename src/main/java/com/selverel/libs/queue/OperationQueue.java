/*
 * Runs queued tasks in order on a worker and tracks progress as the share of total weight done.
 * Start, progress and finish are reported to listeners on the thread of a given looper, the main
 * one by default. Off that thread, start and finish are posted and the worker blocks until they
 * have run, while progress updates are posted without waiting and coalesced. Cancelling skips the
 * remaining tasks unless they were enqueued as immediate.
 */
package com.selverel.libs.queue;

import android.os.Handler;
import android.os.Looper;

import com.selverel.libs.threading.AbstractWorker;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class OperationQueue {
	public interface OperationListener {
		public void onStart(final OperationQueue q);
		public void onProgress(final OperationQueue q, final double progress);
		public void onFinish(final OperationQueue q, final boolean success);
	}
	
	/**
	 * A task with its raw weight and its share of the total; immediate operations still run after
	 * cancellation.
	 */
	static class Operation {
		boolean
			immediate = false,
			done = false;
		Runnable task;
		double
			weight,
			normalizedWeight;
		
		public Operation(final Runnable task, final double weight) {
			this.task = task;
			this.weight = weight;
		}
		
		public void execute() {
			task.run();
			done = true;
		}
		
		public void reset() {
			task = null;
			weight = 0;
			normalizedWeight = 0;
			immediate = false;
			done = false;
		}
	}
	
	static class TaskQueue {
		ReentrantLock lock = new ReentrantLock();
		
		LinkedList<Operation> items;
		
		double totalWeight;
		
		public TaskQueue() {
			items = new LinkedList<Operation>();
		}
		
		public void lock() {	
			lock.lock();
		}
		
		public void unlock() {	
			lock.unlock();
		}
		
		/**
		 * Returns null once the queue is empty, which ends the worker loop.
		 */
		public Operation take() {
			lock();
				final Operation next = items.poll();
			unlock();			
			
			return next;
		}
		
		public void add(final Operation o) {
			lock();
				items.add(o);
			unlock();
		}
		
		/**
		 * Shares sum to one, so weights 1 and 3 give 0.25 and 0.75; if every weight is zero, each
		 * share is 0/0, which is NaN.
		 */
		public void recomputeWeights() {
			lock();
				double weight = 0;
				for(final Operation l : items)
					weight += l.weight;
				
				totalWeight = weight;
				
				for(final Operation l : items)
					l.normalizedWeight = l.weight/totalWeight;
			unlock();
		}
		
		public int size() {
			lock();
				final int s = items.size();
			unlock();
			
			return s;
		}
		
		public void clear() {
			lock();
				items.clear();
			unlock();
		}
	}
	
	static class QueueWorker extends AbstractWorker {
		ReentrantLock lock = new ReentrantLock();
		Condition done; { done = lock.newCondition(); }
		
		boolean running = false;
		OperationQueue owner;
		
		QueueWorker(final OperationQueue owner) {
			this.owner = owner;
		}
		
		/**
		 * Signals while still holding the lock, so the poster waiting in runOrPost resumes only
		 * after every start listener has returned.
		 */
		Runnable notifyTask = new Runnable() {
			@Override
			public void run() {
				lock.lock();
					synchronized(owner.listeners) {
						for(final OperationListener l : owner.listeners)
							l.onStart(owner);
					}
					
					done.signal();
				lock.unlock();
			}			
		};
		
		// Start listeners are only called directly when already on the owner thread.
		public void runOrPost() {
			if(owner.isCurrentThread()) {
				notifyTask.run();
			} else {
				// Off the owner thread, start listeners are posted there unless there are none.
				boolean needPost = true;
				synchronized(owner.listeners) {
					if(owner.listeners.isEmpty())
						needPost = false;
				}
					
				if(needPost) {
					// The lock is taken before posting so notifyTask cannot signal before
					// awaitUninterruptibly releases the lock; otherwise the worker could wait
					// forever.
					lock.lock();
						owner.handler.post(notifyTask);					
						done.awaitUninterruptibly();
					lock.unlock();
				}				
			}
		}
		
		@Override
		public void work() {
			running = true;
			
			owner.recalculateWeights();
			runOrPost();
			// Weights are computed again because start listeners may have enqueued more
			// operations.
			owner.recalculateWeights();
			
			owner.setProgress(0);			
			owner.notifyListeners();
				
			while(true) {
				final Operation op = owner.queue.take();
				
				if(op == null)
					break;
				
				// After cancellation, operations that are not immediate are taken off the queue
				// and dropped without running.
				if(isCancelled() && !op.immediate)
					continue;
				
				op.execute();
				
				// Progress stops advancing once cancelled; with shares 0.25 and 0.75, an
				// uncancelled run reports 0, then 0.25, then 1.0.
				if(!isCancelled()) {
					owner.addProgress(op.normalizedWeight);
					owner.notifyListeners();
				}
			}
			
			// Finish reports success only when no cancellation happened, and off the owner thread
			// this blocks until the listeners return.
			owner.dispatchUpdate(!isCancelled());
			
			signalDone();	
			running = false;
		}
	}
	
	static class ListenerNotifier implements Runnable {
		boolean scheduled = false;
		
		OperationQueue owner;
		
		ListenerNotifier(final OperationQueue owner) {
			this.owner = owner;
		}
		
		/**
		 * Coalesces updates: while a post is pending, further calls return at once, and the posted
		 * run reads the latest progress.
		 */
		public void schedule() {
			synchronized(this) {
				if(scheduled)
					return;
				
				if(!owner.isCurrentThread()) {
					scheduled = true;
					owner.handler.post(this);
				} else {
					scheduled = true;
					this.run();
				}
			}
		}
		
		public void run() {
			synchronized(this) {
				if(scheduled) {
					synchronized(owner.listeners) {
						for(final OperationListener l : owner.listeners)
							l.onProgress(owner, owner.getProgress());
					}
					
					// Clearing the flag after notifying lets the next schedule post again.
					scheduled = false;
				}
			}
		}
	}
	
	static class BlockingDispatcher implements Runnable {
		boolean value = false;
		
		ReentrantLock lock = new ReentrantLock();
		Condition done = null; { done = lock.newCondition(); }
		
		OperationQueue owner;
		
		BlockingDispatcher(final OperationQueue owner) {
			this.owner = owner;
		}
		
		/**
		 * Uses the same lock-before-post order as runOrPost, so the worker blocks until the finish
		 * listeners on the owner thread return.
		 */
		public void postAndWait() {
			lock.lock();
				owner.handler.post(this);
				done.awaitUninterruptibly();
			lock.unlock();
		}
		
		public void run() {
			lock.lock();
				owner.dispatchUpdate(value);
				done.signal();
			lock.unlock();
		}		
	}
	
	TaskQueue queue = new TaskQueue();
	
	double weight = 0.0;
	double progress = 0.0;
	
	boolean cancelled = false;
	
	Thread thread = null;
	Handler handler = null;
	
	/**
	 * addListener refuses duplicates, and every loop over listeners holds this list's monitor.
	 */
	ArrayList<OperationListener> listeners = new ArrayList<OperationListener>();
		
	QueueWorker worker = new QueueWorker(this);
	ListenerNotifier notifier = new ListenerNotifier(this);
	BlockingDispatcher dispatcher = new BlockingDispatcher(this);
	
	public OperationQueue(final Looper looper) {
		thread = looper.getThread();
		handler = new Handler(looper);
	}
	
	public OperationQueue() {
		this(Looper.getMainLooper());
	}
	
	public void addListener(final OperationQueue.OperationListener l) {
		synchronized(listeners) {				
			if(!listeners.contains(l))
				listeners.add(l);
		}
	}
	
	public void removeListener(final OperationQueue.OperationListener l) {
		synchronized(listeners) {				
			listeners.remove(l);
		}
	}
	
	public void post(final Runnable task, final double weight) {
		enqueue(task, weight, false);
	}
	
	/**
	 * A weight of zero is allowed and adds nothing to progress; force marks the operation to run
	 * even after interrupt.
	 */
	public void enqueue(final Runnable task, final double weight, final boolean force) {
		if(weight < 0)
			throw new IllegalArgumentException("weight must be >= 0 but given " + weight);
		
		final Operation op = new Operation(task, weight);
		
		op.immediate = force;
		
		queue.add(op);
	}
	
	public boolean isRunning() {
		// Also checks running, since runSync calls work directly rather than starting the worker
		// asynchronously.
		return worker.isActive() || worker.running;
	}

	public int getQueueSize() {
		synchronized(queue) {
			return queue.size();
		}
	}
	
	void recalculateWeights() {
		queue.recomputeWeights();
	}
	
	public boolean isCurrentThread() {
		return thread.equals(Thread.currentThread());
	}
	
	public void startAsync() {
		if(isRunning())
			throw new RuntimeException("OperationQueue already running");
		
		worker.startAsync();
	}
	
	public void runSync() {
		if(isRunning())
			throw new RuntimeException("OperationQueue already running");
		
		worker.work();
	}
	
	public void interrupt() {
		worker.cancel();
	}
	
	public void clear() {
		if(isRunning())
			throw new RuntimeException("Cannot clear queue while running");
		
		queue.clear();
	}
	
	void notifyListeners() {
		notifier.schedule();
	}
	
	/**
	 * Progress is guarded by the notifier's monitor, the same one held while listeners read it in
	 * run.
	 */
	void setProgress(final double p) {
		synchronized(notifier) {
			progress = p;
		}
	}
	
	void addProgress(final double p) {
		synchronized(notifier) {
			progress += p;
		}
	}
	
	public double getProgress() {
		synchronized(notifier) {
			return progress;
		}
	}
	
	/**
	 * With no listeners this returns without posting, so the worker does not block on an empty
	 * dispatch.
	 */
	void dispatchUpdate(final boolean finished) {
		synchronized(listeners) {
			if(listeners.isEmpty())
				return;
		}
		
		if(!thread.equals(Thread.currentThread())) {
			dispatcher.value = finished;
			dispatcher.postAndWait();
		} else {
			synchronized(listeners) {
				for(final OperationListener l : listeners)
					l.onFinish(this, finished);
			}
		}
	}
}
