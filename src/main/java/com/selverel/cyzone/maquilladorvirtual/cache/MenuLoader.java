/*
 * Fetches the menu configuration in the background as soon as it is constructed and hands the
 * parsed result to a listener on the UI thread. The constructor starts MenuLoadTask on the shared
 * thread pool. doInBackground downloads and reads the file, parses it and stores the result, and
 * onPostExecute passes that result to onMenuLoaded. menuData holds the default configuration until
 * a load succeeds, and the listener is only called when the parse result is not null.
 */
package com.selverel.cyzone.maquilladorvirtual.cache;

import android.os.AsyncTask;
import android.support.annotation.UiThread;

import okhttp3.OkHttpClient;

import com.selverel.cyzone.maquilladorvirtual.config.MakeupConfig;
import com.selverel.cyzone.maquilladorvirtual.utils.NetworkFiles;
import com.selverel.libs.bitmap.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.commons.io.FileUtils;

// Downloads and parses the menu.json file
public class MenuLoader {
    public static final String TAG = MenuLoader.class.getSimpleName();

    /**
     * Held weakly so a pending load does not keep the listener alive; if the listener has been
     * collected, the new menu is still stored but no one is notified.
     */
    private final WeakReference<MenuLoadCallback> listenerRef;

    public interface MenuLoadCallback {
        void onMenuReady(MenuLoader loader);
    }

    /**
     * Used until a load succeeds, and kept unchanged when the download or parse fails.
     */
    public MakeupConfig menuData = MakeupConfig.parseDefault();

    private static final String MENU_URL = "https://menu-server.example/data/app/menujson.php?ver=v3";

    private static final String MENU_FILE_NAME = "menu.json";

    public MenuLoader(MenuLoadCallback listener) {
        this.listenerRef = new WeakReference<>(listener);

        // The task starts before the constructor returns, so the callback can arrive at any time
        // after construction.
        new MenuLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @UiThread
    private void onMenuLoaded(MakeupConfig readMenuData) {
        ThreadUtils.assertOnUiThread();

        // In case we weren't able to download or parse the custom menu data
        if(readMenuData != null) {
            this.menuData = readMenuData;

            MenuLoadCallback listener = listenerRef.get();
            if(listener != null)
                listener.onMenuReady(this);
        }
    }

    private class MenuLoadTask extends AsyncTask<Void,Void,Void> {
        /**
         * Set on the background thread and read in onPostExecute; stays null when the download or
         * read fails.
         */
        private MakeupConfig menuResult = null;

        // Runs in the background
        @Override
        protected Void doInBackground(Void... voids) {
            OkHttpClient httpSession = new OkHttpClient();

            String menuJsonForce = null;
            try {
                File downloadedFile = NetworkFiles.downloadToFile(httpSession, MENU_URL, MENU_FILE_NAME, false);
                menuJsonForce = FileUtils.readFileToString(downloadedFile);
                if(menuJsonForce == null)
                    return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            // Parse the menu data
            MakeupConfig readMenuData = MakeupConfig.parse(menuJsonForce);

            this.menuResult = readMenuData;

            return null;
        }

        // Runs on the UI thread after the background work
        @Override
        protected void onPostExecute(Void aVoid) {
            onMenuLoaded(this.menuResult);
        }
    }
}
