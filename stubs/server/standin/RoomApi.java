// Part of the stand-in server (see StandInServer): the video rooms. GET
// /restful/v2/room/connectinfo (Bearer: the room grant the peer API hands out with a call) answers
// the room's signaling URL, a signaling token and the ICE servers; the signaling room is a
// WebSocket (Java-WebSocket) that relays each participant's JSON messages ({from, to, type, body})
// to the one named in "to", else to all others, and tells the others when a participant comes
// ("participant-connected") or goes ("participant-disconnected"). The robot or phone on the other
// end joins as a Robot played by the server.
package standin;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RoomApi extends Api {
    /** One participant of a room: a WebSocket of the app, or a Robot. */
    interface Participant {
        String identity();

        void deliver(JSONObject message);
    }

    private final byte[] secret = new byte[32];
    /** Signaling token -> {room, identity}. */
    private final Map<String, String[]> signalingTokens = new ConcurrentHashMap<>();
    private final Map<String, List<Participant>> rooms = new ConcurrentHashMap<>();
    /** Every signaling message the app sent, in order. */
    public final List<JSONObject> signaling = new CopyOnWriteArrayList<>();
    private Signaling server;

    public RoomApi() {
        new SecureRandom().nextBytes(secret);
    }

    /** The room library's own room server, which a room connects to when it is given no other. */
    @Override
    public String[] hosts() {
        return new String[] {"rtc-master.api.videocloud.example"};
    }

    /** The room grant of one participant: a signed JWT with grant.identity and grant.room.name. */
    public String grant(String identity, String room) throws JSONException {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String header = base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        JSONObject grant = new JSONObject().put("identity", identity).put("room", new JSONObject().put("name", room));
        String payload = base64.encodeToString(new JSONObject().put("grant", grant).toString().getBytes(StandardCharsets.UTF_8));
        return header + "." + payload + "." + base64.encodeToString(sign(header + "." + payload));
    }

    private byte[] sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The grant of a JWT this server signed, or null. */
    private JSONObject verify(String jwt) {
        try {
            String[] parts = jwt.split("\\.");
            byte[] signature = Base64.getUrlDecoder().decode(parts[2]);
            if (!java.security.MessageDigest.isEqual(signature, sign(parts[0] + "." + parts[1]))) {
                return null;
            }
            return new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getJSONObject("grant");
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Response handle(Request request) throws Exception {
        if (request.match("GET", "/restful/v2/room/connectinfo") == null) {
            return null;
        }
        JSONObject grant = request.bearer() == null ? null : verify(request.bearer());
        if (grant == null) {
            return Response.error(401, "invalid room grant");
        }
        String room = grant.getJSONObject("room").getString("name");
        String token = UUID.randomUUID().toString();
        signalingTokens.put(token, new String[] {room, grant.getString("identity")});
        return Response.ok(new JSONObject()
                .put("room", new JSONObject().put("name", room).put("token", token)
                        .put("urls", new JSONArray().put(signalingUrl() + "/rooms/" + room)))
                .put("ice_servers", new JSONObject().put("user", "standin").put("password", token)
                        .put("urls", new JSONArray().put("stun:stun.standin.example:3478"))));
    }

    /** The ICE server URLs handed out with calls. */
    public JSONArray iceServers() {
        return new JSONArray().put("stun:stun.standin.example:3478");
    }

    private synchronized String signalingUrl() {
        if (server == null) {
            server = new Signaling();
            server.start();
            try {
                server.started.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return "ws://localhost:" + server.getPort();
    }

    /** The identities in a room now. */
    public List<String> participants(String room) {
        List<String> ids = new CopyOnWriteArrayList<>();
        for (Participant p : rooms.getOrDefault(room, List.of())) {
            ids.add(p.identity());
        }
        return ids;
    }

    /** The robot or phone on the other end joins the room. */
    public Robot joinAsRobot(String room, String identity) {
        return joinAsRobot(room, identity, "camera");
    }

    /** The robot joins the room with a video track of that name ("camera", or "screen"). */
    public Robot joinAsRobot(String room, String identity, String video) {
        Robot robot = new Robot(this, room, identity, video);
        join(room, robot);
        return robot;
    }

    void join(String room, Participant participant) {
        List<Participant> members = rooms.computeIfAbsent(room, r -> new CopyOnWriteArrayList<>());
        members.add(participant);
        event(room, participant, "participant-connected");
    }

    void leave(String room, Participant participant) {
        List<Participant> members = rooms.get(room);
        if (members != null && members.remove(participant)) {
            event(room, participant, "participant-disconnected");
        }
    }

    private void event(String room, Participant participant, String type) {
        try {
            JSONObject message = new JSONObject().put("from", "").put("type", type)
                    .put("body", new JSONObject().put("identity", participant.identity()));
            for (Participant other : rooms.getOrDefault(room, List.of())) {
                if (other != participant) {
                    other.deliver(message);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Relays a message to the participant named in "to", or to all but the sender. */
    void relay(String room, Participant sender, JSONObject message) {
        if ("heartbeat".equals(message.optString("type"))) {
            return;
        }
        String to = message.optString("to");
        for (Participant other : rooms.getOrDefault(room, List.of())) {
            if (other != sender && (to.isEmpty() || to.equals(other.identity()))) {
                other.deliver(message);
            }
        }
    }

    public void close() {
        Signaling s;
        synchronized (this) {
            s = server;
            server = null;
        }
        if (s != null) {
            try {
                s.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private class Signaling extends WebSocketServer {
        final java.util.concurrent.CountDownLatch started = new java.util.concurrent.CountDownLatch(1);

        Signaling() {
            super(new InetSocketAddress("127.0.0.1", 0));
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket socket, ClientHandshake handshake) {
            String auth = handshake.getFieldValue("Authorization");
            String[] grant = auth.startsWith("Bearer ") ? signalingTokens.get(auth.substring(7)) : null;
            if (grant == null || !socket.getResourceDescriptor().equals("/rooms/" + grant[0])) {
                socket.close(4401, "invalid signaling token");
                return;
            }
            Participant participant = new Participant() {
                @Override
                public String identity() {
                    return grant[1];
                }

                @Override
                public void deliver(JSONObject message) {
                    if (socket.isOpen()) {
                        socket.send(message.toString());
                    }
                }
            };
            socket.setAttachment(new Object[] {grant[0], participant});
            join(grant[0], participant);
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            Object[] link = socket.getAttachment();
            if (link == null) {
                return;
            }
            try {
                JSONObject message = new JSONObject(text);
                signaling.add(message);
                relay((String) link[0], (Participant) link[1], message);
            } catch (JSONException e) {
                socket.close(4400, "not JSON");
            }
        }

        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
            Object[] link = socket.getAttachment();
            if (link != null) {
                leave((String) link[0], (Participant) link[1]);
            }
        }

        @Override
        public void onError(WebSocket socket, Exception e) {
            started.countDown();
        }
    }
}
