/*
 * Tests the remote view. Choosing it on the call sheet starts a call whose room the phone joins
 * before the robot answers. The server answers it with video, and the test delivers the push that
 * carries the answer. The test then waits for the video call screen to show the robot's camera,
 * and touches the joystick to check that the move reaches the robot over the data channel.
 */
package com.zendavel.videocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zendavel.afotalk.AppDriver;
import com.zendavel.afotalk.fcm.FcmPush;
import com.zendavel.afotalk.main.SelectedRobot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PeerApi;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteViewTest {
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

    /**
     * The remote view: the robot is rung, answers, and the phone watches its camera in the peek
     * screen; pushing the joystick up reaches the robot over the data channel.
     */
    @Test
    public void theRobotAnswersAndGetsTheJoystickMoves() throws Exception {
        main.launch();
        main.choose("Remote view");
        // Waits for both a call and exactly one participant in its room: the phone is in the room
        // before the robot answers.
        assertTrue(app.runUntil(() -> server.peers.lastCall() != null
                && server.rooms.participants(server.peers.lastCall().room).size() == 1, 20000));
        PeerApi.Call call = server.peers.lastCall();
        assertEquals(main.robot.device.deviceId, call.callee);
        server.peers.answer(call, "video");
        FcmPush.deliverLast(server.peers.pushes);
        // One connection on the robot's side means the phone has joined it.
        assertTrue(app.runUntil(() -> app.front() instanceof VideoCallActivity && call.robot.connected.size() == 1, 20000));
        ViewGroup camera = app.front().findViewById(R.id.fragment_video_call_mainview_container);
        // PeerView shows the robot's camera.
        assertTrue(app.runUntil(() -> camera.getChildCount() == 1
                && camera.getChildAt(0).findViewById(R.id.fragment_peer_view_container).getVisibility() == View.VISIBLE, 20000));

        View joystick = app.front().findViewById(R.id.fragment_joystick_view);
        // Pressing at the top centre, half the width across and at y 0, pushes the stick straight
        // up.
        AppDriver.touch(joystick, MotionEvent.ACTION_DOWN, joystick.getWidth() / 2f, 0);
        AppDriver.touch(joystick, MotionEvent.ACTION_UP, joystick.getWidth() / 2f, 0);
        // The received text is also the assertion message, so a failure shows what the robot got.
        String message = call.robot.awaitMessage(1, 5000);
        // Only the type and action fields are checked, not the exact message text.
        assertTrue(message, message.contains("\"type\":\"joystick\"") && message.contains("\"action\":\"up\""));
    }
}
