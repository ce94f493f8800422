/*
 * Drives the whole app from launch against the server started in setUp, whose state each test
 * builds first: identities through SignedIn, robots through server.core, and memberships through
 * join and accept. Each test then launches, waits for visible texts through AppDriver's bounded
 * runUntil, taps by label or view id, and checks both the screen and the server's records, such as
 * roles, events sent to a device and logged requests. Pushes are simulated by reading the newest
 * message the server holds for an identity and handing its fields to FcmPush.deliver. Several
 * tests recreate the activity mid-flow to check what survives it.
 */
package com.zendavel.afotalk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zendavel.afotalk.AppDriver;
import com.zendavel.afotalk.R;
import com.zendavel.afotalk.album.AlbumTest;
import com.zendavel.afotalk.device.repository.NotificationInfo;
import com.zendavel.afotalk.fcm.FcmPush;
import com.zendavel.afotalk.qrscanner.QRScannerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.schedulers.Schedulers;

import standin.Core2Api;
import standin.StandInServer;

/**
 * The main screen's jobs from the app's start (SplashActivity, then MainActivity, signed in): the
 * selected robot and its members, switching robots, membership pushes, adding a robot by its
 * AfoCode, notifications, and the robot's settings, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Rebuilt in setUp and closed in tearDown, so no robots, roles or messages carry from one test
     * to the next.
     */
    private StandInServer server;
    private SignedIn signedIn;
    /**
     * One driver per test: launch, run, runUntil and recreate advance the app, while the static
     * texts and windows read what is on screen.
     */
    private final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().use();
        signedIn = new SignedIn(server);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * True once every given text is on screen at the same moment, false if that never happens
     * within the limit; most callers wrap it in assertTrue, but the Bluetooth check treats false
     * as the prompt simply not appearing.
     */
    private boolean shows(String... texts) {
        return app.runUntil(() -> AppDriver.texts().containsAll(Arrays.asList(texts)), 10000);
    }

    /** Taps, then lets the app answer as a user would wait for it. */
    private void tap(String text) {
        // The pause before lets pending work settle so the label is there to tap; the pause after
        // gives the tap's effects, such as a dialog, time to appear before the next check.
        app.run(600);
        SignedIn.tap(text);
        app.run(600);
    }

    private void tap(int viewId) {
        app.run(600);
        // For controls found by id rather than by label, such as the toolbar title or the
        // notification and settings buttons; the click goes to the front activity's view.
        app.front().findViewById(viewId).performClick();
        app.run(600);
    }

    /** Opens the main screen and closes the Bluetooth prompt it shows with the first robot. */
    private void openMain(String... texts) {
        app.launch();
        assertTrue(AppDriver.texts().toString(), shows(texts));
        // The prompt is optional, so its absence is no failure; note that when it never shows,
        // this check waits the full limit before moving on.
        if (shows(BLUETOOTH_PROMPT)) {
            tap("Close");
        }
        app.run(1000);
    }

    /**
     * Compared whole against on-screen text, so it must match the app's string exactly.
     */
    private static final String BLUETOOTH_PROMPT = "Allow Bluetooth and location in Settings to find AfoBots nearby.";

    @Test
    public void theSelectedRobotShowsWithItsMembers() {
        SignedIn.Identity amy = signedIn.identity("amy@example.com", "Amy");
        SignedIn.Identity bob = signedIn.identity("bob@example.com", "Bob");
        Core2Api.Robot robot = server.core.addRobot("AFO-0001", "Kitchen bot");
        signedIn.join(amy, robot);
        signedIn.join(bob, robot);
        // Bob's join is only a request until Amy, who joined first and so administers the robot,
        // accepts it; without this Bob would not be a member.
        signedIn.accept(amy, bob, robot);

        openMain("Kitchen bot", "Amy", "Bob");

        // Another member: the call choices; oneself: the account sheet.
        tap("Bob");
        assertTrue(AppDriver.texts().toString(), shows("Video call", "Voice call"));
        tap("Cancel");
        tap("Amy");
        assertTrue(AppDriver.texts().toString(), shows("Account"));
    }

    @Test
    public void withoutARobotTheAddButtonShows() {
        // An identity with no robot at all, so the main screen falls back to its empty state.
        signedIn.identity("amy@example.com", "Amy");
        app.launch();
        assertTrue(AppDriver.texts().toString(), shows("No AfoBot", "Add an AfoBot"));
    }

    @Test
    public void pickingARobotFromTheListSelectsIt() throws Exception {
        SignedIn.Identity amy = signedIn.identity("amy@example.com", "Amy");
        SignedIn.Identity bob = signedIn.identity("bob@example.com", "Bob");
        Core2Api.Robot kitchen = server.core.addRobot("AFO-0001", "Kitchen bot");
        Core2Api.Robot garden = server.core.addRobot("AFO-0002", "Garden bot");
        signedIn.join(amy, kitchen);
        signedIn.join(amy, garden);
        // Bob asks to join the garden robot: a notification for it.
        signedIn.join(bob, garden);
        // Switches back to Amy after acting as Bob, so the app launches as her.
        signedIn.use(amy);

        openMain("Garden bot", "Amy");
        tap(R.id.toolbar_title);
        // The 1 is Bob's pending request for the garden robot; the picker must show it along with
        // both robots.
        assertTrue(AppDriver.texts().toString(), shows("Select an AfoBot", "Garden bot", "Kitchen bot", "1"));
        tap("Kitchen bot");
        // The label alone cannot prove the switch, since Kitchen bot is already on screen as a row
        // of the picker; the selected-robot preference must hold the kitchen robot's device id and
        // the picker must be gone.
        assertTrue(app.runUntil(() -> kitchen.device.deviceId.equals(signedIn.prefs.getPrefAfobotSelected())
                && AppDriver.texts().contains("Kitchen bot") && !AppDriver.texts().contains("Select an AfoBot"), 10000));
    }

    /** The newest message the server holds for this identity, pushed to the app as FCM hands it on. */
    private void push(SignedIn.Identity to) {
        signedIn.use(to);
        // Reads as the identity just selected; the last element is taken as the newest, so this
        // relies on the list's order and fails with an index error when the list is empty.
        List<NotificationInfo> messages = signedIn.repository.getNotifications(true, null, null).blockingGet();
        NotificationInfo message = messages.get(messages.size() - 1);
        // Each key carries one field of the message, forming the data map the push handler reads;
        // fields the message lacks may go in as null, which HashMap accepts.
        Map<String, String> data = new HashMap<>();
        data.put("event", message.getEvent());
        data.put("message_id", message.getMessageId());
        data.put("device_id", message.getDeviceId());
        data.put("device_code", message.getDeviceCode());
        data.put("display_name", message.getDisplayName());
        data.put("target_device_id", message.getTargetDeviceId());
        data.put("target_display_name", message.getTargetDisplayName());
        FcmPush.deliver(data);
    }

    /** Native graphics: the dialog's texts are measured as drawn. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void membershipPushesAreAnsweredInDialogs() {
        SignedIn.Identity amy = signedIn.identity("amy@example.com", "Amy");
        SignedIn.Identity bob = signedIn.identity("bob@example.com", "Bob");
        Core2Api.Robot kitchen = server.core.addRobot("AFO-0001", "Kitchen bot");
        Core2Api.Robot garden = server.core.addRobot("AFO-0002", "Garden bot");
        signedIn.join(amy, kitchen);
        signedIn.join(bob, garden);
        signedIn.join(amy, garden);
        signedIn.accept(bob, amy, garden);
        signedIn.use(amy);
        openMain("Garden bot", "Amy", "Bob");

        // Bob asks to join the kitchen robot, whose admin Amy is: she lets him in.
        signedIn.join(bob, kitchen);
        // push switches the current identity to Amy before delivering, so later calls from the
        // test and the app run as her.
        push(amy);
        assertTrue(AppDriver.texts().toString(), shows("Bob asks to join Kitchen bot."));
        // The dialog is wide enough to show its buttons' labels whole.
        List<View> windows = AppDriver.windows();
        // The last window is the dialog just opened over the main screen; for each of its two
        // buttons, the measured label plus the button's left and right padding must fit inside the
        // button's width, or the label would be cut.
        for (int id : new int[] {R.id.reject, R.id.agree}) {
            Button button = windows.get(windows.size() - 1).findViewById(id);
            float text = button.getPaint().measureText(button.getText().toString());
            assertTrue(button.getWidth() + " for " + text, button.getWidth() > text + button.getTotalPaddingLeft() + button.getTotalPaddingRight());
        }
        tap("Allow");
        // Waits on the server rather than the screen: Bob's role becomes member only once the
        // answer sent after the tap is recorded.
        assertTrue(app.runUntil(() -> "member".equals(server.core.roleOf(kitchen.device.deviceId, bob.device.getDeviceId())), 10000));

        // Bob, the garden robot's admin, asks Amy to take over: she says no.
        signedIn.use(bob);
        // blockingGet waits until the server holds the request, so push then finds it as Amy's
        // newest message.
        signedIn.repository.changeAdmin(garden.device.deviceId, garden.device.token, amy.device.getDeviceId()).blockingGet();
        push(amy);
        assertTrue(AppDriver.texts().toString(), shows("Bob wants to make you the administrator of Garden bot."));
        tap("Deny");
        // The refusal shows up as an event sent to Bob's device, and the admin role stays with
        // Bob.
        assertTrue(app.runUntil(() -> eventsTo(bob).contains("change_admin_reject"), 10000));
        assertEquals("admin", server.core.roleOf(garden.device.deviceId, bob.device.getDeviceId()));
    }

    /**
     * Turns any exception from the lookup into a test failure, so callers, runUntil conditions
     * among them, need no try blocks.
     */
    private List<String> eventsTo(SignedIn.Identity identity) {
        try {
            return server.core.eventsTo(identity.device.getDeviceId());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void anUnbindPushRemovesTheRobot() {
        SignedIn.Identity amy = signedIn.identity("amy@example.com", "Amy");
        SignedIn.Identity bob = signedIn.identity("bob@example.com", "Bob");
        Core2Api.Robot kitchen = server.core.addRobot("AFO-0001", "Kitchen bot");
        signedIn.join(bob, kitchen);
        signedIn.join(amy, kitchen);
        signedIn.accept(bob, amy, kitchen);
        signedIn.use(amy);
        openMain("Kitchen bot", "Amy", "Bob");

        // Bob, the admin, unbinds the robot.
        signedIn.use(bob);
        // subscribeOn runs the unbind on the io scheduler while blockingAwait holds the test until
        // it completes, so the server's removal message exists before push reads it.
        signedIn.repository.unbindAfobot(kitchen.device.deviceId, kitchen.device.token).subscribeOn(Schedulers.io()).blockingAwait();
        push(amy);
        assertTrue(AppDriver.texts().toString(), shows("Kitchen bot has been removed."));
        tap("Close");
        // With the only robot gone, Amy has none left and the empty state returns.
        assertTrue(AppDriver.texts().toString(), shows("No AfoBot", "Add an AfoBot"));
    }

    private Fragment front() {
        // The fragment in the main activity's content container; callers cast it to the screen
        // they expect, so a ClassCastException means another screen is in front.
        return ((MainActivity) app.front()).getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    /**
     * Names AFO-0009: with no such robot on the server the code is refused, as in
     * anAfoCodeOfNoRobotIsRefused, and with one added but not yet joined it is set up as new.
     */
    private static final String NEW_ROBOT_CODE = "https://www.vendor.example/afotalk-download?afocode=AFO-0009&devicetype=AFOBOT&action=normal";

    @Test
    public void aScannedAfoCodeSetsUpANewRobot() {
        SignedIn.Identity amy = signedIn.identity("amy@example.com", "Amy");
        // The robot exists on the server, but nobody has joined it yet.
        Core2Api.Robot robot = server.core.addRobot("AFO-0009", "AFOBOT DEFAULT");
        app.launch();
        assertTrue(AppDriver.texts().toString(), shows("Add an AfoBot"));
        app.run(1000);
        tap("Add an AfoBot");
        assertTrue(AppDriver.texts().toString(), shows("Point the camera at the AfoCode."));

        ((QRScannerFragment) front()).onDecoded(NEW_ROBOT_CODE);
        assertTrue(AppDriver.texts().toString(), shows("Set up this AfoBot as a new one?"));
        tap("OK");
        assertTrue(AppDriver.texts().toString(), shows("The AfoBot has been set up."));
        // Setting up makes Amy the robot's admin on the server.
        assertEquals("admin", server.core.roleOf(robot.device.deviceId, amy.device.getDeviceId()));
    }

    @Test
    public void aScannedRobotOfAnotherAdminIsJoinedByChoice() {
        SignedIn.Identity amy = signedIn.identity("amy@example.com", "Amy");
        SignedIn.Identity bob = signedIn.identity("bob@example.com", "Bob");
        Core2Api.Robot kitchen = server.core.addRobot("AFO-0001", "Kitchen bot");
        Core2Api.Robot garden = server.core.addRobot("AFO-0002", "Garden bot");
        signedIn.join(amy, kitchen);
        signedIn.join(bob, garden);
        signedIn.use(amy);
        openMain("Kitchen bot", "Amy");

        tap("Add an AfoBot");
        assertTrue(AppDriver.texts().toString(), shows("Point the camera at the AfoCode."));
        app.run(1000);
        ((QRScannerFragment) front()).onDecoded("https://www.vendor.example/afotalk-download?afocode=AFO-0002&devicetype=AFOBOT&action=normal");
        // Amy already has a robot selected, so she is offered both ways to reach the garden robot,
        // which Bob administers.
        assertTrue(AppDriver.texts().toString(), shows("Add Garden bot to Kitchen bot", "Join Garden bot as Amy"));
        tap("Join Garden bot as Amy");
        tap("Confirm");
        assertTrue(AppDriver.texts().toString(), shows("Amy has asked to join Garden bot. The administrator will answer."));
        // The request reaches Bob, the garden robot's admin, as an event on his device.
        assertTrue(eventsTo(bob).contains("link_normal_request"));
    }

    @Test
    public void notificationsAreListedReadAndDeleted() {
        SignedIn.Identity amy = signedIn.identity("amy@example.com", "Amy");
        SignedIn.Identity bob = signedIn.identity("bob@example.com", "Bob");
        Core2Api.Robot garden = server.core.addRobot("AFO-0002", "Garden bot");
        signedIn.join(bob, garden);
        signedIn.join(amy, garden);
        signedIn.accept(bob, amy, garden);
        signedIn.use(amy);
        openMain("Garden bot", "Amy", "Bob");

        tap(R.id.main_notification_btn);
        assertTrue(AppDriver.texts().toString(), shows("Amy is now a member of Garden bot."));
        tap("Amy is now a member of Garden bot.");
        // Tapping the entry marks it read in the app's kept list; get(0) relies on this being
        // Amy's only notification.
        assertTrue(app.runUntil(() -> stored().get(0).isRead(), 10000));
        tap("Close");

        tap("More");
        tap("Delete all");
        assertTrue(AppDriver.texts().toString(), shows("Clear all notifications?"));
        tap("Clear");
        assertTrue(AppDriver.texts().toString(), shows("No notifications."));
        // Clearing empties the app's kept notifications as well as the screen.
        assertTrue(stored().isEmpty());
    }

    @Test
    public void anEmptyNotificationListIsPulledDown() throws Exception {
        SignedIn.Identity amy = signedIn.identity("amy@example.com", "Amy");
        Core2Api.Robot kitchen = server.core.addRobot("AFO-0001", "Kitchen bot");
        signedIn.join(amy, kitchen);
        openMain("Kitchen bot", "Amy");

        // Amy has had no notification yet; pulled down, the list asks the server again: still
        // nothing, and the spinner stops.
        tap(R.id.main_notification_btn);
        assertTrue(AppDriver.texts().toString(), shows("No notifications."));
        SwipeRefreshLayout refresh = app.front().findViewById(R.id.swiperefreshlayout);
        // pullDown from AlbumTest drags the list to start a refresh; the wait then checks the
        // spinner stops even though the server returns nothing.
        AlbumTest.pullDown(refresh);
        assertTrue(app.runUntil(() -> !refresh.isRefreshing(), 10000));
        assertTrue(AppDriver.texts().toString(), shows("No notifications."));
    }

    /** The notifications the app keeps. */
    private List<NotificationInfo> stored() {
        // The same repository call as in push, with false as its first argument; subscribeOn runs
        // it on the io scheduler while blockingGet holds the test until it answers.
        return signedIn.repository.getNotifications(false, null, null).subscribeOn(Schedulers.io()).blockingGet();
    }

    @Test
    public void robotSettingsHandTheAdminRoleOnAndRemoveAMember() {
        SignedIn.Identity amy = signedIn.identity("amy@example.com", "Amy");
        SignedIn.Identity bob = signedIn.identity("bob@example.com", "Bob");
        SignedIn.Identity cat = signedIn.identity("cat@example.com", "Cat");
        Core2Api.Robot kitchen = server.core.addRobot("AFO-0001", "Kitchen bot");
        signedIn.join(amy, kitchen);
        signedIn.join(bob, kitchen);
        signedIn.accept(amy, bob, kitchen);
        signedIn.join(cat, kitchen);
        signedIn.accept(amy, cat, kitchen);
        // One 1,500,000-byte file against a 10,000,000-byte quota must read as 1.5 MB of 10 MB, so
        // sizes are shown in units of 1,000,000 bytes; 1,500,000 / 1,048,576 would round to 1.4
        // instead.
        server.album.put(kitchen.device.deviceId, "cat.jpg", "image/jpeg", new byte[1_500_000], Instant.now());
        server.album.setQuota(kitchen.device.deviceId, 10_000_000);
        signedIn.use(amy);
        openMain("Kitchen bot", "Amy", "Bob", "Cat");

        tap(R.id.main_afobot_setting_btn);
        assertTrue(AppDriver.texts().toString(), shows("AfoBot settings", "Kitchen bot", "AFO-0001", "Album: 1.5 MB of 10 MB used",
                "Remove members", "Unbind this AfoBot"));
        tap("Remove members");
        assertTrue(AppDriver.texts().toString(), shows("Bob", "Cat"));
        tap("Cat");
        // Remove is tapped twice: first the list's button, then the confirming dialog's button of
        // the same label.
        tap("Remove");
        assertTrue(AppDriver.texts().toString(), shows("Remove the selected members?"));
        tap("Remove");
        // Cat's role turns null once the server has dropped her from the robot.
        assertTrue(app.runUntil(() -> server.core.roleOf(kitchen.device.deviceId, cat.device.getDeviceId()) == null, 10000));

        app.run(1000);
        tap(R.id.main_afobot_setting_btn);
        assertTrue(AppDriver.texts().toString(), shows("Change the administrator"));
        tap("Change the administrator");
        assertTrue(AppDriver.texts().toString(), shows("Bob"));
        tap("Bob");
        tap("Change");
        // server.requests in the failure message lists the calls the app made, showing which one
        // went missing on a timeout.
        assertTrue(AppDriver.texts() + " " + server.requests, app.runUntil(() -> eventsTo(bob).contains("change_admin_request"), 10000));
    }

    /** Rotated on the member list, then offline: the failed removal is reported on the new screen. */
    @Test
    public void aMemberRemovalFailingAfterARecreateIsReportedOnTheNewScreen() {
        SignedIn.Identity amy = signedIn.identity("amy@example.com", "Amy");
        SignedIn.Identity bob = signedIn.identity("bob@example.com", "Bob");
        Core2Api.Robot kitchen = server.core.addRobot("AFO-0001", "Kitchen bot");
        signedIn.join(amy, kitchen);
        signedIn.join(bob, kitchen);
        signedIn.accept(amy, bob, kitchen);
        openMain("Kitchen bot", "Amy", "Bob");
        tap(R.id.main_afobot_setting_btn);
        tap("Remove members");
        // Recreated while the member list is up; the list must come back with Bob in it.
        app.recreate();
        if (shows(BLUETOOTH_PROMPT)) {
            tap("Close");
        }
        assertTrue(AppDriver.texts().toString(), shows("Bob"));
        // Clearing the active network makes the app see no connection, so the removal is refused
        // and Bob stays a member on the server.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        tap("Bob");
        tap("Remove");
        tap("Remove");
        assertTrue(AppDriver.texts().toString(), shows("No network connection."));
        assertEquals("member", server.core.roleOf(kitchen.device.deviceId, bob.device.getDeviceId()));
    }

    /** Rotated while a dialog shows: the screen comes back without the dialog, whose listeners went with the old screen. */
    @Test
    public void aDialogShownWhileTheScreenIsRecreatedCloses() {
        SignedIn.Identity amy = signedIn.identity("amy@example.com", "Amy");
        SignedIn.Identity bob = signedIn.identity("bob@example.com", "Bob");
        Core2Api.Robot kitchen = server.core.addRobot("AFO-0001", "Kitchen bot");
        // Bob joins a second robot first, so he administers it; its code is scanned later in this
        // test.
        signedIn.join(bob, server.core.addRobot("AFO-0002", "Garden bot"));
        signedIn.join(amy, kitchen);
        signedIn.join(bob, kitchen);
        signedIn.accept(amy, bob, kitchen);
        openMain("Kitchen bot", "Amy", "Bob");

        tap("Bob");
        // The call choices, the account sheet and then a pushed join request are each left open
        // across a recreate in turn.
        recreate("Video call");
        tap("Amy");
        recreate("Account");
        push(amy);
        recreate("Bob asks to join Kitchen bot.");
        tap("Add an AfoBot");
        assertTrue(AppDriver.texts().toString(), shows("Point the camera at the AfoCode."));
        ((QRScannerFragment) front()).onDecoded("https://www.vendor.example/afotalk-download?afocode=AFO-0002&devicetype=AFOBOT&action=normal");
        assertTrue(AppDriver.texts().toString(), shows("Join Garden bot as Amy"));
        // Recreated this time while the join choices show; unlike the dialogs above, they come
        // back.
        app.recreate();
        // The scanner's search result outlives the screen: the app asks again, with a dialog that works.
        tap("Join Garden bot as Amy");
        tap("Confirm");
        assertTrue(AppDriver.texts().toString(), shows("Amy has asked to join Garden bot. The administrator will answer."));
    }

    /** Recreates the main screen while the dialog showing this text is up: the screen shows again, with no dialog over it. */
    private void recreate(String dialog) {
        assertTrue(AppDriver.texts().toString(), shows(dialog));
        app.recreate();
        assertTrue(AppDriver.texts().toString(), shows("Kitchen bot", "Amy", "Bob"));
        // The new main screen asks for Bluetooth again, as at the app's start.
        if (shows(BLUETOOTH_PROMPT)) {
            tap("Close");
        }
        // A single window means only the activity remains, with no dialog left over it.
        assertEquals(AppDriver.texts().toString(), 1, AppDriver.windows().size());
    }

    @Test
    public void anAfoCodeOfNoRobotIsRefused() {
        signedIn.identity("amy@example.com", "Amy");
        app.launch();
        assertTrue(AppDriver.texts().toString(), shows("Add an AfoBot"));
        tap("Add an AfoBot");
        assertTrue(AppDriver.texts().toString(), shows("Point the camera at the AfoCode."));

        // A code that is no AfoCode link, then the link of an AfoCode no robot has.
        ((QRScannerFragment) front()).onDecoded("hello");
        assertTrue(AppDriver.texts().toString(), shows("This AfoCode is not valid."));
        tap("Close");
        ((QRScannerFragment) front()).onDecoded(NEW_ROBOT_CODE);
        assertTrue(AppDriver.texts().toString(), shows("This AfoCode is not valid."));
        tap("Close");
        // The second code did reach the server: the app searched by the link's afocode and found
        // no robot.
        assertTrue(signedIn.server.requests.contains("GET /core2.api.service.example/v1.2/device/search?device_code=AFO-0009"));
    }

    @Test
    public void aMemberLeavesOneRobotAndTheAdminUnbindsTheOther() {
        SignedIn.Identity amy = signedIn.identity("amy@example.com", "Amy");
        SignedIn.Identity bob = signedIn.identity("bob@example.com", "Bob");
        Core2Api.Robot garden = server.core.addRobot("AFO-0002", "Garden bot");
        Core2Api.Robot kitchen = server.core.addRobot("AFO-0001", "Kitchen bot");
        signedIn.join(bob, garden);
        // Bob administers the garden robot with Amy as member, while Amy is alone on the kitchen
        // robot and so administers it.
        signedIn.join(amy, garden);
        signedIn.accept(bob, amy, garden);
        signedIn.join(amy, kitchen);
        openMain("Garden bot", "Amy", "Bob");

        tap(R.id.main_afobot_setting_btn);
        assertTrue(AppDriver.texts().toString(), shows("Leave this AfoBot"));
        tap("Leave this AfoBot");
        // The first tap opens the confirmation, the second confirms on its button of the same
        // label.
        tap("Leave this AfoBot");
        // Leaving the selected robot moves the selection to the one Amy still has.
        assertTrue(AppDriver.texts().toString(), shows("Kitchen bot", "Amy"));
        assertEquals(null, server.core.roleOf(garden.device.deviceId, amy.device.getDeviceId()));

        tap(R.id.main_afobot_setting_btn);
        assertTrue(AppDriver.texts().toString(), shows("Unbind this AfoBot"));
        tap("Unbind this AfoBot");
        tap("Unbind this AfoBot");
        assertTrue(AppDriver.texts().toString(), shows("No AfoBot", "Add an AfoBot"));
        assertEquals(null, server.core.roleOf(kitchen.device.deviceId, amy.device.getDeviceId()));
    }

    @Test
    public void aJoinRequestAnsweredElsewhereHasExpired() {
        SignedIn.Identity amy = signedIn.identity("amy@example.com", "Amy");
        SignedIn.Identity bob = signedIn.identity("bob@example.com", "Bob");
        Core2Api.Robot kitchen = server.core.addRobot("AFO-0001", "Kitchen bot");
        signedIn.join(amy, kitchen);
        signedIn.join(bob, kitchen);
        // Bob is already accepted, so his request is settled before its push reaches this phone.
        signedIn.accept(amy, bob, kitchen);
        openMain("Kitchen bot", "Amy", "Bob");

        // The request, let in from another phone, reaches this one late.
        push(amy);
        assertTrue(AppDriver.texts().toString(), shows("Bob asks to join Kitchen bot."));
        // Answering a request that is already settled is reported as expired.
        tap("Allow");
        assertTrue(AppDriver.texts().toString(), shows("This request has expired."));
    }
}
