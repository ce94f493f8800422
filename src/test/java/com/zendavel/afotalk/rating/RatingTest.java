package com.zendavel.afotalk.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.RatingBar;

import com.zendavel.afotalk.AppDriver;
import com.zendavel.afotalk.R;
import com.zendavel.afotalk.ShadowParcellingInstrumentation;
import com.zendavel.afotalk.album.data.models.ResponseRefreshToken;
import com.zendavel.afotalk.data.source.remote.ApiManager;
import com.zendavel.afotalk.utils.AppPreferences;
import com.zendavel.videocall.CallingActivity;
import com.zendavel.videocall.VideoCallActivity;
import com.zendavel.videocall.data.AvatarData;
import com.zendavel.videocall.data.Avatars;
import com.zendavel.videocall.data.Contact;
import com.zendavel.videocall.service.MessageDispatcher;
import com.zendavel.videocall.util.CallFunctionType;
import com.zendavel.videocall.util.CallType;
import com.zendavel.videocall.util.RatingLauncher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.peer.PeerManager;
import app.peer.ResultCallback;
import standin.PeerApi;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowParcellingInstrumentation.class)
public class RatingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppDriver driver = new AppDriver();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().use();
        ApiManager.Companion.clear();
        // This host has no media decoder: every sound plays as one second of silence.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        server.peers.callee("robot-1");
        server.auth.addAccount("amy@example.com", "secret-1");
        ResponseRefreshToken tokens = ApiManager.getInstance(app).authApi().signIn("amy@example.com", "secret-1",
                "password", "afotalk-android", "").blockingGet();
        AppPreferences.getOrCreate(app).setQcloudAccessToken(tokens.getAccessToken());
        // The phone is registered with the peer service, as BindingService does it.
        AtomicReference<Object> peer = new AtomicReference<>();
        PeerManager.connectPeer(app, new HashMap<>(), new ResultCallback<PeerManager>() {
            public void onResult(PeerManager result) { peer.set(result); }
            public void onError(Throwable error) { peer.set(error); }
        });
        assertTrue(driver.runUntil(() -> peer.get() != null, 20000));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** MainFragment's call sheet: a video call to the robot, which answers; it lasts `seconds`, then hang up. */
    private void call(int seconds) throws Exception {
        AvatarData avatar = new AvatarData("", "", "", "", "", "");
        HashMap<String, Contact> contacts = new HashMap<>();
        contacts.put("robot-1", new Contact("robot-1", "admin", "AfoBot", "123456", "online", "", "", "AFOBOT", "AfoBot",
                new Avatars(avatar, avatar)));
        int calls = server.peers.calls.size();
        driver.start(new Intent(app, CallingActivity.class)
                .putExtra("function_type", CallFunctionType.VIDEO_CALL_OUTGOING)
                .putExtra("extra_host", "robot-1")
                .putExtra("extra_partner", "robot-1")
                .putExtra("extra_partner_name", "AfoBot")
                .putExtra("call_type", CallType.VIDEO)
                .putExtra("extra_contacts", contacts));
        assertTrue(driver.runUntil(() -> server.peers.calls.size() > calls
                && server.rooms.participants(server.peers.lastCall().room).size() == 1, 20000));
        PeerApi.Call call = server.peers.lastCall();
        server.peers.answer(call, "video");
        List<JSONObject> pushes = server.peers.pushes;
        MessageDispatcher.Companion.getInstance(app).handleMessage(pushes.get(pushes.size() - 1).getJSONObject("data"));
        assertTrue(driver.runUntil(() -> driver.front() instanceof VideoCallActivity && call.robot.connected.size() == 1, 20000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        driver.front().findViewById(com.zendavel.videocall.R.id.fragment_video_call_hangup).performClick();
        assertTrue(driver.runUntil(() -> !(driver.front() instanceof VideoCallActivity), 20000));
    }

    @Test
    public void aCallOfOverHalfAMinuteEndsInTheRatingWhichSendsItWithTheCallsLogs() throws Exception {
        call(31);
        assertTrue(driver.front() instanceof RatingActivity);
        // One log of the call with the robot.
        assertEquals(1, RatingLauncher.getEventLogDir(app).listFiles().length);

        ((RatingBar) driver.front().findViewById(R.id.ratingBar)).setRating(4);
        driver.front().findViewById(R.id.fragment_rating_start_attach_logs).performClick();
        driver.front().findViewById(R.id.fragment_rating_start_send).performClick();
        assertTrue(driver.runUntil(() -> server.core.blobRecords().size() == 1, 20000));
        String id = server.core.blobRecords().keySet().iterator().next();
        JSONObject record = server.core.blobRecords().get(id);
        assertEquals("rtc_event_log", record.getString("collection"));
        assertEquals(4, record.getJSONObject("data").getInt("rating"));
        // The log is uploaded to the record, then removed; the thanks page closes the rating.
        assertTrue(driver.runUntil(() -> server.core.blobContent(id) != null, 20000));
        assertTrue(driver.runUntil(() -> AppDriver.texts().contains(app.getString(R.string.rating_thanks)), 20000));
        assertFalse(RatingLauncher.getEventLogDir(app).exists() && RatingLauncher.getEventLogDir(app).listFiles().length > 0);
        assertTrue(driver.runUntil(() -> driver.front() == null, 20000));
    }
}
