/*
 * Shows, hides and toggles one bar view looked up once from the given frame; hiding uses GONE, so
 * the bar also gives up its layout space.
 */
package com.selverel.cyzone.maquilladorvirtual.bars;

import android.view.View;

import com.selverel.cyzone.maquilladorvirtual.R;

public class BottomBarController2  {
    private final View container;

    public BottomBarController2(View frame) {
        container = frame.findViewById(R.id.main_mid_bottom_bar_layout);

    }

    public void hide() {
        container.setVisibility(View.GONE);
    }

    public void show() {
        container.setVisibility(View.VISIBLE);
    }

    public int getVisibilityState() {
        return container.getVisibility();
    }

    public void toggle() {
        // An INVISIBLE bar counts as not visible here, so toggling it makes it VISIBLE.
        if(container.getVisibility() == View.VISIBLE){
            hide();
        } else {
            show();
        }
    }

    public boolean isVisible() {
        // Only VISIBLE returns true; INVISIBLE and GONE both return false.
        if(container.getVisibility() == View.VISIBLE){
            return true;
        } else {
            return false;
        }
    }
}
