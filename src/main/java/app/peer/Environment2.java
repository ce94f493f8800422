/*
 * Chooses server base URLs from a site type. getSiteType reads a persisted system property only on
 * devices whose model contains a specific marker, and otherwise answers prod. The two URL getters
 * switch on that value and send anything unrecognised to the alpha branch.
 */
package app.peer;

import android.os.Build;

import java.lang.reflect.Method;

public class Environment2 {
    public static String getApiBaseUrl() {
        switch (getSiteType()) {
            case "alpha":
            default:
                return "https://api.alpha-cloud.example";
            case "dev":
                // For dev, the Build checks match common emulator fingerprints, models and brands,
                // and pick a locally reachable server instead of the dev staging host.
                return Build.FINGERPRINT.startsWith("generic")
                        || Build.FINGERPRINT.startsWith("unknown")
                        || Build.MODEL.contains("google_sdk")
                        || Build.MODEL.contains("Emulator")
                        || Build.MODEL.contains("Android SDK built for x86")
                        || Build.MANUFACTURER.contains("Genymotion")
                        || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                        || "google_sdk".equals(Build.PRODUCT) ? "http://10.0.2.2:8080" : "https://dev-staging.example";
            case "prod":
                return "https://api.cloud.example";

        }
    }

    /**
     * Calls android.os.SystemProperties.get through reflection because that class is not public
     * API. On any failure it prints the stack trace and returns an empty string, not defVal. The
     * switches then send that empty string to the alpha branch.
     */
    private static String readSystemProperty(String key, String defVal) {
        String value = "";
        try {
            Class klass = Class.forName("android.os.SystemProperties");
            Method method = klass.getDeclaredMethod("get", String.class, String.class);
            // The receiver passed to invoke is ignored because get is static.
            value = (String) method.invoke(klass, key, defVal);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static String getSiteType() {
        String siteType = "prod";
        if (Build.MODEL.contains("AfoBot")) {
            siteType = readSystemProperty("persist.sys.site_type", "alpha").toLowerCase();
            // Accepts production as a synonym; for example, PRODUCTION lowercases to production
            // and then becomes prod.
            if (siteType.equals("production")) {
                siteType = "prod";
            }
        }

        return siteType;
    }

    public static boolean isRelease() {
        return false;
    }

    public static boolean isDebug() {
        return true;
    }

    public static String getDefaultBaseUrl() {
        switch (getSiteType()) {
            case "alpha":
            default:
                return "https://alpha-staging.example";
            case "dev":
                return "https://dev-staging.example";
            case "prod":
                return "https://api.cloud.example";
        }
    }
}
