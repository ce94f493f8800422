/*
 * Drives incoming calls end to end. The phone checks in with the peer service through
 * BindingService. The server records each call and queues a push, and FcmPush hands that push to
 * the app's messaging service as FCM would. AppDriver then waits, within a limit in milliseconds,
 * for the calling screen, a refusal or a notification. setUp makes every sound playable and stores
 * the phone's device id before any check-in; tearDown closes the server.
 */
package com.zendavel.afotalk.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zendavel.afotalk.AppDriver;
import com.zendavel.afotalk.receiver.BindingService;
import com.zendavel.afotalk.utils.AppPreferences;
import com.zendavel.videocall.CallingActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

import standin.PeerApi;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CallPushTest {
    private StandInServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().use();
        // This host has no media decoder: every sound plays as one second of silence.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Stored before checkIn starts BindingService, so the phone has a device id when it checks
        // in.
        AppPreferences.getOrCreate(app).setUserDeviceId("talk000042");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The phone checks in with the peer service as the app does, which knows it by its device. */
    private String checkIn() {
        BindingService.Companion.start(app);
        // Waits up to twenty seconds for exactly one peer whose binding is set, then returns the
        // identity the server gave it, which the calls below are addressed to.
        assertTrue(driver.runUntil(() -> server.peers.peers.size() == 1
                && server.peers.peers.values().iterator().next().binding != null, 20000));
        return server.peers.peers.values().iterator().next().identity();
    }

    @Test
    public void aCallRingsABusyOneIsRefusedAndTheCallersHangUpEndsTheRinging() throws Exception {
        String phone = checkIn();
        // The extras name the caller; extra_partner_name is the text the calling screen must show.
        PeerApi.Call call = server.peers.call("bot000001", phone, new JSONObject().put("extra_host", "bot000001").put("extra_partner_name", "AfoBot"));
        // Only the newest push is delivered, which is the one this call just queued.
        FcmPush.deliverLast(server.peers.pushes);
        assertTrue(driver.runUntil(() -> driver.front() instanceof CallingActivity && AppDriver.texts().contains("AfoBot"), 10000));

        // A second caller arrives while the first still rings. The app must refuse it itself: the
        // server sees that call move to rejected, with BUSY as reject_state.
        PeerApi.Call second = server.peers.call("bot000002", phone, new JSONObject().put("extra_host", "bot000002"));
        FcmPush.deliverLast(server.peers.pushes);
        assertTrue(driver.runUntil(() -> "rejected".equals(second.state), 10000));
        assertEquals("BUSY", second.metadata.getString("reject_state"));
        // The first call's screen stays in front through the refusal.
        assertTrue(driver.front() instanceof CallingActivity);

        // The caller's cancel also reaches the phone as a push, and the calling screen must then
        // leave the front.
        server.peers.cancel(call);
        FcmPush.deliverLast(server.peers.pushes);
        assertTrue(driver.runUntil(() -> !(driver.front() instanceof CallingActivity), 10000));
    }

    @Test
    public void inTheBackgroundACallShowsTheFullScreenNotification() throws Exception {
        String phone = checkIn();
        // Reports the app's only process as cached, so when the call arrives the app finds itself
        // in the background.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));

        server.peers.call("bot000001", phone, new JSONObject().put("extra_host", "bot000001").put("extra_partner_name", "AfoBot"));
        FcmPush.deliverLast(server.peers.pushes);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test expects the call notification under id 1000 and waits up to ten seconds for it.
        assertTrue(driver.runUntil(() -> shadowOf(notifications).getNotification(1000) != null, 10000));
        Notification notification = shadowOf(notifications).getNotification(1000);
        assertEquals(Notification.CATEGORY_CALL, notification.category);
        // The full-screen intent must open CallingActivity with the caller as extra_partner.
        Intent screen = shadowOf(notification.fullScreenIntent).getSavedIntent();
        assertEquals(CallingActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("bot000001", screen.getStringExtra("extra_partner"));
        // No activity is started directly in the background; the screen comes only through the
        // notification.
        assertNull(driver.front());
    }
}
