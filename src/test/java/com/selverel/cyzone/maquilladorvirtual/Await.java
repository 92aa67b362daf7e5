/*
 * Gives tests a way to wait for background work that hands results to the Robolectric main looper.
 * until polls: it runs due looper tasks, moves the looper clock on, and sleeps briefly in real
 * time, until the condition holds or 30 real seconds pass. loaded builds on until, waiting for the
 * AsyncTask pool to stay idle and then running what was posted.
 */
package com.selverel.cyzone.maquilladorvirtual;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Waits for what background threads (loaders, the server stand-in, tracking, pools) hand the main
 * looper: runs the looper, moving its clock on by clockStep each round, until the condition holds.
 * The limit is real time and generous, so that a loaded machine is never taken for a failure.
 */
public final class Await
{
    /**
     * Measured on the wall clock, not the looper clock.
     */
    private static final long LIMIT_MILLIS = 30000;

    private Await()
    {
    }

    public static void until(BooleanSupplier condition, Duration clockStep)
    {
        // idleFor moves only Robolectric's clock, so the deadline uses System time to bound real
        // waiting.
        long end = System.currentTimeMillis() + LIMIT_MILLIS;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
        {
            // Runs every task due within the step. With Duration.ZERO it runs only tasks already
            // due, without moving the clock.
            shadowOf(Looper.getMainLooper()).idleFor(clockStep);
            try
            {
                // Gives background threads real time to progress, so the loop does not spin at
                // full speed.
                Thread.sleep(5);
            }
            catch (InterruptedException e)
            {
                // An interrupt turns into a test failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
        // Evaluated once more, so a condition that became true on the last round still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Waits until the loaders' AsyncTasks (menu, country, catalogue and its second load for the
     * country the server names, looks; and any left from an earlier test) have finished and the
     * main looper has run what they handed it: no task running or queued on the pool for a tenth of
     * a second, while the looper runs (a task finishes after handing its result to the looper, but
     * one just handed to a pool thread is only counted as running once that thread has taken it up).
     * The looper itself is not waited on: a zoom's timer may post to it all the time.
     */
    public static void loaded()
    {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // An array so the lambda can update it.
        long[] quietSince = {System.currentTimeMillis()};
        until(() -> {
            long now = System.currentTimeMillis();
            // Any activity restarts the quiet period. Example: busy until 40 ms, then idle, gives
            // true from 140 ms.
            if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())
            {
                quietSince[0] = now;
            }
            return now - quietSince[0] >= 100;
        }, Duration.ZERO);
        // Runs whatever the last finished task posted to the looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
