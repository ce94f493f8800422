/*
 * Tests Room.connect against the server's room service. connect builds parameters from a token and
 * one local data track, and both listeners record every callback as a string in events. until lets
 * the main looper run posted work and polls a condition, so each step waits for an event instead
 * of a fixed delay.
 */
package com.zendavel.rtc.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.Robot;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RoomTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list lets listener callbacks add events from any thread while until reads it
     * on the test thread.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().use();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Tries up to 1000 rounds of 10 ms sleep, about ten seconds, then asserts, so a condition that
     * never holds fails the test.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            // Runs the tasks posted to the main looper; callbacks posted there reach events only
            // through this.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private final Listener.RoomListener roomListener = new Listener.RoomListener() {
        public void onConnected(Room room) { events.add("connected " + room.getName()); }
        public void onConnectionFailed(Room room, RoomException e) { events.add("failed " + e.getCode()); }
        public void onDisconnected(Room room, RoomException e) { events.add("disconnected"); }
        public void onPeerConnected(Room room, RemotePeer peer) { events.add("peer " + peer.getId()); }
        public void onPeerDisconnected(Room room, RemotePeer peer) { events.add("peer left " + peer.getId()); }
    };

    private final Listener.RemoteDataListener dataListener = new Listener.RemoteDataListener() {
        public void onMessage(RemotePeer peer, RemoteDataTrack track, String data) { events.add(peer.getId() + " " + track.getName() + ": " + data); }
        public void onMessage(RemotePeer peer, RemoteDataTrack track, ByteBuffer buffer) { }
    };

    private Room connect(String token, LocalDataTrack joystick) {
        ConnectParameters parameters = new ConnectParameters.Builder(token).baseUrl("https://api.cloud.example")
                .dataTracks(List.of(joystick)).build();
        return Room.connect(context, parameters, roomListener, null, dataListener);
    }

    @Test
    public void joinsTheRoomAndTalksToTheRobotOverTheDataChannel() throws Exception {
        LocalDataTrack joystick = new LocalDataTrack("joystick");
        // The server grants phone-1 a token for room-1; the connect event names that room.
        Room room = connect(server.rooms.grant("phone-1", "room-1"), joystick);
        until(() -> events.contains("connected room-1"));

        Robot robot = server.rooms.joinAsRobot("room-1", "robot-1");
        until(() -> events.contains("peer robot-1"));
        // The phone offered, the robot answered, and their candidates met.
        assertTrue(server.rooms.signaling.stream().anyMatch(m -> m.optString("type").equals("offer")));
        // The robot's camera track is listed on the phone's side once the robot has joined.
        assertTrue(room.getRemotePeers().get("robot-1").getVideoTracks().containsKey("camera"));

        // A data channel takes messages once it is open on both ends.
        until(() -> {
            // Sending inside the condition repeats the send each round, so a message sent before
            // the channel opened does not leave the wait stuck.
            joystick.send("{\"type\":\"joystick\"}");
            return !robot.received.isEmpty();
        });
        // The robot records each message as the sender's id, a colon and the data.
        assertEquals("phone-1: {\"type\":\"joystick\"}", robot.received.get(0));
        // Retried like the send above until robot.send reports true.
        until(() -> robot.send("phone-1", "pong"));
        // The data listener records the peer id, the track name and the text, so this is the
        // robot's reply on the joystick track.
        until(() -> events.contains("robot-1 joystick: pong"));

        robot.leave();
        until(() -> events.contains("peer left robot-1"));
        room.disconnect();
        until(() -> events.contains("disconnected"));
    }

    @Test
    public void aGrantTheServerDidNotSignFailsTheConnect() throws Exception {
        // The regex swaps the part after the last dot for AAAA, so "a.b.c" becomes "a.b.AAAA": the
        // grant keeps its first parts but loses the server's own ending.
        String forged = server.rooms.grant("phone-1", "room-1").replaceAll("\\.[^.]*$", ".AAAA");
        connect(forged, new LocalDataTrack("joystick"));
        // The failure has to arrive through onConnectionFailed with the room-creation error code.
        until(() -> events.contains("failed " + ErrorCode.ROOM_CREATION_FAILED_EXCEPTION.getCode()));
    }
}
