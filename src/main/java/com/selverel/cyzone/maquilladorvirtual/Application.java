package com.selverel.cyzone.maquilladorvirtual;

import com.google.android.gms.analytics.Tracker;
import com.selverel.utils.AppKeys;

/**
 * The app's Application: makes itself known to AppKeys before any activity starts, since the
 * utilities (DeviceInfo, FilePaths, LayoutSizes, NetworkFiles) read the context from there.
 */
public class Application extends android.app.Application
{
    // held here: AnalyticsTracker keeps the tracker only weakly
    private Tracker tracker;

    @Override
    public void onCreate()
    {
        super.onCreate();
        AppKeys.setApplication(this);
    }

    /**
     * The analytics tracker that AnalyticsTracker sends its screens and events through, made on
     * first use.
     */
    public synchronized Tracker getDefaultTracker()
    {
        if (tracker == null)
        {
            tracker = new Tracker();
        }
        return tracker;
    }
}
