/*
 * Tests the app's messaging service at two entry points: a new push token and an incoming data
 * message. signIn seeds an account and an identity on the StandInServer and signs in through the
 * auth API. It then stores the access token and the identity's id and token, which the token
 * upload sends. The album test needs no sign-in; it subscribes to the service's album subject
 * before the push is delivered.
 */
package com.zendavel.afotalk.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zendavel.afotalk.AppDriver;
import com.zendavel.afotalk.album.data.models.ResponseRefreshToken;
import com.zendavel.afotalk.data.source.remote.ApiManager;
import com.zendavel.afotalk.utils.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import io.reactivex.observers.TestObserver;

import standin.AuthApi;
import standin.Core2Api;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private StandInServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().use();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The phone is signed in as its AfoTalk identity. */
    private Core2Api.Device signIn() {
        AuthApi.Account account = server.auth.addAccount("amy@example.com", "secret-1");
        Core2Api.Device phone = server.core.addIdentity(account.userId, "Amy");
        ResponseRefreshToken tokens = ApiManager.getInstance(app).authApi()
                .signIn("amy@example.com", "secret-1", "password", "afotalk-android", "").blockingGet();
        AppPreferences prefs = AppPreferences.getOrCreate(app);
        prefs.setQcloudAccessToken(tokens.getAccessToken());
        // The identity's id and token are what the service reports the new push token for.
        prefs.setUserDeviceId(phone.deviceId);
        prefs.setUserDeviceToken(phone.token);
        return phone;
    }

    @Test
    public void aNewPushTokenIsSentWithTheDeviceInfo() {
        Core2Api.Device phone = signIn();

        // Called on a freshly created service. The upload is not awaited here, so the test polls
        // for up to ten seconds until the server's record of the identity holds the new token as
        // its regId.
        FcmPush.service().onNewToken("fcm-token-2");

        assertTrue(driver.runUntil(() -> "fcm-token-2".equals(phone.regId), 10000));
        // A stored update time above zero shows the app recorded when it last sent the device
        // info.
        assertTrue(AppPreferences.getOrCreate(app).getPrefUpdateDeviceTime() > 0);
    }

    @Test
    public void anAlbumUploadPushReachesTheAlbum() {
        // Subscribed before delivery, so the test observer sees what the subject emits for the
        // push.
        TestObserver<String> album = MyFirebaseMessagingService.getAlbumSubject().test();

        FcmPush.deliver(Map.of("event", "upload_album_file", "device_id", "bot000001"));

        // The event name is what reaches the album; the device id sent beside it is not what the
        // subject emits.
        assertEquals("upload_album_file", album.values().get(0));
    }
}
