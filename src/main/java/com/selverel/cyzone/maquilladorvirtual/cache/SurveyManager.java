/*
 * Stores a flag in private shared preferences that records whether the survey was submitted, and
 * reports each answer as a non-interaction analytics event. The constructor loads the stored flag,
 * defaulting to false, and writes it back; submitAnswers sends the answers and then sets the flag
 * to true.
 */
package com.selverel.cyzone.maquilladorvirtual.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.selverel.cyzone.maquilladorvirtual.config.StringPair;
import com.selverel.cyzone.maquilladorvirtual.utils.AnalyticsTracker;

import java.util.ArrayList;

// This class is responsible for checking if a user finished the survey
public class SurveyManager {
    private static final String SURVEY_PREFS = "MaquilladorSurvey";
    private static final String KEY_SURVEY_COMPLETED = "SurveyCompleted";
    private static final String SURVEY_CATEGORY = "Maquillador Survey";

    /**
     * In-memory copy of the stored flag; it stays false when no context is given.
     */
    private boolean completed = false;

    public SurveyManager(Context context) {
        if(context != null) {
            SharedPreferences prefs = context.getSharedPreferences(SURVEY_PREFS, Context.MODE_PRIVATE);
            if(prefs != null) {
                this.completed = prefs.getBoolean(KEY_SURVEY_COMPLETED, this.completed);
            }
        }

        // Writes back the value just read, so false is stored on first use.
        saveCompleted(context, this.completed);
    }

    private void saveCompleted(Context context, boolean completed) {
        this.completed = completed;

        if(context != null) {
            SharedPreferences prefs = context.getSharedPreferences(SURVEY_PREFS, Context.MODE_PRIVATE);
            if(prefs != null) {
                prefs.edit().putBoolean(KEY_SURVEY_COMPLETED, this.completed).apply();
            }
        }
    }

    public boolean isCompleted() {
        return this.completed;
    }

    public void submitAnswers(Context context, ArrayList<StringPair> answers) {
        // A null context or answer list does nothing, and the survey is not marked completed.
        if(context != null && answers != null) {
            for(StringPair pair : answers) {
                // Pairs with an empty key or value are skipped, but the survey still counts as
                // completed.
                if(pair != null && !TextUtils.isEmpty(pair.key) && !TextUtils.isEmpty(pair.value))
                    AnalyticsTracker.sendNonInteractionEvent(SURVEY_CATEGORY, pair.key, pair.value);
            }

            saveCompleted(context, true);
        }
    }
}
