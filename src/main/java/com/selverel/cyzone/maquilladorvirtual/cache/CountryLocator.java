/*
 * Resolves a two-letter country code and turns it into shop site URLs. The constructor loads the
 * code from private preferences, falls back to the device locale's country, writes the result
 * back, then starts a background fetch. When that fetch returns a non-empty string, saveCountry
 * replaces the code, stores it and calls each listener that is still reachable. The URL builders
 * read countryCode when they are called, so before the fetch finishes they use the cached or
 * locale value.
 */
package com.selverel.cyzone.maquilladorvirtual.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import okhttp3.OkHttpClient;

import com.selverel.cyzone.maquilladorvirtual.utils.NetworkFiles;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class CountryLocator {
    // Shared preferences reference for storing locale
    private static final String PREFS_NAME = "MaquilladorApiCountrySP";
    private static final String PREF_KEY_COUNTRY = "CountryCode";

    // Server query to get an up-to-date country code
    private static final String COUNTRY_URL = "http://api.vendor.example/mobile/shop/countrycode.php";
    private static final String[] NO_COUNTRIES = new String[] {};

    // Country codes that have their own site
    private static final String[] LATAM_COUNTRY_CODES = new String[]{
            "pe", "pr", "cl", "co", "mx", "bo", "ec"
    };

    // Find country reference
    private final WeakReference<Context> contextRef;
    // 2-digit country code
    public String countryCode;

    // Reference to callback listeners
    private ArrayList<WeakReference<CountryListener>> listeners = new ArrayList<>();

    // Init and start pulling down the country info from the server
    public CountryLocator(Context context) {
        // Held weakly so a pending fetch does not keep the context alive; if the context is gone
        // when the fetch ends, the new code is kept in memory but not stored.
        this.contextRef = new WeakReference<>(context);
        this.countryCode = null;

        final SharedPreferences prefs = context != null
                ? context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                : null;
        if (prefs != null) {
            countryCode = prefs.getString(PREF_KEY_COUNTRY, countryCode);
        }
        // Covers both a missing preference and a stored empty value; Locale.getCountry can itself
        // return an empty string, which is then stored unchanged.
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = Locale.getDefault().getCountry();
        }
        if (prefs != null) {
            prefs.edit().putString(PREF_KEY_COUNTRY, countryCode).apply();
        }

        // Fetch the current country code from the server
        final CountryFetchTask task = new CountryFetchTask();
        // The thread pool lets this fetch run alongside other AsyncTasks instead of queueing on
        // the serial default; the constructor returns before any result arrives.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void addListener(CountryListener listener) {
        // Only a weak reference is kept, so the caller must hold the listener elsewhere; adding
        // the same listener twice makes it notified twice.
        listeners.add(new WeakReference<>(listener));
    }

    /**
     * Interface that tells listeners that the country has changed
     */
    public interface CountryListener {
        void onCountryChanged(CountryLocator countryLocator);
    }

    /*
     * TASK ------------------------------------------------------------------------------------
     */

    private class CountryFetchTask extends AsyncTask<Void, Void, Void> {
        /**
         * Written on the worker thread in doInBackground and read on the main thread in
         * onPostExecute; AsyncTask orders these two steps.
         */
        String fetchedCode = null;

        @Override
        protected Void doInBackground(Void... params) {
            // Pull down the country code
            OkHttpClient connection = new OkHttpClient();
            try {
                fetchedCode = NetworkFiles.fetchText(COUNTRY_URL, connection, true);
            } catch (IOException e) {
                e.printStackTrace();
                // A failed request leaves fetchedCode null, so applyCountry saves nothing and the
                // earlier code stays.
                fetchedCode = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            applyCountry(result);
        }

        protected void applyCountry(Void result) {
            // Store the code if one was fetched
            if (!TextUtils.isEmpty(fetchedCode)) {
                // Any non-empty response becomes the country code, even one not in the site list.
                saveCountry(fetchedCode);
            }
        }
    }

    private void saveCountry(String countryCode) {
        this.countryCode = countryCode;

        // Store the code in the preferences
        final Context context = this.contextRef.get();
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                prefs.edit().putString(PREF_KEY_COUNTRY, countryCode).apply();
            }
        }

        // Notify listeners
        for (WeakReference<CountryListener> listenerRef : listeners) {
            // Runs on the main thread from onPostExecute; cleared references are skipped but stay
            // in the list.
            CountryListener listener = listenerRef.get();
            if (listener != null) {
                listener.onCountryChanged(this);
            }
        }
    }

    /**
     * Compares case-insensitively against the site list, so "MX" yields "mx"; a null code or an
     * unlisted one such as "US" keeps the default site code.
     */
    private String getSiteCode() {
        String siteCode = "cycom";
        if (this.countryCode != null) {
            for (String latamCode : LATAM_COUNTRY_CODES) {
                if (latamCode.equalsIgnoreCase(this.countryCode)) {
                    siteCode = latamCode;
                    break;
                }
            }
        }
        return siteCode;
    }

    // Build a site url for the given path
    public String buildUrl(String path) {
        // path is appended as given, so it should start with a slash: country "pe" and path "/foo"
        // give the shop host followed by "/pe/foo".
        return "http://www.shop.example/" + getSiteCode() + path;
    }

    public boolean isLatamCountry() {
        boolean isLatam = false;
        if (this.countryCode != null) {
            for (String country : NO_COUNTRIES) {
                if (country.equalsIgnoreCase(this.countryCode)) {
                    isLatam = true;
                    break;
                }
            }
        }
        return isLatam;
    }

    // Build the cart url that adds the given products
    public String buildAddProductsUrl(String[] productNames) {
        // Joins names with commas and no trailing separator, so {"a","b","c"} gives "a,b,c"; an
        // empty array gives an empty pids value and a null array throws. Names are inserted as
        // given, without encoding.
        String productsString = "";
        for (int i = 0; i < productNames.length; i++) {
            productsString += productNames[i];
            if (i < productNames.length-1) {
                productsString += ",";
            }
        }
        return "http://www.shop.example/" + getSiteCode() + "/cartajax/index/addproducts?pids=" + productsString + "&redirect";
    }
}
