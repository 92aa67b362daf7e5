/*
 * Pairs a ReentrantLock with one condition. A waiter calls lock() and then await or awaitSeconds,
 * which wait and release the lock, while signalOne and signalAll take the lock themselves.
 */
package com.selverel.libs.threading;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class ConditionLock
{
    ReentrantLock lock = new ReentrantLock();
    Condition condition = lock.newCondition();

    // pair calls to lock with one call to await
    public void lock() { lock.lock(); }
    public void signalOne()  { lock.lock(); condition.signal();    lock.unlock(); }
    public void signalAll()  { lock.lock(); condition.signalAll(); lock.unlock(); }
    public void await()      { condition.awaitUninterruptibly(); lock.unlock(); }

    public boolean awaitSeconds(double seconds)
    {
        // Example: 1.5 seconds becomes 1,500,000,000 nanoseconds. The result is true only if a
        // signal came with time left, and an interrupt counts as failure.
        long ns = Math.round(seconds * 1000 * 1000 * 1000);
        boolean success = false;
        try
        {
            success = condition.awaitNanos(ns) > 0;
        }
        catch(InterruptedException iE) {}
        lock.unlock();
        return success;
    }
}
