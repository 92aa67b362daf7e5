/*
 * Runs queued Runnables in order, on a worker thread (start) or on the caller (run2), and reports
 * progress and completion to listeners on a looper's thread, the main one by default. Before
 * draining, each operation's weight is divided by the total, so progress rises toward 1 as
 * operations finish. Notifier carries progress updates and merges posts that pile up. Waiter
 * carries the final onNotify and blocks the draining thread until listeners have run. After the
 * queue empties the worker quits, so each start drains once.
 */
package com.selverel.libs.threading;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class OperationQueue
{
    LinkedList<Operation> operations = new LinkedList<Operation>();
    /**
     * Sum of the weights at the latest normalizeWeights.
     */
    double totalWeight = 0;
    /**
     * Guarded by the notifier's monitor, which Notifier also holds while reading it for listeners.
     */
    double progress = 0;
    /**
     * True only while process() runs; add() checks it.
     */
    boolean running = false;

    // We notify listeners on this thread, the
    // thread of the queue's looper.
    Thread thread = null;
    Handler handler = null;

    ArrayList<Listener> listeners = new ArrayList<Listener>();
    QueueWorker worker = new QueueWorker(this);
    Notifier notifier = new Notifier(this);
    Waiter waiter = new Waiter(this);

    static class Waiter implements Runnable
    {
        /**
         * Error flag for the next run(), set just before postAndWait.
         */
        boolean value = false;
        ReentrantLock lock = new ReentrantLock();
        Condition condition = null;
        OperationQueue queue;

        Waiter(OperationQueue queue)
        {
            this.queue = queue;
            condition = lock.newCondition();
        }

        public void postAndWait()
        {
            // Because the lock is held while posting, run() blocks until the await releases it, so
            // the signal cannot come before this thread waits.
            lock.lock();
            {
                queue.handler.post(this);
                condition.awaitUninterruptibly();
            }
            lock.unlock();
        }

        @Override
        public void run()
        {
            lock.lock();
            {
                queue.notifyListeners(value);
                condition.signal();
            }
            lock.unlock();
        }
    }

    static class Notifier implements Runnable
    {
        boolean pending = false;
        OperationQueue queue;

        Notifier(OperationQueue queue)
        {
            this.queue = queue;
        }

        public void schedule()
        {
            synchronized(this)
            {
                // pending merges updates: schedules made before a posted run executes add no new
                // post, and listeners then see only the latest progress.
                if (!pending)
                {
                    if (!queue.isOnQueueThread())
                    {
                        pending = true;
                        queue.handler.post(this);
                    }
                    else
                    {
                        // On the looper's thread listeners are told at once, without a post.
                        pending = true;
                        run();
                    }
                }
            }
        }

        @Override
        public void run()
        {
            synchronized(this)
            {
                if (pending)
                {
                    synchronized (queue.listeners)
                    {
                        for (Listener listener : queue.listeners)
                        {
                            listener.onProgress(queue, queue.getProgress());
                        }
                    }

                    pending = false;
                }
            }
        }
    }

    static class QueueWorker extends AbstractWorker
    {
        ReentrantLock lock2 = new ReentrantLock();
        Condition condition = null;
        OperationQueue queue;
        /**
         * Set while onIdle drains, so isActive is true for run2, where the worker thread is never
         * alive.
         */
        boolean draining = false;

        QueueWorker(OperationQueue queue)
        {
            this.queue = queue;
            condition = lock2.newCondition();
        }

        Runnable notifier = new Runnable()
        {
            @Override
            public void run()
            {
                lock2.lock();
                {
                    synchronized (queue.listeners)
                    {
                        for (Listener listener : queue.listeners)
                        {
                            listener.onStart(queue);
                        }
                    }
                    condition.signal();
                }
                lock2.unlock();
            }
        };

        public void process()
        {
            queue.markRunning(true);

            // Listeners get onStart only when process runs on the looper's thread.
            if (queue.isOnQueueThread())
            {
                notifier.run();
            }
            else
            {
                boolean hasListeners;
                synchronized (queue.listeners)
                {
                    hasListeners = !queue.listeners.isEmpty();
                }

                // Dont wait for the event, even if there are listeners.
                if (false && hasListeners)
                {
                    lock2.lock();
                    {
                        queue.handler.post(notifier);
                        condition.awaitUninterruptibly();
                    }
                    lock2.unlock();
                }
            }

            queue.markRunning(false);
        }

        @Override
        public void onIdle()
        {
            // Weights are normalized again after process, so operations added by onStart listeners
            // are counted.
            draining = true;
            queue.normalizeWeights();
            process();
            queue.normalizeWeights();
            queue.setProgress(0);
            queue.postNotification();

            while(true)
            {
                Operation operation = null;
                synchronized(queue.operations)
                {
                   // Each operation leaves the queue before it runs, so operations skipped after a
                   // stop are gone too.
                   operation = queue.operations.poll();
                }
                if (operation != null)
                {
                    // After a stop only forced operations run, and their progress is not added.
                    if (!isStopRequested() || operation.forced)
                    {
                        operation.execute();
                        if (!isStopRequested())
                        {
                            queue.addProgress(operation.normalizedWeight);
                            queue.postNotification();
                        }
                    }
                }
                else
                {
                    // onNotify reports error true when a stop was requested; quit() then ends the
                    // worker loop once onIdle returns.
                    queue.notifyListeners(isStopRequested());
                    quit();
                    draining = false;
                    break;
                }
            }
        }
    }

    public void addListener(Listener listener)
    {
        synchronized(listeners)
        {
            // A listener added twice is kept once, so it hears each event once.
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    public void removeListener(Listener listener)
    {
        synchronized(listeners)
        {
            listeners.remove(listener);
        }
    }

    static class Operation
    {
        Runnable task = null;
        double weight = 0;
        double normalizedWeight = 0;
        boolean forced = false;
        boolean completed = false;

        public Operation(Runnable task, double weight)
        {
            this.task = task;
            this.weight = weight;
        }

        public void execute()
        {
            task.run();
            completed = true;
        }

        public void reset()
        {
            task = null;
            weight = 0;
            normalizedWeight = 0;
            forced = false;
            completed = false;
        }
    }

    public OperationQueue(Looper looper)
    {
        thread = looper.getThread();
        handler = new Handler(looper);
    }

    public OperationQueue()
    {
        this(Looper.getMainLooper());
    }

    public void add(Runnable task, double weight)
    {
        add(task, weight, false);
    }

    public void add(Runnable task, double weight, boolean forced)
    {
        // Adding works while the queue is inactive, or while process() marks it running, that is,
        // during onStart callbacks; any other time while active it throws. A weight of zero is
        // accepted and adds nothing to progress.
        if (isActive() && !isRunning())
        {
            throw new RuntimeException("Cannot add operation while queue is running");
        }
        if (weight < 0)
        {
            throw new IllegalArgumentException("weight must be >= 0 but given " + weight);

        }

        Operation operation = new Operation(task, weight);
        operation.forced = forced;
        synchronized(operations)
        {
            operations.add(operation);
        }
    }

    synchronized boolean isRunning()
    {
        return running;
    }

    synchronized void markRunning(boolean value)
    {
        running = value;
    }

    public boolean isActive()
    {
        // Active while the worker thread lives or while operations drain on any thread.
        return worker.isAlive() || worker.draining;
    }

    public int size()
    {
        synchronized(operations)
        {
            return operations.size();
        }
    }

    void normalizeWeights()
    {
        synchronized(operations)
        {
            double w = 0;
            for (Operation operation : operations)
            {
                w += operation.weight;
            }

            this.totalWeight = w;

            for (Operation operation : operations)
            {
                // Example: weights 1 and 3 give a total of 4 and normalized weights 0.25 and 0.75,
                // so progress reads 0.25 and then 1.0.
                operation.normalizedWeight = operation.weight / totalWeight;
            }
        }
    }

    public boolean isOnQueueThread()
    {
        return this.thread.equals(Thread.currentThread());
    }

    // run on a new thread
    // tasks will be run on the worker thread
    // listener events will be delivered on the
    // thread of the queue's looper
    //
    public void start()
    {
        if (isActive())
        {
            throw new RuntimeException("OperationQueue already running");
        }

        // The worker thread calls onIdle, which drains the queue.
        worker.start();
    }

    // runs on current thread and blocks
    public void run2()
    {
        if (isActive())
        {
            throw new RuntimeException("OperationQueue already running");
        }
        // Drains on the calling thread; off the looper's thread, the final onNotify blocks it
        // until listeners have run.
        worker.onIdle();
    }


    public void stop()
    {
        // Sets the worker's stop flag and interrupts its thread if one exists; the drain then
        // skips unforced operations and reports error true.
        worker.requestStop();
    }

    public void clear()
    {
        synchronized(operations)
        {
            if (isActive()) {
                throw new RuntimeException("Cannot clear queue while running");
            }
            operations.clear();
        }
    }

    void postNotification()
    {
        notifier.schedule();
    }

    void setProgress(double p)
    {
        synchronized(notifier)
        {
            progress = p;
        }
    }

    void addProgress(double amount)
    {
        synchronized(notifier)
        {
            progress += amount;
        }
    }

    public double getProgress()
    {
        synchronized(notifier)
        {
            return progress;
        }
    }

    void notifyListeners(boolean error)
    {
        synchronized (listeners)
        {
            // With no listeners this returns at once, so a draining thread does not wait on the
            // looper.
            if (listeners.isEmpty())
                return;
        }

        // Off the looper's thread the waiter delivers the event and blocks until done; on it
        // listeners are called directly.
        if (!thread.equals(Thread.currentThread()))
        {
            waiter.value = error;
            waiter.postAndWait();
        }
        else
        {
            synchronized(listeners)
            {
                for(Listener listener : listeners)
                {
                    listener.onNotify(this, error);
                }
            }
        }
    }

    /**
     * Callbacks arrive on the looper's thread: onStart when draining begins, onProgress with the
     * normalized weights finished so far, and onNotify once the queue is empty.
     */
    public interface Listener
    {
        public void onStart(OperationQueue queue);
        public void onNotify(OperationQueue queue, boolean error);
        public void onProgress(OperationQueue queue, double progress);
    }
}
