/*
 * Wraps the "SharedData" preferences file of the given context, storing an option flag and a
 * tracking id. Each accessor opens the preferences again and writes with commit, which saves
 * synchronously.
 */
package com.zenlanex.chain.tac07414;

import android.content.Context;
import android.content.SharedPreferences;

public class ShopData {
    public final static int APP_NEW = 0;
    private static final String IS_OPTION   = "option";
    private final static String TRACKING_ID = "tracking_id";
    public static final String PREFERENCES_KEY = "SharedData";


    private Context context = null;

    public ShopData(Context context) {
        this.context = context;
    }
    /**
     * Returns null when the key has never been set.
     */
    private String get(String key) {
        SharedPreferences preferences = this.context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        return preferences.getString(key, null);
    }

    private void set(String key, String value) {
        SharedPreferences preferences = this.context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // commit blocks until the write is stored, and its boolean result is not used.
        editor.commit();
    }

    public boolean isOption() {
        // Defaults to false when the flag has never been saved.
        return context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE).getBoolean(IS_OPTION, false);
    }

    public void setOption(boolean isOption) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(IS_OPTION, isOption).commit();
    }

    public String getTrackingId() {
        return get(TRACKING_ID);
    }

    public void setTrackingId(String trackingId) {
        set(TRACKING_ID, trackingId);
    }
}
