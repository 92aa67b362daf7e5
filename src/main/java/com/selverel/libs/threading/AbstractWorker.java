/*
 * Runs a subclass's work on one background thread, calling onIdle and then onWake on each pass,
 * until quit. One ReentrantLock guards all state, and four conditions made by the first start()
 * link callers with the thread. start() waits for started, waitUntilIdle waits on idleSignal,
 * joinThread waits on stopped, and the thread sleeps on workSignal between passes. Calling start()
 * while the thread is alive stops the current pass and queues another, and quit() makes the thread
 * leave its loop.
 */
package com.selverel.libs.threading;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class AbstractWorker implements Runnable
{
    /**
     * Thread made by the latest start() that found the worker not alive; requestStop interrupts
     * it.
     */
    Thread thread = null;
    ReentrantLock lock = new ReentrantLock();
    boolean alive = false;
    boolean idle = true;
    /**
     * These stay null until the first start() creates them, which is why quit() checks workSignal
     * for null and why run() depends on start() going first.
     */
    Condition started = null;
    Condition stopped = null;
    Condition idleSignal = null;
    Condition workSignal = null;
    /**
     * Set by start() on a live worker to run one more pass; cleared by requestStop and quit.
     */
    boolean hasWork = false;
    boolean stopRequested = false;
    boolean quitting = false;

    public void lockWorker()
    {
        lock.lock();
    }

    public void unlockWorker()
    {
        lock.unlock();
    }

    /**
     * Set by run() on entry and cleared on exit, so a thread can tell whether it is running a
     * given worker.
     */
    static ThreadLocal<AbstractWorker> currentWorker = new ThreadLocal<>();

    public static AbstractWorker current()
    {
        return currentWorker.get();
    }

    @Override
    public void run()
    {
        // The lock is held except while the hooks run, so callers see or change state only between
        // passes or while the thread sleeps.
        lockWorker();

        alive = true;
        currentWorker.set(this);

        // start() holds the lock while launching the thread and then waits on started, so this
        // signal cannot come before that wait begins.
        started.signal();

        while(true)
        {
            hasWork = false;
            if (idle)
            {
                idle = false;
                idleSignal.signalAll();
            }
            started.signal();
            // Clears an interrupt left by requestStop so it does not carry into the hooks of the
            // new pass.
            Thread.interrupted();

            unlockWorker();

            // A stop requested before the pass skips onIdle, but onWake still runs.
            if (!isStopRequested())
            {
                onIdle();
            }

            onWake();

            lockWorker();

            Thread.interrupted();

            // Reports idle before sleeping and waits until start() queues work or quit() is
            // called; interrupts do not end the wait.
            while (!hasWork && !quitting)
            {
                if (!idle)
                {
                    idle = true;
                    idleSignal.signalAll();
                }

                workSignal.awaitUninterruptibly();
            }

            if (quitting)
            {
                break;
            }

            // A stop applies to one pass only; the next pass starts with the flag cleared.
            stopRequested = false;
        }

        if (!idle)
        {
            idle = true;
            idleSignal.signalAll();
        }

        alive = false;
        currentWorker.set(null);
        stopped.signalAll();

        unlockWorker();
    }

    public boolean isStopRequested()
    {
        boolean stop = false;

        lockWorker();
        stop = stopRequested;
        unlockWorker();

        return stop;
    }

    public void onStop()
    {}

    public void onIdle()
    {}

    public void onWake()
    {}

    public void requestStop()
    {
        lockWorker();

        // Cancels any queued pass. The interrupt reaches hooks blocked in interruptible calls, and
        // onStop runs on the caller's thread with the lock held.
        hasWork = false;
        stopRequested = true;

        if (thread != null)
        {
            thread.interrupt();
        }

        onStop();

        unlockWorker();
    }

    public void assertNotWorkerThread()
    {
        // Waiting for the worker from its own thread could never return, so such calls throw.
        if (current() != null && current().equals(this))
        {
            throw new RuntimeException("should not happen on same thread");
        }
    }

    public void joinThread()
    {
        lockWorker();

        assertNotWorkerThread();

        while(alive)
        {
            // Without quit() the thread never leaves its loop, so this wait would never end; it
            // throws instead.
            if (!quitting)
            {
                throw new RuntimeException("thread is not quiting");
            }
            stopped.awaitUninterruptibly();
        }

        unlockWorker();
    }

    public boolean isAlive()
    {
        boolean value;

        lockWorker();
        value = alive;
        unlockWorker();

        return value;
    }

    public boolean isIdle()
    {
        boolean value;

        lockWorker();
        value = idle;
        unlockWorker();
        
        return value;
    }

    public boolean hasPendingWork()
    {
        boolean value;

        lockWorker();
        value = hasWork;
        unlockWorker();

        return value;
    }

    public void start()
    {
        lockWorker();

        if (started == null)
        {
            started = lock.newCondition();
            idleSignal = lock.newCondition();
            workSignal = lock.newCondition();
            stopped = lock.newCondition();
        }

        quitting = false;

        // A live thread is reused: the current pass is asked to stop, and hasWork makes the loop
        // run another pass in which stopRequested has been cleared.
        if (alive)
        {
            requestStop();
            hasWork = true;
            workSignal.signalAll();
        }
        else
        {
            stopRequested = false;
            thread = new Thread(this);
            thread.start();
            // The await releases the lock, letting run() take it and signal started.
            started.awaitUninterruptibly();
        }

        unlockWorker();
    }

    // Must not be on worker thread
    public void waitUntilIdle()
    {
        assertNotWorkerThread();
        while(!idle)
        {
            idleSignal.awaitUninterruptibly();
        }
    }

    public void quit()
    {
        lockWorker();
        {
            // If this is called from a hook on the worker thread, the reentrant lock lets it
            // through, and the loop breaks once the hook returns.
            quitting = true;
            hasWork = false;
            if (workSignal != null)
            {
                workSignal.signal();
            }
        }
        unlockWorker();
    }
}
