/*
 * Wraps the loading layout and makes it clickable, so touches land on it while it is shown. show
 * sets it INVISIBLE before calling the layout's own show, and hide delegates to hide2.
 */
package com.selverel.cyzone.maquilladorvirtual.bars;

import android.view.View;

import com.selverel.cyzone.maquilladorvirtual.R;
import com.selverel.makeup.base.layout.LoadingLayout;

public class LoadingScreen
{
    final LoadingLayout loadingLayout;

    public LoadingScreen(View root)
    {
        this.loadingLayout = (LoadingLayout) root.findViewById(R.id.main_loading_screen);
        this.loadingLayout.setClickable(true);
    }

    public void show()
    {
        loadingLayout.setVisibility(View.INVISIBLE);
        loadingLayout.show();
    }

    public void hide()
    {
        loadingLayout.hide2();
    }
}
