package com.zendavel.videocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.zendavel.afotalk.AppDriver;
import com.zendavel.afotalk.ErrorMessageActivity;
import com.zendavel.afotalk.fcm.FcmPush;
import com.zendavel.afotalk.main.MainActivity;
import com.zendavel.afotalk.main.SelectedRobot;
import com.zendavel.afotalk.main.SignedIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;


import standin.PeerApi;
import standin.StandInServer;

/** Calls from the app's start: Amy, signed in with her robot selected, calls it from the call sheet. */
@RunWith(RobolectricTestRunner.class)
public class CallingActivityTest {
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

    /** Chooses the call on the sheet; the ringing screen shows the robot once the server has the call. */
    private PeerApi.Call ring(String choice) {
        int before = server.peers.calls.size();
        main.choose(choice);
        assertTrue(app.runUntil(() -> app.front() instanceof CallingActivity && server.peers.calls.size() > before
                && AppDriver.texts().contains("Kitchen bot"), 20000));
        return server.peers.lastCall();
    }

    /** The robot answers: the call goes on in the video call screen, with the robot's view in front. */
    private PeerApi.Call answered(String choice, String answerType) throws Exception {
        PeerApi.Call call = ring(choice);
        server.peers.answer(call, answerType);
        FcmPush.deliverLast(server.peers.pushes);
        assertTrue(app.runUntil(() -> app.front() instanceof VideoCallActivity && call.robot.connected.size() == 1, 20000));
        ViewGroup view = app.front().findViewById(R.id.fragment_video_call_mainview_container);
        assertTrue(app.runUntil(() -> view.getChildCount() > 0, 10000));
        return call;
    }

    private void hangUp() {
        app.front().findViewById(R.id.fragment_video_call_hangup).performClick();
        assertTrue(app.runUntil(() -> app.front() instanceof MainActivity, 20000));
    }

    /** A video call rings until cancelled; the next, answered, shows the robot, is kept, and ends on hang up. */
    @Test
    public void aVideoCallIsCancelledOrAnsweredAndKeptInTheHistory() throws Exception {
        main.launch();
        PeerApi.Call cancelled = ring("Video call");
        app.front().findViewById(R.id.dialing_layout_outgoing_hang_up).performClick();
        assertTrue(app.runUntil(() -> "canceled".equals(cancelled.state) && app.front() instanceof MainActivity, 20000));

        PeerApi.Call call = answered("Video call", "video");
        assertEquals(main.robot.device.deviceId, call.callee);
        assertEquals(View.VISIBLE, app.front().findViewById(R.id.fragment_video_call_camera_status_layout).getVisibility());
        assertEquals("answered", CallModule.history(call.uid));
        hangUp();
        assertTrue(app.runUntil(() -> call.robot.connected.isEmpty(), 10000));
    }

    /** A voice call answered with audio goes on without the camera. */
    @Test
    public void aVoiceCallGoesOnWithoutTheCamera() throws Exception {
        main.launch();
        answered("Voice call", "audio");
        assertEquals(View.GONE, app.front().findViewById(R.id.fragment_video_call_camera_status_layout).getVisibility());
        // On the production site the call service's client writes no debug lines.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.type == Log.DEBUG && log.tag.startsWith("[call]")));
        hangUp();
    }

    /**
     * A busy robot's refusal ends the ringing with the error screen naming it; a call the peer
     * service fails, the robot being unknown to it, shows that.
     */
    @Test
    public void aRefusedOrFailedCallShowsItsMessage() throws Exception {
        main.launch();
        PeerApi.Call call = ring("Voice call");
        server.peers.reject(call, "BUSY");
        FcmPush.deliverLast(server.peers.pushes);
        assertTrue(app.runUntil(() -> app.front() instanceof ErrorMessageActivity, 20000));
        assertTrue(AppDriver.texts().toString(), AppDriver.texts().contains("Kitchen bot is busy. Please try again later."));
        assertEquals("rejected", CallModule.history(call.uid));
        SignedIn.tap("Close");
        assertTrue(app.runUntil(() -> app.front() instanceof MainActivity, 10000));

        server.peers.forget(main.robot.device.deviceId);
        main.choose("Voice call");
        assertTrue(AppDriver.texts().toString(), app.runUntil(() -> app.front() instanceof ErrorMessageActivity
                && AppDriver.texts().contains("The person you called does not exist."), 20000));
    }

    /** In a call, Bob, the robot's other member, is listed to invite; inviting him calls him into the call's room. */
    @Test
    public void anInvitedMemberIsCalledIntoTheRoom() throws Exception {
        SignedIn.Identity bob = main.signedIn.identity("bob@example.com", "Bob");
        main.signedIn.join(bob, main.robot);
        main.signedIn.accept(main.amy, bob, main.robot);
        main.signedIn.use(main.amy);
        server.peers.callee(bob.device.getDeviceId());
        main.launch();
        PeerApi.Call call = answered("Video call", "video");
        app.front().findViewById(R.id.fragment_video_call_invite).performClick();
        assertTrue(AppDriver.texts().toString(), app.runUntil(() -> AppDriver.texts().contains("Invite(0/2)")
                && AppDriver.texts().indexOf("Bob") < AppDriver.texts().lastIndexOf("Bob"), 10000));
        SignedIn.tap("Bob");
        SignedIn.tap("Invite(1/2)");
        assertTrue(app.runUntil(() -> server.peers.calls.size() == 2, 10000));
        PeerApi.Call invite = server.peers.lastCall();
        assertEquals(bob.device.getDeviceId(), invite.callee);
        assertEquals(call.room, invite.room);
        hangUp();
    }

    /** On a robot of a test site, a tap on the call shows the stats the room reports. */
    @Test
    public void onATestSiteATapShowsTheCallsStats() throws Exception {
        ShadowBuild.setModel("AfoBot A1");
        main.launch();
        answered("Video call", "video");
        app.front().findViewById(R.id.constraintLayout2).performClick();
        assertTrue(AppDriver.texts().toString(), app.runUntil(() -> AppDriver.texts().contains("Local: host")
                && AppDriver.texts().contains("Remote: host"), 20000));
        hangUp();
    }
}
