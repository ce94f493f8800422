package com.zendavel.afotalk.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RatingBar;

import com.zendavel.afotalk.AppDriver;
import com.zendavel.afotalk.R;
import com.zendavel.afotalk.ShadowParcellingInstrumentation;
import com.zendavel.afotalk.fcm.FcmPush;
import com.zendavel.afotalk.main.MainActivity;
import com.zendavel.afotalk.main.SelectedRobot;
import com.zendavel.afotalk.main.SignedIn;
import com.zendavel.videocall.VideoCallActivity;
import com.zendavel.videocall.util.RatingLauncher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import standin.PeerApi;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowParcellingInstrumentation.class)
public class RatingTest {
    private final Application context = RuntimeEnvironment.getApplication();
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

    /** The call sheet's video call to the robot, which answers; it lasts `seconds`, then hang up. */
    private void call(int seconds) throws Exception {
        int calls = server.peers.calls.size();
        main.choose("Video call");
        assertTrue(app.runUntil(() -> server.peers.calls.size() > calls
                && server.rooms.participants(server.peers.lastCall().room).size() == 1, 20000));
        PeerApi.Call call = server.peers.lastCall();
        server.peers.answer(call, "video");
        FcmPush.deliverLast(server.peers.pushes);
        assertTrue(app.runUntil(() -> app.front() instanceof VideoCallActivity && call.robot.connected.size() == 1, 20000));
        // The robot's view shows beside Amy's: the phone has the robot as its peer.
        ViewGroup second = app.front().findViewById(com.zendavel.videocall.R.id.fragment_video_call_subview0_container);
        assertTrue(app.runUntil(() -> second.getChildCount() == 1, 20000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        app.front().findViewById(com.zendavel.videocall.R.id.fragment_video_call_hangup).performClick();
        assertTrue(app.runUntil(() -> !(app.front() instanceof VideoCallActivity), 20000));
    }

    /** A finger's tap in the middle of the view: a down, then an up (performClick would pass a view that is not clickable). */
    private static void touch(View view) {
        AppDriver.touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
        AppDriver.touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    private boolean noLogs() {
        return RatingLauncher.getEventLogDir(context).listFiles().length == 0;
    }

    @Test
    public void aCallOfOverHalfAMinuteEndsInTheRatingWhichSendsItWithTheCallsLogs() throws Exception {
        main.launch();
        call(31);
        assertTrue(app.front() instanceof RatingActivity);
        // One log of the call with the robot.
        assertEquals(1, RatingLauncher.getEventLogDir(context).listFiles().length);

        // A finger's tap on the grey Send, before any star, is not taken.
        touch(app.front().findViewById(R.id.fragment_rating_start_send));
        app.run(1000);
        assertTrue(server.core.blobRecords().isEmpty());
        assertTrue(app.front() instanceof RatingActivity);

        ((RatingBar) app.front().findViewById(R.id.ratingBar)).setRating(4);
        app.front().findViewById(R.id.fragment_rating_start_attach_logs).performClick();
        touch(app.front().findViewById(R.id.fragment_rating_start_send));
        assertTrue(app.runUntil(() -> server.core.blobRecords().size() == 1, 20000));
        String id = server.core.blobRecords().keySet().iterator().next();
        JSONObject record = server.core.blobRecords().get(id);
        assertEquals("rtc_event_log", record.getString("collection"));
        assertEquals(4, record.getJSONObject("data").getInt("rating"));
        // The log is uploaded to the record, then removed; the thanks page closes the rating.
        assertTrue(app.runUntil(() -> server.core.blobContent(id) != null, 20000));
        assertTrue(app.runUntil(() -> AppDriver.texts().contains(context.getString(R.string.rating_thanks)), 20000));
        assertTrue(noLogs());
        assertTrue(app.runUntil(() -> app.front() instanceof MainActivity, 20000));
    }

    /** A call of up to 30 s, or any call once the advanced setting's rating switch is off, ends without rating. */
    @Test
    public void aShortCallOrTheRatingSwitchedOffEndsWithoutRating() throws Exception {
        main.launch();
        call(20);
        app.run(1000);
        assertTrue(app.front() instanceof MainActivity);
        assertTrue(noLogs());

        // Amy turns the rating off: settings (the toolbar's icon), Advanced settings, the rating switch.
        ViewGroup toolbar = app.front().findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        app.run(600);
        SignedIn.tap(context.getString(R.string.talksettings_advanced_settings));
        app.run(600);
        app.front().findViewById(R.id.advanced_setting_rating_switch).performClick();
        app.front().onBackPressed();
        app.front().onBackPressed();
        app.run(600);

        call(31);
        app.run(1000);
        assertTrue(app.front() instanceof MainActivity);
        assertTrue(noLogs());
    }
}
