package com.zendavel.afotalk.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendavel.afotalk.AppDriver;
import com.zendavel.afotalk.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;

import standin.Core2Api;
import standin.StandInServer;

/**
 * The app started signed in (Amy) with her robot selected, the robot being a device the stand-in
 * server plays; the robot's own row in the member list opens the call sheet.
 */
public final class SelectedRobot {
    public final AppDriver app = new AppDriver();
    public final SignedIn signedIn;
    public final SignedIn.Identity amy;
    public final Core2Api.Robot robot;
    private final StandInServer server;

    public SelectedRobot(StandInServer server) {
        this.server = server;
        signedIn = new SignedIn(server);
        amy = signedIn.identity("amy@example.com", "Amy");
        robot = server.core.addRobot("AFO-0001", "Kitchen bot");
        signedIn.join(amy, robot);
        server.peers.callee(robot.device.deviceId);
        // This host has no media decoder: every sound plays as one second of silence.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Amy allowed the camera and the microphone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    private boolean shows(String... texts) {
        return app.runUntil(() -> AppDriver.texts().containsAll(Arrays.asList(texts)), 10000);
    }

    /** Starts the app; the main screen shows, and the phone has checked in with the peer service. */
    public void launch() {
        app.launch();
        assertTrue(AppDriver.texts().toString(), shows("Kitchen bot", "Amy"));
        if (shows("Allow Bluetooth and location in Settings to find AfoBots nearby.")) {
            SignedIn.tap("Close");
        }
        assertTrue(app.runUntil(() -> server.peers.peers.values().stream().anyMatch(peer -> peer.binding != null), 20000));
    }

    /** Taps the robot's row among the members, then the choice on the call sheet. */
    public void choose(String choice) {
        // Back from another screen, the list is bound again before its rows show.
        assertTrue(app.runUntil(() -> robotRow() != null, 10000));
        robotRow().performClick();
        assertTrue(AppDriver.texts().toString(), shows(choice));
        SignedIn.tap(choice);
        app.run(600);
    }

    private View robotRow() {
        ViewGroup members = app.front().findViewById(R.id.recyclerview_afobot_member);
        View row = null;
        for (int i = 0; i < members.getChildCount(); i++) {
            if (texts(members.getChildAt(i)).contains("Kitchen bot")) {
                row = members.getChildAt(i);
            }
        }
        return row;
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i))).append('\n');
            }
        }
        return texts.toString();
    }
}
