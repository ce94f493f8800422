/*
 * Fetches a version manifest over HTTP on a new thread and tells the caller whether to force an
 * upgrade, offer one or skip it. checkUpgradeAsync starts a plain thread that runs checkVersion.
 * Every callback therefore runs on that worker thread, not the main thread, and callers that touch
 * views must switch threads. checkVersion reads the body, parses it with VersionParser and
 * compares the given version code with the minimum and latest codes.
 */
package com.zendavel.afotalk.utils;

import timber.log.Timber;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeChecker {

    private static UpgradeChecker instance;

    public static UpgradeChecker getInstance() {
        if (instance == null) {
            synchronized (UpgradeChecker.class) {
                if (instance == null) {
                    instance = new UpgradeChecker();
                }
            }
        }
        return instance;
    }

    private static String readStream(InputStream is) {
        // The \A delimiter matches only at the start of input, so the whole stream is read as one
        // token; an empty body gives "".
        Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    public interface UpgradeCallback {
        void onOptionalUpdate(String url);

        void onForceUpdate(String url);

        void onNoUpdate();
    }

    private void checkVersion(int currentVersionCode, UpgradeCallback callback) {

        HttpURLConnection connection = null;
        try {
            URL url = new URL(app.metadata.ServerOverride.url("https://updates.example/app/android/v1/version.json"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            connection.setDefaultUseCaches(false);
            connection.setDoInput(true);
            // Connect and read each time out after 3000 ms, which ends in the IOException branch
            // and onNoUpdate.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream responseStream = connection.getInputStream();
                String response = readStream(responseStream);
                Timber.d("onCheckUpgrade response: " + response);
                connection.disconnect();

                VersionParser parser = new VersionParser();
                JSONObject info = new JSONObject(response);

                VersionParser.UpgradeInfo ui = parser.parse(info);

                if (ui == null) {
                    callback.onNoUpdate();
                }

                Timber.d("current: " + currentVersionCode);
                // A code below the minimum forces an upgrade and a code below the latest only
                // offers one. With minimum 10 and latest 15, code 8 forces, 12 offers and 15
                // reports no update.
                if (currentVersionCode < ui.minimum.versionCode) {
                    callback.onForceUpdate(ui.url);
                } else if (currentVersionCode < ui.latest.versionCode) {
                    callback.onOptionalUpdate(ui.url);
                } else {
                    callback.onNoUpdate();
                }
            } else {
                connection.disconnect();
                Timber.e("onCheckUpgrade response code: " + responseCode);
                // Any status other than 200 is logged and treated as no update.
                callback.onNoUpdate();
            }
        } catch (IOException | JSONException e) {
            if (connection != null) {
                connection.disconnect();
            }
            Timber.e("onCheckUpgrade, " + Log.getStackTraceString(e));
            // Network and parse failures also end in onNoUpdate, so the caller gets no error
            // callback.
            callback.onNoUpdate();
        }
    }

    public void checkUpgradeAsync(int currentVersionCode, UpgradeCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkVersion(currentVersionCode, callback);
            }
        }).start();
    }
}
