/*
 * Resets shared state before each test's application is made: it waits up to ten seconds for
 * AsyncTask's pool to have no running or queued work, clears AppKeys' static context and
 * application, then starts LocalServer, in that order.
 */
package com.selverel.cyzone.maquilladorvirtual;

import android.os.AsyncTask;

import com.selverel.cyzone.maquilladorvirtual.host.LocalServer;
import com.selverel.utils.AppKeys;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Starts each test as a fresh process on a device whose backend is up. Robolectric makes a new
 * Application for every test but keeps the classes it loaded: AppKeys, which takes the first
 * application it is told of (a device has one a process), would give later tests the first test's
 * files, preferences and permissions. So before Robolectric creates each test's application (this
 * is registered in META-INF/services), the loaders an earlier test's activity left running finish
 * (they would write their caches into this test's files), AppKeys forgets its application, and the
 * server stand-in is up, whatever an earlier test did.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin
{
    @Override
    public void onSetupApplicationState()
    {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        try
        {
            // Both running and queued work count, since queued tasks still start later even when
            // no thread is busy at that moment.
            while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end)
            {
                Thread.sleep(5);
            }
            AppKeys.context = null;
            AppKeys.application = null;
            LocalServer.start();
        }
        catch (Exception e)
        {
            // Any failure, an interrupted sleep included, is rethrown unchecked because this
            // override declares no checked exceptions.
            throw new IllegalStateException(e);
        }
    }
}
