/*
 * Lazily created singleton over the "AfotalkCloudInfo" preferences file, giving read-only access
 * to the device and avatar values stored there. Every getter returns an empty string when its key
 * is absent, so callers test for emptiness rather than null.
 */
package com.zendavel.afotalk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the cloud related info of Afotalk from its shared preferences.
 */
@Deprecated
public class CloudInfoPrefs {

    private SharedPreferences prefs = null;
    private static CloudInfoPrefs instance = null;

    /**
     * The context given to the first getInstance call is used as is; later calls return the same
     * instance and ignore their context.
     */
    private CloudInfoPrefs(Context context) {
        prefs = context.getSharedPreferences("AfotalkCloudInfo", Context.MODE_PRIVATE);
    }

    public static CloudInfoPrefs getInstance(Context context) {
        if(instance == null) {
            instance = new CloudInfoPrefs(context);
        }
        return instance;
    }

    public String getAvatarCnMedium() {
        return prefs.getString("cn_medium", "");
    }

    public String getAvatarGlobalMedium() {
        return prefs.getString("global_medium", "");
    }

    public String getDeviceCode() {
        return prefs.getString("device_code", "");
    }

    public String getDeviceId() {
        return prefs.getString("device_id", "");
    }

    public String getDeviceToken() {
        return prefs.getString("token", "");
    }

    public String getDisplayName() {
        return prefs.getString("display_name", "");
    }
}
