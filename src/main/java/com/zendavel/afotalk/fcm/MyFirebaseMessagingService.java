/*
 * Receives Firebase Cloud Messaging data messages and routes them by shape. onMessageReceived
 * tests in order. A body field holding JSON with an event key goes to handleWebRtcMessage and then
 * handleBindMessage. An event of upload_album_file is pushed to the shared album PublishSubject.
 * Anything else becomes an app-local broadcast whose action is picked from a fixed list of event
 * names, and unknown events are dropped. onNewToken reports a refreshed token through the
 * repository and records the update time in AppPreferences.
 */
package com.zendavel.afotalk.fcm;

import timber.log.Timber;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zendavel.afotalk.RepositoryProvider;
import com.zendavel.afotalk.data.source.remote.ApiManager;
import com.zendavel.afotalk.data.source.remote.models.DeviceInfo;
import com.zendavel.afotalk.data.source.remote.models.DeviceInfoReqBody;
import com.zendavel.afotalk.receiver.BindingService;
import com.zendavel.afotalk.utils.AppPreferences;

import io.reactivex.CompletableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Created lazily by getAlbumSubject and shared by every instance. A PublishSubject delivers
     * only to observers subscribed when onNext is called.
     */
    private static PublishSubject<String> albumSubject;

    /**
     * 檢查是否為雲相簿訊息
     * @return true if album message
     */
    private boolean isAlbumPhotoMessage(RemoteMessage message) {
        // Requires an exact match, while handleAlbumMessage tests with contains. A missing event
        // key gives null, which equals rejects.
        String event = message.getData().get("event");

        if ("upload_album_file".equals(event)) {
            Timber.d("isAlbumPhotoMessage: true ");
            return true;
        }

        return false;
    }

    private boolean isWebRtcMessage(RemoteMessage message) {
        String originalBody = message.getData().get("body");

        if (originalBody != null) {
            try {
                // Parses body only to see whether it is a JSON object with an event key, and the
                // result is discarded. A parse failure or a missing key just yields false.
                new JSONObject(originalBody).getString("event");
                Timber.d("isWebRtcMessage: true ");
                return true;
            } catch (JSONException e) {
                // do nothing
            }
        }

        return false;
    }

    private void sendTokenToServer(String token) {
        AppPreferences appPreferences = AppPreferences.obtain(getApplicationContext());
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setDeviceType("AFOTALK_ANDROID");
        deviceInfo.setRegId(token);
        DeviceInfoReqBody reqBody = new DeviceInfoReqBody();
        reqBody.setInfo(deviceInfo);

        // Authenticates with the stored device id and token. The Completable's outcome is only
        // logged.
        RepositoryProvider.createRepository(getApplicationContext())
                .updateDeviceInfo(appPreferences.getUserDeviceId(), appPreferences.getUserDeviceToken(), reqBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // do nothing
                    }

                    @Override
                    public void onComplete() {
                        Timber.d("Update success");
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Timber.e(throwable);
                    }
                });

        // Runs right after subscribing, before the request finishes on the io thread, so the time
        // is saved even if the update later fails.
        appPreferences.setPrefUpdateDeviceTime(System.currentTimeMillis());
    }

    private void handleBindMessage(RemoteMessage message) {
        // 收到bind的fcm訊息後, 請呼叫設定頁面api刪除notification
        try {
            // Reached only after isWebRtcMessage has parsed body, so this parse is expected to
            // succeed. A missing event yields an empty string.
            String event = new JSONObject(message.getData().get("body")).optString("event", "");
            if ("bind".equals(event)) {
                // Wraps the whole data map to read message_id from the top level, not from body.
                // An empty id skips the delete call.
                String id = new JSONObject(message.getData()).optString("message_id", "");
                if (!"".equals(id)) {
                    AppPreferences appPreferences = AppPreferences.obtain(this);
                    // The same id is passed for both of the last two parameters.
                    ApiManager.getInstance(getApplicationContext()).api().deleteNotification(
                            appPreferences.getQcloudAccessToken(),
                            appPreferences.getUserDeviceId(),
                            id, id)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new CompletableObserver() {
                                @Override
                                public void onSubscribe(Disposable disposable) {
                                }

                                @Override
                                public void onComplete() {
                                    Timber.d("Deleted bind message!");
                                }

                                @Override
                                public void onError(Throwable e) {
                                    Timber.e(e);
                                }
                            });
                }
            }
        } catch (JSONException e) {
            Timber.e(e, "JSONException.");
        }
    }

    public static PublishSubject<String> getAlbumSubject() {
        // The first call, from any caller, creates the subject; every later call returns that same
        // one.
        if (albumSubject == null) {
            albumSubject = PublishSubject.create();
        }
        return albumSubject;
    }

    /**
     * 處理雲相簿訊息
     * @param message FCM data
     * @throws JSONException
     */
    private void handleAlbumMessage(RemoteMessage message) throws JSONException {
        Timber.d("handleAlbumMessages()");
        final Map<String, String> data = message.getData();
        // contains matches any event string that includes upload_album_file, and containsKey
        // guards the get against a missing key.
        if (data.containsKey("event") && data.get("event").contains("upload_album_file")) {
            Timber.d("event = upload_album_file");
            // The emitted value is only the event name and carries none of the message data.
            getAlbumSubject().onNext("upload_album_file");
        }
    }

    /**
     * 處理WebRTC訊息
     *
     * @throws JSONException
     */
    private void handleWebRtcMessage(RemoteMessage message) throws JSONException {
        Map<String, String> data = message.getData();
        Timber.d("handleWebRtcMessages(): " + data);

        if (data.size() > 0) {
            String from = data.get("peer");
            String time = data.get("time");
            String originalBody = data.get("body");

            Timber.d("FCM received: from='" + from + "', time='" + time + "', body='" + originalBody + "'");

            // Re-parses body. getString would throw on a missing event, but isWebRtcMessage has
            // already checked that.
            JSONObject json = new JSONObject(originalBody);
            final String event = json.getString("event");
            Intent intent;

            if ("call".equals(event)) {
                intent = new Intent("com.zendavel.afotalk.MessageHandleReceiver.MESSAGE_CALL_RECEIVED");
            } else if ("bind".equals(event)) {
                // Bind events start BindingService with expire and nonce from body and send no
                // broadcast. getLong and getString throw if those keys are missing, and
                // onMessageReceived logs that.
                BindingService.Companion.startBinding(this, json.getLong("expire"), json.getString("nonce"));
                return;
            } else {
                intent = new Intent("com.zendavel.afotalk.MessageHandleReceiver.MESSAGE_RECEIVED");
            }

            intent.putExtra("body", originalBody);
            // Restricting the intent to this package keeps the broadcast inside the app.
            intent.setPackage(getApplicationContext().getPackageName());
            sendBroadcast(intent);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Timber.d("From: " + message.getData().toString());

        try {
            // 處理WebRTC訊息
            if (isWebRtcMessage(message)) {
                // Catching here lets handleBindMessage still run when WebRTC handling fails.
                try {
                    handleWebRtcMessage(message);
                } catch (JSONException e) {
                    Timber.e(Log.getStackTraceString(e));
                }

                // 強制刪除bind的fcm訊息
                handleBindMessage(message);
            } else if (isAlbumPhotoMessage(message)) {
                handleAlbumMessage(message);
            } else {
                // Wraps the flat data map so optString supplies empty defaults for missing keys.
                JSONObject data = new JSONObject(message.getData());
                Intent intent = new Intent();
                String event = data.optString("event", "");
                intent.setPackage(getPackageName());

                // Extras are always set, so a receiver reading these keys gets empty strings
                // rather than null.
                intent.putExtra("device_id", data.optString("device_id", ""));
                intent.putExtra("device_code", data.optString("device_code", ""));
                intent.putExtra("display_name", data.optString("display_name", ""));
                intent.putExtra("target_display_name", data.optString("target_display_name", ""));
                intent.putExtra("target_device_id", data.optString("target_device_id", ""));
                intent.putExtra("message_id", data.optString("message_id", ""));
                // Example: event link_normal_confirm sets action BROADCAST_LINK_NORMAL_CONFIRM. An
                // empty or unrecognised event returns before any broadcast.
                if (event.equals("link_normal_request")) {
                    intent.setAction("com.zendavel.afotalk.BROADCAST_LINK_NORMAL_REQUEST");
                } else if (event.equals("link_normal_confirm")) {
                    intent.setAction("com.zendavel.afotalk.BROADCAST_LINK_NORMAL_CONFIRM");
                } else if (event.equals("change_admin_request")) {
                    intent.setAction("com.zendavel.afotalk.BROADCAST_CHANGE_ADMIN_REQUEST");
                } else if (event.equals("change_admin_confirm")) {
                    intent.setAction("com.zendavel.afotalk.BROADCAST_CHANGE_ADMIN_CONFIRM");
                } else if (event.equals("change_admin_assign")) {
                    intent.setAction("com.zendavel.afotalk.BROADCAST_CHANGE_ADMIN_ASSIGN");
                } else if (event.equals("change_admin_reject")) {
                    intent.setAction("com.zendavel.afotalk.BROADCAST_CHANGE_ADMIN_REJECT");
                } else if (event.equals("link_normal_leave")) {
                    intent.setAction("com.zendavel.afotalk.BROADCAST_LINK_NORMAL_LEAVE");
                } else if (event.equals("link_normal_delete")) {
                    intent.setAction("com.zendavel.afotalk.BROADCAST_LINK_NORMAL_DELETE");
                } else if (event.equals("link_normal_add")) {
                    intent.setAction("com.zendavel.afotalk.BROADCAST_LINK_NORMAL_ADD");
                } else if (event.equals("link_admin_confirm")) {
                    intent.setAction("com.zendavel.afotalk.BROADCAST_LINK_ADMIN_CONFIRM");
                } else if (event.equals("unbind_device")) {
                    intent.setAction("com.zendavel.afotalk.BROADCAST_UNBIND_DEVICE");
                } else {
                    return;
                }

                sendBroadcast(intent);
            }
        } catch (JSONException e) {
            // Any failure while dispatching is logged and the message is dropped; nothing is
            // rethrown to the messaging service.
            Timber.e(e, "JSONException.");
        } catch (Exception exception) {
            Timber.e(exception, "Failed to process data payload.");
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Timber.d("Refreshed token");
        // Every refreshed token is sent at once, with no comparison against a previously stored
        // one.
        sendTokenToServer(token);
    }
}
