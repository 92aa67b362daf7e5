package com.selverel.cyzone.maquilladorvirtual;

import com.selverel.cyzone.maquilladorvirtual.host.LocalServer;
import com.selverel.utils.AppKeys;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Starts each test as a fresh process on a device whose backend is up. Robolectric makes a new
 * Application for every test but keeps the classes it loaded, and AppKeys takes the first
 * application it is told of (a device has one a process): later tests would read and write the
 * first test's files, preferences and permissions. And whether the app's requests reach the server
 * stand-in would depend on whether an earlier test had started it. Robolectric calls this before it
 * creates each test's application (registered in META-INF/services).
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin
{
    @Override
    public void onSetupApplicationState()
    {
        AppKeys.context = null;
        AppKeys.application = null;
        try
        {
            LocalServer.start();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}
