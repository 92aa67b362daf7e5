/*
 * Builds MainActivity through its whole lifecycle and checks that its application is the app's own
 * Application and is the same object AppKeys hands out, then that it ends destroyed.
 */
package com.selverel.cyzone.maquilladorvirtual;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selverel.utils.AppKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void startsThroughItsLifecycle()
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(activity.getApplication() instanceof Application);
        // Holds only because FreshProcess cleared AppKeys before this test's application was made.
        assertSame(activity.getApplication(), AppKeys.getApplication());
        controller.pause().stop().destroy();
        assertTrue(activity.isDestroyed());
    }
}
