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
import com.zendavel.videocall.service.MessageDispatcher;
import com.zendavel.videocall.util.CallFunctionType;
import com.zendavel.videocall.util.CallType;
import standin.PeerApi;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteViewTest {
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
        server.peers.callee("robot-1");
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

    /** Delivers the server's last push the way the push service hands it to the call module. */
    private void deliverPush() throws Exception {
        List<org.json.JSONObject> pushes = server.peers.pushes;
        MessageDispatcher.Companion.getInstance(context).handleMessage(pushes.get(pushes.size() - 1).getJSONObject("data"));
    }

    /**
     * The remote view: the robot is rung, answers, and the phone watches it in the peek screen;
     * a joystick move reaches the robot over the data channel.
     */
    @Test
    public void theRobotAnswersAndGetsTheJoystickMoves() throws Exception {
        AvatarData avatar = new AvatarData("", "", "", "", "", "");
        HashMap<String, Contact> contacts = new HashMap<>();
        contacts.put("robot-1", new Contact("robot-1", "admin", "AfoBot", "123456", "online", "", "", "AFOBOT", "AfoBot",
                new Avatars(avatar, avatar)));
        Intent intent = new Intent(context, CallingActivity.class)
                .putExtra("function_type", CallFunctionType.REMOTE_VIEW)
                .putExtra("extra_host", "robot-1")
                .putExtra("extra_partner", "robot-1")
                .putExtra("extra_partner_name", "AfoBot")
                .putExtra("call_type", CallType.VIDEO)
                .putExtra("extra_contacts", contacts);
        calling = Robolectric.buildActivity(CallingActivity.class, intent).setup();
        until(() -> new java.util.ArrayList<>(server.requests).stream().anyMatch(r -> r.contains("/room/connectinfo")));
        PeerApi.Call call = server.peers.lastCall();
        server.peers.answer(call, "video");
        deliverPush();
        until(() -> shadowOf(calling.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(calling.get()).getNextStartedActivity();
        assertEquals(CallFunctionType.REMOTE_VIEW, next.getSerializableExtra("function_type"));

        video = Robolectric.buildActivity(VideoCallActivity.class, next).setup();
        until(() -> call.robot.connected.size() == 1);
        // A data channel takes messages once it is open on both ends.
        until(() -> {
            try {
                VideoCallActivity.getPeekViewModel(video.get()).sendJoystickMessage(new org.json.JSONObject().put("action", "up"));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
            return !call.robot.received.isEmpty();
        });
        String message = call.robot.received.get(0);
        assertTrue(message, message.contains("\"type\":\"joystick\"") && message.contains("\"action\":\"up\""));
    }
}
