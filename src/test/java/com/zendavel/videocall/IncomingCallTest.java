/*
 * Tests calls the robot places to the phone. ring() has the server start a call from the robot's
 * device to the phone, delivers the push that carries it, and waits for the ringing screen to show
 * the robot's name. The tests then press the ringing screen's buttons and check the call's state
 * on the server and which activity is in front. setUp gives each test a fresh server and a
 * signed-in user with a robot selected.
 */
package com.zendavel.videocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zendavel.afotalk.AppDriver;
import com.zendavel.afotalk.fcm.FcmPush;
import com.zendavel.afotalk.main.MainActivity;
import com.zendavel.afotalk.main.SelectedRobot;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.PeerApi;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    private StandInServer server;
    private SelectedRobot main;
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().use();
        main = new SelectedRobot(server);
        app = main.app;
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The robot calls Amy's phone: its `call` push rings the phone with the robot's name. */
    private PeerApi.Call ring() throws Exception {
        // The phone is the first peer with a binding, set once the launched app has registered. If
        // no peer has one, get() throws.
        String phone = server.peers.peers.values().stream().filter(peer -> peer.binding != null).findFirst().get().identity();
        String robot = main.robot.device.deviceId;
        // The partner name in the extras is the text the ringing screen is awaited to show.
        PeerApi.Call call = server.peers.call(robot, phone, new JSONObject().put("extra_host", robot).put("extra_partner_name", "Kitchen bot"));
        // The call reaches the phone only when the server's latest push is delivered.
        FcmPush.deliverLast(server.peers.pushes);
        assertTrue(app.runUntil(() -> app.front() instanceof CallingActivity && AppDriver.texts().contains("Kitchen bot"), 20000));
        return call;
    }

    /** A rejected call reaches the server as rejected; the next, answered with video, joins the robot's room. */
    @Test
    public void rejectReachesTheServerAndAnAnsweredCallJoinsTheRoom() throws Exception {
        main.launch();
        PeerApi.Call first = ring();
        // Hanging up on the incoming screen has to turn the call into a rejection on the server.
        app.front().findViewById(R.id.dialing_layout_incoming_hang_up).performClick();
        assertTrue(app.runUntil(() -> "rejected".equals(first.state) && app.front() instanceof MainActivity, 20000));

        PeerApi.Call second = ring();
        app.front().findViewById(R.id.dialing_layout_answer_video).performClick();
        // The phone counts as in the robot's room once the robot sees exactly one connection.
        assertTrue(app.runUntil(() -> app.front() instanceof VideoCallActivity && second.robot.connected.size() == 1, 20000));
        assertEquals("answered", second.state);
        app.front().findViewById(R.id.fragment_video_call_hangup).performClick();
        assertTrue(app.runUntil(() -> app.front() instanceof MainActivity, 20000));
    }

    /**
     * With auto-answer on, the app looks the robot up among the call module's linked devices,
     * where nothing stored it: the call rings on, and nothing crashes.
     */
    @Test
    public void withAutoAnswerOnAnUnknownRobotsCallRingsOn() throws Exception {
        // commit writes synchronously, so the setting is stored before the app launches and reads
        // it.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.zendavel.videocall.settings.prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("com.zendavel.videocall.settings.prefs.VIDEO_CALL_AUTO_ANSWER", true).commit();
        // A phone ends the app on an exception that no thread catches.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Collects every uncaught exception from any thread, so a crash on a background thread
        // shows up in the list instead of passing unseen.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            main.launch();
            PeerApi.Call call = ring();
            // Lets the app run a while after ringing, giving auto-answer time to act.
            app.run(4000);
            assertEquals(List.of(), crashes);
            assertTrue(app.front() instanceof CallingActivity);
            // The state is still calling, so the call was neither answered nor rejected.
            assertEquals("calling", call.state);
            app.front().findViewById(R.id.dialing_layout_incoming_hang_up).performClick();
            assertTrue(app.runUntil(() -> "rejected".equals(call.state) && app.front() instanceof MainActivity, 20000));
        } finally {
            // Restored in finally so later tests keep the previous handler even when an assertion
            // fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
