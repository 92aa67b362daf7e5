/*
 * Keeps a flag, stored in private shared preferences, that records whether the tutorial was shown.
 * The constructor loads it, defaulting to false, and writes it back, and setTutorialShown updates
 * memory and storage together.
 */
package com.selverel.cyzone.maquilladorvirtual.cache;

import android.content.Context;
import android.content.SharedPreferences;

// Checks if tutorial was already shown
public class TutorialManager {
    private static final String TUTORIAL_PREFS = "MaquilladorTutorial";
    private static final String KEY_TUTORIAL_SHOWN = "TutorialShown";

    private boolean shown = false;

    public TutorialManager(Context context) {
        if(context != null) {
            SharedPreferences sp = context.getSharedPreferences(TUTORIAL_PREFS, Context.MODE_PRIVATE);
            if(sp != null) {
                this.shown = sp.getBoolean(KEY_TUTORIAL_SHOWN, this.shown);
            }
        }

        setTutorialShown(context, this.shown);
    }

    public void setTutorialShown(Context context, boolean shown) {
        // The in-memory flag changes even when the context is null, in which case the new value is
        // not stored.
        this.shown = shown;

        if(context != null) {
            SharedPreferences sp = context.getSharedPreferences(TUTORIAL_PREFS, Context.MODE_PRIVATE);
            if(sp != null) {
                sp.edit().putBoolean(KEY_TUTORIAL_SHOWN, this.shown).apply();
            }
        }
    }

    public boolean isTutorialShown() {
        return shown;
    }
}
