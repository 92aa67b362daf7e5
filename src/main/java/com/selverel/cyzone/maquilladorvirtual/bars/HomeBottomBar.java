/*
 * Wires the home screen's photo, live and share buttons. Each click first logs a bottom-menu
 * analytics event with its own code, then calls the matching listener method if the weakly held
 * listener still exists. show and hide toggle the launch screen view, and show also logs a home
 * screen view, including once from the constructor.
 */
package com.selverel.cyzone.maquilladorvirtual.bars;

import android.view.View;

import com.selverel.cyzone.maquilladorvirtual.R;
import com.selverel.cyzone.maquilladorvirtual.utils.AnalyticsTracker;

import java.lang.ref.WeakReference;

public class HomeBottomBar
{
    public interface HomeBottomBarListener
    {
        void onPhotoClick();

        void onLiveClick();

        void onShareClick();
    }

    // weak reference to the listener
    private final WeakReference<HomeBottomBarListener> listenerRef;

    /**
     * The launch screen view that show, hide and isShowing act on; the three buttons are looked up
     * from the same root.
     */
    private final View mainScreen;
    private final View photoButton;
    private final View liveButton;
    private final View shareButton;

    public HomeBottomBar(View root, HomeBottomBarListener listener)
    {
        listenerRef = new WeakReference<>(listener);

        mainScreen = root.findViewById(R.id.main_launch_screen);
        photoButton = root.findViewById(R.id.mv_launch_screen_bottom_bar_photo_button_layout);
        liveButton = root.findViewById(R.id.mv_launch_screen_bottom_bar_live_button);
        shareButton = root.findViewById(R.id.mv_launch_screen_bottom_bar_share_button_layout);

        photoButton.setClickable(true);
        photoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                photoClicked();
            }
        });

        liveButton.setClickable(true);
        liveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                liveClicked();
            }
        });

        shareButton.setClickable(true);
        shareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                shareClicked();
            }
        });

        // show this home bottom bar
        show();
    }

    /**
     * The analytics event is recorded before the listener lookup, so it is logged even when the
     * listener is gone.
     */
    private void photoClicked()
    {
        // track the launch screen photo button
        AnalyticsTracker.trackScreenEvent(AnalyticsTracker.AnalyticsScreen.HOME_SCREEN_BOTTOM_MENU, 1);

        HomeBottomBarListener listener = listenerRef.get();
        if (listener != null)
        {
            listener.onPhotoClick();
        }
    }

    private void liveClicked()
    {
        // track the launch screen live button
        AnalyticsTracker.trackScreenEvent(AnalyticsTracker.AnalyticsScreen.HOME_SCREEN_BOTTOM_MENU, 2);

        HomeBottomBarListener listener = listenerRef.get();
        if (listener != null)
        {
            listener.onLiveClick();
        }
    }

    private void shareClicked()
    {
        // track the launch screen share button
        AnalyticsTracker.trackScreenEvent(AnalyticsTracker.AnalyticsScreen.HOME_SCREEN_BOTTOM_MENU, 3);

        HomeBottomBarListener listener = listenerRef.get();
        if (listener != null)
        {
            listener.onShareClick();
        }
    }

    /**
     * Hides the launch screen without logging anything, unlike show.
     */
    public void hide()
    {
        mainScreen.setVisibility(View.GONE);
    }

    /**
     * Every call logs the home screen view, even when the screen is already visible, so repeated
     * calls produce repeated events.
     */
    public void show()
    {
        mainScreen.setVisibility(View.VISIBLE);
        // track the launch home screen as being shown
        AnalyticsTracker.trackLocalizedScreen(AnalyticsTracker.LocalizedScreen.HOME_SCREEN);
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both return false.
     */
    public boolean isShowing()
    {
        return mainScreen.getVisibility() == View.VISIBLE;
    }
}
