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
public class CallingActivityTest {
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

    private void call(CallType type) {
        AvatarData avatar = new AvatarData("", "", "", "", "", "");
        HashMap<String, Contact> contacts = new HashMap<>();
        contacts.put("robot-1", new Contact("robot-1", "admin", "AfoBot", "123456", "online", "", "", "AFOBOT", "AfoBot",
                new Avatars(avatar, avatar)));
        Intent intent = new Intent(context, CallingActivity.class)
                .putExtra("function_type", CallFunctionType.VIDEO_CALL_OUTGOING)
                .putExtra("extra_host", "robot-1")
                .putExtra("extra_partner", "robot-1")
                .putExtra("extra_partner_name", "AfoBot")
                .putExtra("call_type", type)
                .putExtra("extra_contacts", contacts);
        calling = Robolectric.buildActivity(CallingActivity.class, intent).setup();
    }

    /** Delivers the server's last push the way the push service hands it to the call module. */
    private void deliverPush() throws Exception {
        List<org.json.JSONObject> pushes = server.peers.pushes;
        MessageDispatcher.Companion.getInstance(context).handleMessage(pushes.get(pushes.size() - 1).getJSONObject("data"));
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

    /**
     * A call refused as busy ends with the error screen; the next one, answered, goes on in the
     * video call screen, is kept in the history, and ends when hung up.
     */
    @Test
    public void aBusyCallEndsWithTheErrorAndAnAnsweredOneGoesOnAndIsKept() throws Exception {
        call(CallType.AUDIO);
        until(() -> new java.util.ArrayList<>(server.requests).stream().anyMatch(r -> r.contains("/room/connectinfo")));
        TextView name = calling.get().findViewById(R.id.dialing_layout_name);
        assertEquals("AfoBot", name.getText().toString());
        server.peers.reject(server.peers.lastCall(), "BUSY");
        deliverPush();
        until(() -> calling.get().isFinishing());
        // ErrorDialogManager shows the reject after a short delay.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        Intent error = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.zendavel.videocall.ui.error.SHOW_ERROR_DIALOG", error.getAction());
        assertEquals(801, error.getIntExtra("msg_error_code", 0));
        until(() -> "rejected".equals(history()));
        calling.pause().stop().destroy();

        int requests = server.requests.size();
        call(CallType.VIDEO);
        until(() -> new java.util.ArrayList<>(server.requests).stream().skip(requests).anyMatch(r -> r.contains("/room/connectinfo")));
        PeerApi.Call call = server.peers.lastCall();
        assertEquals("robot-1", call.callee);
        server.peers.answer(call, "video");
        deliverPush();
        until(() -> shadowOf(calling.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(calling.get()).getNextStartedActivity();
        assertEquals(VideoCallActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(call.uid, next.getStringExtra("extra_session"));
        assertEquals(CallType.VIDEO, next.getSerializableExtra("answer_type"));
        until(() -> "answered".equals(history()));

        // The call goes on with the robot in the room: its view comes, and hanging up ends it.
        video = Robolectric.buildActivity(VideoCallActivity.class, next).setup();
        until(() -> call.robot.connected.size() == 1);
        until(() -> ((android.view.ViewGroup) video.get().findViewById(R.id.fragment_video_call_mainview_container)).getChildCount() > 0);
        video.get().findViewById(R.id.fragment_video_call_hangup).performClick();
        until(() -> video.get().isFinishing());
    }
}
