/*
 * Stores string settings in the default shared preferences of the given context.
 */
package com.elrenix.app.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Writes the app's settings into its default shared preferences.
 */
public class PreferencesProviderWrapper {
    private final Context context;

    public PreferencesProviderWrapper(Context context) {
        this.context = context;
    }

    public void setPreferenceStringValue(String key, String value) {
        // commit writes synchronously before it returns; its success result is ignored.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }
}
