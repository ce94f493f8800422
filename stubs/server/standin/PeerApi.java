// Part of the stand-in server (see StandInServer): the peer service the phone registers with and
// calls through (app.peer), /restful/v2/peer... A peer registers an RSA public key (PUT, with the
// app key), gets a token by signing a nonce with that key (MD5withRSA, checked with
// java.security), and sends "?auth=P{uid}:{token}" with every other request. Errors travel in the
// body as {"error": code, "reason": ...}, the way the app reads them. A binding asked for is
// proven with the nonce sent in a "bind" push (pushes). A call's other end is a
// device this server plays (callee()): it rings until a test answers or rejects it, and on answer
// joins the call's room as a Robot. The room's paths (/restful/v2/room/...) go to the RoomApi.
package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PeerApi extends Api {
    /** A registered phone. */
    public static class Peer {
        public final String uid;
        public volatile PublicKey key;
        volatile String token;
        volatile byte[] nonce;
        /** The last check-in: brand, model, serial, push {type, token}, zone. */
        public volatile JSONObject checkIn;
        /** The bound value (the phone's device id), whether it is verified, and the nonce that verifies it. */
        public volatile String binding;
        public volatile boolean verified;
        public volatile String bindingNonce;

        Peer(String uid) {
            this.uid = uid;
        }

        /** The phone's identity in rooms: its bound device id, else its uid. */
        public String identity() {
            return binding != null ? binding : uid;
        }
    }

    /** One call: who calls whom, its state ("calling", "answered", "rejected", "canceled") and metadata. */
    public static class Call {
        public final String uid;
        public final String caller;
        public final String callee;
        public final String alias;
        public final String room;
        public volatile String state = "calling";
        public volatile JSONObject metadata;
        public final List<JSONObject> updates = new CopyOnWriteArrayList<>();
        /** The robot that joined the room when this server's device answered. */
        public volatile Robot robot;

        Call(String uid, String caller, String callee, String alias, String room, JSONObject metadata) {
            this.uid = uid;
            this.caller = caller;
            this.callee = callee;
            this.alias = alias;
            this.room = room;
            this.metadata = metadata;
        }
    }

    public final Map<String, Peer> peers = new ConcurrentHashMap<>();
    /** The pushes this server sends, in order: {"to": peer uid, "data": the message the app gets}. */
    public final List<JSONObject> pushes = new CopyOnWriteArrayList<>();
    /** Calls in the order they were made. */
    public final List<Call> calls = new CopyOnWriteArrayList<>();
    private final Map<String, Boolean> callees = new ConcurrentHashMap<>();
    private final RoomApi rooms;
    private final SecureRandom random = new SecureRandom();
    private volatile int timeout = 30;

    public PeerApi(RoomApi rooms) {
        this.rooms = rooms;
    }

    @Override
    public String[] hosts() {
        // The production site, and the alpha site that a robot of a test site calls.
        return new String[] {"api.cloud.example", "api.alpha-cloud.example"};
    }

    /** A device this server plays, which can be called. */
    public void callee(String deviceId) {
        callees.put(deviceId, true);
    }

    /** The device is no longer known to the peer service: calls to it fail. */
    public void forget(String deviceId) {
        callees.remove(deviceId);
    }

    /** The seconds a call rings before the caller gives up. */
    public void ringFor(int seconds) {
        timeout = seconds;
    }

    public Call lastCall() {
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    /**
     * The called device answers with video or audio: the call is answered, the device joins the
     * call's room and the caller gets an "answer" push.
     */
    public Robot answer(Call call, String answerType) throws JSONException {
        call.state = "answered";
        call.robot = rooms.joinAsRobot(call.room, call.callee);
        push(call.caller, new JSONObject().put("event", "answer").put("callee", call.callee).put("uid", call.uid)
                .put("metadata", new JSONObject().put("answer_type", answerType)));
        return call.robot;
    }

    /**
     * The called device takes a remote-control request (a call with "remote_control" in its
     * metadata): it joins the call's room sharing its screen, whose size goes with the answer.
     */
    public Robot shareScreen(Call call, int width, int height) throws JSONException {
        call.state = "answered";
        call.robot = rooms.joinAsRobot(call.room, call.callee, "screen");
        push(call.caller, new JSONObject().put("event", "answer").put("callee", call.callee).put("uid", call.uid)
                .put("metadata", new JSONObject().put("answer_type", "video").put("screen_width", width).put("screen_height", height)));
        return call.robot;
    }

    /** The called device rejects: the caller gets a "reject" push with the reason (RejectState). */
    public void reject(Call call, String rejectState) throws JSONException {
        call.state = "rejected";
        push(call.caller, new JSONObject().put("event", "reject").put("callee", call.callee).put("uid", call.uid)
                .put("metadata", new JSONObject().put("reject_type", "VIDEO_CALL").put("reject_state", rejectState)));
    }

    /** The calling device hangs up before the phone answers: the phone gets a "cancel" push. */
    public void cancel(Call call) throws JSONException {
        call.state = "canceled";
        push(call.callee, new JSONObject().put("event", "cancel").put("caller", call.caller).put("uid", call.uid));
    }

    /** The pushes sent to the phone with this identity (its bound device id, else its uid). */
    private void push(String identity, JSONObject data) throws JSONException {
        for (Peer peer : peers.values()) {
            if (peer.identity().equals(identity)) {
                pushes.add(new JSONObject().put("to", peer.uid).put("data", data));
            }
        }
    }

    /**
     * A device this server plays calls the phone bound to deviceId: it rings there (the call's uid
     * is the session the phone answers, and it gets a "call" push) and the device waits in the room.
     */
    public Call call(String fromDevice, String deviceId, JSONObject metadata) throws JSONException {
        Call call = new Call(UUID.randomUUID().toString(), fromDevice, deviceId, null, UUID.randomUUID().toString(), metadata);
        calls.add(call);
        call.robot = rooms.joinAsRobot(call.room, fromDevice);
        push(deviceId, new JSONObject().put("event", "call").put("caller", fromDevice).put("uid", call.uid)
                .put("timeout", timeout).put("room", new JSONObject().put("createtime", System.currentTimeMillis() / 1000))
                .put("metadata", metadata == null ? new JSONObject() : metadata));
        return call;
    }

    @Override
    public Response handle(Request request) throws Exception {
        if (request.path.startsWith("/restful/v2/room/")) {
            return rooms.handle(request);
        }
        if (request.match("PUT", "/restful/v2/peer") != null) {
            return register(request);
        }
        Map<String, String> p;
        if ((p = request.match("GET", "/restful/v2/peer/{uid}/token")) != null) {
            return token(request, p.get("uid"));
        }
        String uid = request.path.split("/").length > 4 ? request.path.split("/")[4] : null;
        Peer peer = uid == null ? null : peers.get(uid);
        if (peer == null) {
            return error(410, "no such peer");
        }
        if (peer.token == null || !("P" + uid + ":" + peer.token).equals(request.query.get("auth"))) {
            return error(401, "invalid token");
        }
        JSONObject body = request.json();
        if (request.match("GET", "/restful/v2/peer/{uid}") != null) {
            return Response.ok(new JSONObject().put("uid", uid));
        }
        if (request.match("POST", "/restful/v2/peer/{uid}") != null) {
            peer.checkIn = body;
            return Response.ok(new JSONObject());
        }
        if (request.match("PUT", "/restful/v2/peer/{uid}/binding") != null) {
            peer.binding = body.getString("value");
            peer.verified = false;
            peer.bindingNonce = UUID.randomUUID().toString();
            // The nonce that proves the binding reaches the phone by push, valid for ten minutes.
            pushes.add(new JSONObject().put("to", uid).put("data", new JSONObject().put("event", "bind")
                    .put("nonce", peer.bindingNonce).put("expire", System.currentTimeMillis() / 1000 + 600)));
            return Response.ok(new JSONObject());
        }
        if (request.match("GET", "/restful/v2/peer/{uid}/binding") != null) {
            return Response.ok(new JSONObject().put("value", peer.binding == null ? JSONObject.NULL : peer.binding)
                    .put("verified", peer.verified));
        }
        if (request.match("POST", "/restful/v2/peer/{uid}/binding") != null) {
            if (peer.bindingNonce == null || !peer.bindingNonce.equals(body.optString("nonce"))) {
                return error(401, "wrong nonce");
            }
            peer.verified = true;
            peer.bindingNonce = null;
            return Response.ok(new JSONObject().put("value", peer.binding));
        }
        if (request.match("POST", "/restful/v2/peer/{uid}/call") != null) {
            return startCall(peer, body, null);
        }
        if ((p = request.match("POST", "/restful/v2/peer/{uid}/call/{alias}")) != null) {
            return startCall(peer, body, p.get("alias"));
        }
        if (request.match("PUT", "/restful/v2/peer/{uid}/call") != null) {
            return changeCall(peer, findByAlias(body.optString("alias")), body);
        }
        if ((p = request.match("PUT", "/restful/v2/peer/{uid}/call/{call}")) != null) {
            return changeCall(peer, find(p.get("call")), body);
        }
        if ((p = request.match("PATCH", "/restful/v2/peer/{uid}/call/{call}")) != null) {
            Call call = find(p.get("call"));
            if (call == null) {
                return error(404, "no such call");
            }
            call.updates.add(body);
            return Response.ok(new JSONObject());
        }
        return null;
    }

    private Response register(Request request) throws Exception {
        if (request.query.getOrDefault("appkey", "").isEmpty()) {
            return error(403, "no app key");
        }
        JSONObject body = request.json();
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(body.getString("key"))));
        String uid = body.optString("uid", "");
        if (uid.isEmpty() || !peers.containsKey(uid)) {
            uid = String.valueOf(100000 + peers.size());
            peers.put(uid, new Peer(uid));
        }
        peers.get(uid).key = key;
        return Response.ok(new JSONObject().put("uid", uid));
    }

    /** Without a signature: a new nonce. With one: a token, if it is the nonce signed with the peer's key. */
    private Response token(Request request, String uid) throws Exception {
        Peer peer = peers.get(uid);
        if (peer == null) {
            return error(410, "no such peer");
        }
        String signature = request.query.get("signature");
        if (signature == null) {
            peer.nonce = new byte[32];
            random.nextBytes(peer.nonce);
            return Response.ok(new JSONObject().put("nonce", Base64.getEncoder().encodeToString(peer.nonce)));
        }
        Signature verifier = Signature.getInstance("MD5withRSA");
        verifier.initVerify(peer.key);
        verifier.update(peer.nonce == null ? new byte[0] : peer.nonce);
        peer.nonce = null;
        if (!verifier.verify(Base64.getDecoder().decode(signature))) {
            return error(403, "bad signature");
        }
        peer.token = UUID.randomUUID().toString();
        return Response.ok(new JSONObject().put("token", peer.token));
    }

    private Response startCall(Peer peer, JSONObject body, String alias) throws JSONException {
        String callee = body.getString("callee");
        if (!callees.containsKey(callee)) {
            return error(400, "callee not exist");
        }
        Call existing = alias == null ? null : find(alias);
        String room = existing != null ? existing.room : UUID.randomUUID().toString();
        Call call = new Call(UUID.randomUUID().toString(), peer.identity(), callee,
                alias != null ? alias : body.optString("alias", null), room, body.optJSONObject("metadata"));
        calls.add(call);
        return Response.ok(session(call, peer).put("uid", call.uid).put("timeout", timeout));
    }

    private Response changeCall(Peer peer, Call call, JSONObject body) throws JSONException {
        if (call == null) {
            return error(404, "no such call");
        }
        call.state = body.getString("state");
        if (body.has("metadata")) {
            call.metadata = body.getJSONObject("metadata");
        }
        return Response.ok("answered".equals(call.state) ? session(call, peer) : new JSONObject());
    }

    /** What a participant needs to join the call's room: the ICE servers and the room grant. */
    private JSONObject session(Call call, Peer peer) throws JSONException {
        return new JSONObject().put("ice_servers", rooms.iceServers())
                .put("room", new JSONObject().put("urls", new org.json.JSONArray())
                        .put("createtime", System.currentTimeMillis() / 1000)
                        .put("token", rooms.grant(peer.identity(), call.room)));
    }

    private Call find(String uid) {
        for (Call call : calls) {
            if (call.uid.equals(uid)) {
                return call;
            }
        }
        return null;
    }

    private Call findByAlias(String alias) {
        for (Call call : calls) {
            if (alias.equals(call.alias)) {
                return call;
            }
        }
        return null;
    }

    private static Response error(int code, String reason) throws JSONException {
        return Response.ok(new JSONObject().put("error", code).put("reason", reason));
    }
}
