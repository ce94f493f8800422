package com.zendavel.afotalk.remotedesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zendavel.afotalk.AppDriver;
import com.zendavel.afotalk.R;
import com.zendavel.videocall.data.History;
import com.zendavel.videocall.data.source.local.VideoCallDatabase;
import com.zendavel.videocall.service.MessageDispatcher;
import com.zendavel.afotalk.utils.AppPreferences;
import com.zendavel.afotalk.utils.ImageLoaderHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import app.peer.PeerManager;
import app.peer.ResultCallback;
import standin.PeerApi;
import standin.Robot;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteDesktopTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppDriver driver = new AppDriver();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().use();
        // This host has no media decoder: every sound plays as one second of silence.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        server.peers.callee("robot-1");
        AppPreferences prefs = AppPreferences.getOrCreate(app);
        prefs.setUserDeviceId("talk000042");
        prefs.setUserDisplayName("Amy");
        // As MainActivity does it.
        ImageLoaderHelper.ImageLoaderCompanion.initialize(app);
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

    private void deliverLastPush() throws Exception {
        List<JSONObject> pushes = server.peers.pushes;
        MessageDispatcher.Companion.getInstance(app).handleMessage(pushes.get(pushes.size() - 1).getJSONObject("data"));
    }

    /** The status of the session in the call history, read off the main thread as Room wants. */
    private String history(String session) {
        AtomicReference<String> status = new AtomicReference<>();
        Thread reader = new Thread(() -> {
            for (History h : VideoCallDatabase.Companion.getInstance(app).historyDao().getHistory()) {
                if (h.getSession().equals(session)) {
                    status.set(h.getStatus());
                }
            }
        });
        reader.start();
        try {
            reader.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return status.get();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** MainFragment's call sheet: remote desktop of the selected robot. */
    @Test
    public void theRobotSharesItsScreenAndTouchesReachItAsRemoteControl() throws Exception {
        driver.start(new Intent(app, RemoteDesktopRequestActivity.class)
                .putExtra("extra_device_id", "robot-1")
                .putExtra("extra_display_name", "AfoBot")
                .putExtra("extra_device_avatar", ""));
        assertEquals("AfoBot", ((TextView) driver.front().findViewById(R.id.remote_desktop_name)).getText().toString());
        assertTrue(driver.runUntil(() -> server.peers.lastCall() != null, 20000));
        PeerApi.Call call = server.peers.lastCall();
        assertEquals("robot-1", call.callee);
        assertTrue(call.metadata.getBoolean("remote_control"));
        // The request rings once the app has the call's session, which it keeps as a missed call.
        assertTrue(driver.runUntil(() -> "missed".equals(history(call.uid)), 20000));

        Robot robot = server.peers.shareScreen(call, 1280, 800);
        deliverLastPush();
        assertTrue(driver.runUntil(() -> driver.front() instanceof RemoteDesktopActivity
                && driver.front().findViewById(R.id.progress_mask).getVisibility() == View.GONE, 20000));
        assertEquals("answered", history(call.uid));
        String phone = server.peers.peers.values().iterator().next().identity();
        assertEquals(List.of(phone), robot.connected);

        // A tap in the middle of the screen is the middle of the robot's 1280x800 screen.
        View screen = driver.front().findViewById(R.id.remote_video_view);
        touch(screen, MotionEvent.ACTION_DOWN, screen.getWidth() / 2f, screen.getHeight() / 2f);
        touch(screen, MotionEvent.ACTION_UP, screen.getWidth() / 2f, screen.getHeight() / 2f);
        String down = robot.awaitMessage(1, 5000);
        assertNotNull(down);
        JSONObject message = new JSONObject(down.substring(down.indexOf(": ") + 2));
        assertEquals(phone, message.getString("from"));
        assertEquals("robot-1", message.getString("to"));
        assertEquals("remote_control", message.getString("type"));
        JSONObject body = message.getJSONObject("body");
        assertEquals(1, body.getInt("action"));
        assertEquals(640, body.getInt("xPos"));
        assertEquals(400, body.getInt("yPos"));
        JSONObject up = new JSONObject(robot.awaitMessage(2, 5000).split(": ", 2)[1]).getJSONObject("body");
        assertEquals(0, up.getInt("action"));

        driver.front().findViewById(R.id.button_disconnect).performClick();
        assertTrue(driver.runUntil(() -> robot.connected.isEmpty() && !(driver.front() instanceof RemoteDesktopActivity), 20000));
    }
}
