/*
 * Turns the upgrade manifest JSON into an UpgradeInfo that holds the download url and the latest
 * and minimum version codes. The inner classes are not static, so they can only be created through
 * a VersionParser instance, as parse does.
 */
package com.zendavel.afotalk.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionParser {

    public class VersionNumber {
        public final int versionCode;

        public VersionNumber(int versionCode) {
            this.versionCode = versionCode;
        }
    }

    public class UpgradeInfo {
        public final VersionNumber latest;
        public final VersionNumber minimum;
        public final String url;

        public UpgradeInfo(VersionNumber latest, VersionNumber minimum, String url) {
            this.latest = latest;
            this.minimum = minimum;
            this.url = url;
        }
    }

    /**
     * Needs "url", "latest.versionCode" and "minimum.versionCode"; a missing key or non-numeric
     * code throws JSONException. For example,
     * {"url":"u","latest":{"versionCode":15},"minimum":{"versionCode":10}} gives latest 15 and
     * minimum 10.
     */
    public UpgradeInfo parse(JSONObject obj) throws JSONException {
        String url = obj.getString("url");

        JSONObject latestObj = obj.getJSONObject("latest");
        int latestCode = latestObj.getInt("versionCode");
        VersionNumber latest = new VersionNumber(latestCode);

        JSONObject minObj = obj.getJSONObject("minimum");
        int minCode = minObj.getInt("versionCode");
        VersionNumber minimum = new VersionNumber(minCode);

        return new UpgradeInfo(latest, minimum, url);
    }

}
