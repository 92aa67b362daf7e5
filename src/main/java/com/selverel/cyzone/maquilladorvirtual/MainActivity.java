package com.selverel.cyzone.maquilladorvirtual;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app's only activity: it inflates the main layout that every bar and screen binds to.
 */
public class MainActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
