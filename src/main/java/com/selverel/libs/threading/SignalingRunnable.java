/*
 * The signal fires in finally, so waiters wake even if the task throws. A waiter calls lock()
 * before handing this off, then await(), so the signal cannot come before the wait.
 */
package com.selverel.libs.threading;

// Runs a task and signals when finished
public class SignalingRunnable implements Runnable
{
    ConditionLock conditionLock = new ConditionLock();
    Runnable task;

    public SignalingRunnable() {}

    public SignalingRunnable(Runnable task)
    {
        this.task = task;
    }

    @Override
    public void run()
    {
        try
        {
            if (task != null)
                task.run();
        }
        finally
        {
            conditionLock.signalAll();
        }
    }

    public void lock()       { conditionLock.lock(); }
    public void await()      { conditionLock.await(); }
}
