package com.selverel.cyzone.maquilladorvirtual;

import com.selverel.utils.AppKeys;

/**
 * The app's Application: makes itself known to AppKeys before any activity starts, since the
 * utilities (DeviceInfo, FilePaths, LayoutSizes, NetworkFiles) read the context from there.
 */
public class Application extends android.app.Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        AppKeys.setApplication(this);
    }
}
