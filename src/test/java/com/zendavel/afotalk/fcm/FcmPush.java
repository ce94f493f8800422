package com.zendavel.afotalk.fcm;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delivers a push to the app as FCM hands it over: the data message arrives as a Bundle (each
 * data key a string extra, beside the sender and the message id), made into a RemoteMessage and
 * passed to the app's FirebaseMessagingService, which is created the way the system creates it.
 */
public final class FcmPush {
    private static int count;

    public static MyFirebaseMessagingService service() {
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    public static void deliver(Map<String, String> data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "1234567890");
        bundle.putString("google.message_id", "0:" + System.currentTimeMillis() + "%" + ++count);
        bundle.putLong("google.sent_time", System.currentTimeMillis());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        service().onMessageReceived(new RemoteMessage(bundle));
    }

    /** Delivers the last push of the peer server (PeerApi.pushes), its message as the "body". */
    public static void deliverLast(List<JSONObject> pushes) throws JSONException {
        JSONObject push = pushes.get(pushes.size() - 1);
        deliver(Map.of("body", push.getJSONObject("data").toString(), "time", String.valueOf(System.currentTimeMillis())));
    }
}
