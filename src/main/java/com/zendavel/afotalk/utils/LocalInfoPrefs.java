/*
 * Lazily created singleton that reads values from the "AfotalkLocalInfo" preferences file and
 * never writes them. It keeps the application context rather than whatever context is passed in.
 */
package com.zendavel.afotalk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads local parameters from shared preferences.
 */
@Deprecated
public class LocalInfoPrefs {
    private SharedPreferences prefs = null;
    private static LocalInfoPrefs instance = null;

    private LocalInfoPrefs(Context context) {
        prefs = context.getSharedPreferences("AfotalkLocalInfo", Context.MODE_PRIVATE);
    }

    public static LocalInfoPrefs getInstance(Context context) {
        if(instance == null) {
            instance = new LocalInfoPrefs(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Defaults when a key is absent: an empty string for the selection and tokens, 0 for the
     * update time, true for crashlytics and rating, and false for developer mode.
     */
    public String getAfobotSelected(){
        return prefs.getString("pref_afobot_selected", "");
    }
    public String getFirebaseTokenToken(){
        return prefs.getString("firebase_token", "");
    }

    public long getUpdateDeviceTime(){return prefs.getLong("update_device_time", 0);}

    public String getUserAccessToken(){ return prefs.getString("user_access_token", ""); }

    public String getUserRefreshToken(){ return prefs.getString("user_refresh_token", ""); }
    public boolean isCrashlyticsEnabled(){ return prefs.getBoolean("crashlytics_enabled", true); }

    public boolean isDeveloperMode() {
        return prefs.getBoolean("developer_mode", false);
    }

    public boolean isShowRating() {
        return prefs.getBoolean("pref_show_rating", true);
    }
}
