package com.selverel.cyzone.maquilladorvirtual;

import android.os.Bundle;

import com.selverel.libs.RequestCodes;
import com.selverel.libs.signal.SignalActivity;

/**
 * The app's only activity: it inflates the main layout that every bar and screen binds to, and
 * sends its lifecycle to the listeners of its SignalManager.
 */
public class MainActivity extends SignalActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // the request codes handed out are saved on each pause, so they stay the same next run
        RequestCodes.register(this);
    }
}
