package com.zendavel.videocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.peer.PeerManager;
import app.peer.ResultCallback;
import com.zendavel.videocall.data.AvatarData;
import com.zendavel.videocall.data.Avatars;
import com.zendavel.videocall.data.Contact;
import com.zendavel.videocall.data.History;
import com.zendavel.videocall.data.source.local.VideoCallDatabase;
import com.zendavel.videocall.util.CallFunctionType;
import com.zendavel.videocall.util.CallType;
import standin.PeerApi;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private ActivityController<CallingActivity> calling;
    private ActivityController<VideoCallActivity> video;

    @Before
    public void setUp() throws Exception {
        CallModule.reset(context);
        server = new StandInServer().use();
        // This host has no media decoder: every sound plays as one second of silence.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The phone is registered with the peer service, as BindingService does it.
        AtomicReference<Object> peer = new AtomicReference<>();
        PeerManager.connectPeer(context, new HashMap<>(), new ResultCallback<PeerManager>() {
            public void onResult(PeerManager result) { peer.set(result); }
            public void onError(Throwable error) { peer.set(error); }
        });
        until(() -> peer.get() != null);
    }

    @After
    public void tearDown() {
        calling.pause().stop().destroy();
        if (video != null) {
            video.pause().stop().destroy();
        }
        server.close();
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The status of the last call in the history, read off the main thread as Room wants. */
    private String history() {
        AtomicReference<String> status = new AtomicReference<>();
        Thread reader = new Thread(() -> {
            List<History> calls = VideoCallDatabase.Companion.getInstance(context).historyDao().getHistory();
            status.set(calls.isEmpty() ? null : calls.get(0).getStatus());
        });
        reader.start();
        try {
            reader.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return status.get();
    }

    /** The phone is rung by the robot, as MessageHandleReceiver opens the call screen from the push. */
    private PeerApi.Call ring() throws Exception {
        String phone = server.peers.peers.keySet().iterator().next();
        PeerApi.Call call = server.peers.call("robot-1", phone, new org.json.JSONObject().put("extra_partner_name", "AfoBot"));
        org.json.JSONObject push = server.peers.pushes.get(server.peers.pushes.size() - 1).getJSONObject("data");
        AvatarData avatar = new AvatarData("", "", "", "", "", "");
        HashMap<String, Contact> contacts = new HashMap<>();
        contacts.put("robot-1", new Contact("robot-1", "admin", "AfoBot", "123456", "online", "", "", "AFOBOT", "AfoBot",
                new Avatars(avatar, avatar)));
        Intent intent = new Intent(context, CallingActivity.class)
                .putExtra("function_type", CallFunctionType.VIDEO_CALL_INCOMING)
                .putExtra("extra_host", "robot-1")
                .putExtra("extra_partner", push.getString("caller"))
                .putExtra("extra_partner_name", "AfoBot")
                .putExtra("extra_session", push.getString("uid"))
                .putExtra("extra_timeout", push.getInt("timeout"))
                .putExtra("call_type", CallType.VIDEO)
                .putExtra("extra_contacts", contacts);
        calling = Robolectric.buildActivity(CallingActivity.class, intent).setup();
        return call;
    }

    /**
     * A rejected call reaches the server as rejected; the next one, answered with video, joins the
     * robot's room and goes on in the video call screen.
     */
    @Test
    public void rejectReachesTheServerAndAnAnsweredCallJoinsTheRoom() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO);
        PeerApi.Call first = ring();
        assertEquals("AfoBot", ((TextView) calling.get().findViewById(R.id.dialing_layout_name)).getText().toString());
        calling.get().findViewById(R.id.dialing_layout_incoming_hang_up).performClick();
        until(() -> "rejected".equals(first.state));
        until(() -> calling.get().isFinishing());
        calling.pause().stop().destroy();

        PeerApi.Call second = ring();
        calling.get().findViewById(R.id.dialing_layout_answer_video).performClick();
        until(() -> "answered".equals(second.state));
        until(() -> shadowOf(calling.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(calling.get()).getNextStartedActivity();
        assertEquals(VideoCallActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(second.uid, next.getStringExtra("extra_session"));
        // The robot waited in the room and offered to the phone as it joined.
        until(() -> second.robot.connected.size() == 1);
        until(() -> "answered".equals(history()));
    }
}
