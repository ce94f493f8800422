/*
 * Exercises remote desktop from the main screen of a robot-selected app. The chosen action makes
 * the server record an outgoing call flagged remote_control. The robot side answers by sharing a
 * 1280x800 screen, and the phone's touches are then read back as JSON messages on the robot's data
 * channel. received parses the n-th message, and the test ends by disconnecting and checking that
 * the robot lost the phone.
 */
package com.zendavel.afotalk.remotedesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.zendavel.afotalk.AppDriver;
import com.zendavel.afotalk.R;
import com.zendavel.afotalk.fcm.FcmPush;
import com.zendavel.afotalk.main.SelectedRobot;
import com.zendavel.videocall.CallModule;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.PeerApi;
import standin.Robot;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteDesktopTest {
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

    /** The message the robot got n-th on the data channel. */
    private static JSONObject received(Robot robot, int n) throws Exception {
        // Waits up to 5000 ms for the n-th message; null means it never arrived.
        String message = robot.awaitMessage(n, 5000);
        assertNotNull(message);
        // A message is a label, ": ", then JSON. The limit of 2 keeps any ": " inside the JSON
        // intact, and index 1 is the JSON text.
        return new JSONObject(message.split(": ", 2)[1]);
    }

    @Test
    public void theRobotSharesItsScreenAndTouchesReachItAsRemoteControl() throws Exception {
        main.launch();
        main.choose("Remote desktop");
        // Both the request screen and the server's record of the call are needed before the call
        // can be answered.
        assertTrue(app.runUntil(() -> app.front() instanceof RemoteDesktopRequestActivity && server.peers.lastCall() != null, 20000));
        PeerApi.Call call = server.peers.lastCall();
        assertEquals(main.robot.device.deviceId, call.callee);
        // The call's metadata marks it as remote control, not an ordinary video call.
        assertTrue(call.metadata.getBoolean("remote_control"));
        // The request rings once the app has the call's session, which it keeps as a missed call.
        assertTrue(app.runUntil(() -> "missed".equals(CallModule.history(call.uid)), 20000));

        // The robot answers by sharing a 1280 by 800 screen; those dimensions fix the coordinates
        // checked below.
        Robot robot = server.peers.shareScreen(call, 1280, 800);
        FcmPush.deliverLast(server.peers.pushes);
        // Touches are sent only once the remote screen is in front with progress_mask gone.
        assertTrue(app.runUntil(() -> app.front() instanceof RemoteDesktopActivity
                && app.front().findViewById(R.id.progress_mask).getVisibility() == View.GONE, 20000));
        // The history entry of this call moves from missed to answered once the session connects.
        assertEquals("answered", CallModule.history(call.uid));
        String phone = call.caller;
        // The robot is connected to exactly one peer, the phone that placed the call.
        assertEquals(List.of(phone), robot.connected);

        // A tap in the middle of the screen is the middle of the robot's 1280x800 screen.
        View screen = app.front().findViewById(R.id.remote_video_view);
        // Down then up at the view's centre, whatever the view's size on the phone.
        AppDriver.touch(screen, MotionEvent.ACTION_DOWN, screen.getWidth() / 2f, screen.getHeight() / 2f);
        AppDriver.touch(screen, MotionEvent.ACTION_UP, screen.getWidth() / 2f, screen.getHeight() / 2f);
        JSONObject down = received(robot, 1);
        assertEquals(phone, down.getString("from"));
        assertEquals(main.robot.device.deviceId, down.getString("to"));
        assertEquals("remote_control", down.getString("type"));
        // MotionEvent.ACTION_DOWN is 1, and ACTION_UP, checked below, is 0.
        assertEquals(1, down.getJSONObject("body").getInt("action"));
        // The centre is scaled to the robot's screen, not the phone view: 0.5 × 1280 = 640 and 0.5
        // × 800 = 400.
        assertEquals(640, down.getJSONObject("body").getInt("xPos"));
        assertEquals(400, down.getJSONObject("body").getInt("yPos"));
        assertEquals(0, received(robot, 2).getJSONObject("body").getInt("action"));

        app.front().findViewById(R.id.button_disconnect).performClick();
        // Disconnecting must both empty the robot's connection list and bring the main screen
        // back.
        assertTrue(app.runUntil(() -> robot.connected.isEmpty() && app.front() instanceof com.zendavel.afotalk.main.MainActivity, 20000));
    }
}
