// Part of the stand-in server (see StandInServer): the robot or phone at the other end of a call,
// a participant of a signaling room. It answers offers, makes offers to those who join after it,
// sends a "camera" (or, sharing its screen, a "screen") and a "mic" track (the WebRTC stand-in
// carries no media) and a "joystick" data channel, and keeps every data-channel message it receives.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class Robot implements RoomApi.Participant {
    private final RoomApi rooms;
    private final String room;
    private final String identity;
    /** The name of its video track: "camera", or "screen" while it shares its screen. */
    private final String video;
    private final PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
    private final Map<String, PeerConnection> peers = new ConcurrentHashMap<>();
    private final Map<String, DataChannel> channels = new ConcurrentHashMap<>();
    private final Map<String, List<IceCandidate>> pending = new ConcurrentHashMap<>();
    /** "{peer}: {message}" for each text the robot received on a data channel, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** The peers whose connection to the robot is up. */
    public final List<String> connected = new CopyOnWriteArrayList<>();

    Robot(RoomApi rooms, String room, String identity, String video) {
        this.rooms = rooms;
        this.room = room;
        this.identity = identity;
        this.video = video;
    }

    @Override
    public String identity() {
        return identity;
    }

    /** Waits up to the timeout for the n-th received message (from 1) and returns it, or null. */
    public String awaitMessage(int n, long timeoutMillis) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        while (received.size() < n && System.nanoTime() < end) {
            Thread.sleep(20);
        }
        return received.size() >= n ? received.get(n - 1) : null;
    }

    /** Sends a text on the robot's data channel to that peer; false while the channel is not open. */
    public boolean send(String peer, String text) {
        DataChannel channel = channels.get(peer);
        return channel != null && channel.send(new DataChannel.Buffer(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), false));
    }

    /** Leaves the room: the others are told, and the connections close. */
    public void leave() {
        rooms.leave(room, this);
        for (PeerConnection pc : peers.values()) {
            pc.dispose();
        }
        peers.clear();
        factory.dispose();
    }

    @Override
    public void deliver(JSONObject message) {
        try {
            String from = message.getString("from");
            String type = message.getString("type");
            JSONObject body = message.optJSONObject("body");
            switch (type) {
                case "participant-connected":
                    offer(body.getString("identity"));
                    break;
                case "participant-disconnected": {
                    PeerConnection pc = peers.remove(body.getString("identity"));
                    if (pc != null) {
                        pc.dispose();
                    }
                    break;
                }
                case "offer":
                    answer(from, body.getString("sdp"));
                    break;
                case "answer":
                    peers.get(from).setRemoteDescription(new Sdp(from, null), new SessionDescription(SessionDescription.Type.ANSWER, body.getString("sdp")));
                    break;
                case "candidate": {
                    // A candidate may come before the offer it belongs to: it waits for the connection.
                    IceCandidate candidate = new IceCandidate(body.getString("sdpMid"), body.getInt("sdpMLineIndex"), body.getString("candidate"));
                    PeerConnection pc = peers.get(from);
                    if (pc != null) {
                        pc.addIceCandidate(candidate);
                    } else {
                        pending.computeIfAbsent(from, p -> new CopyOnWriteArrayList<>()).add(candidate);
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private PeerConnection connection(String peer) {
        PeerConnection pc = factory.createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()), new PeerConnection.Observer() {
            @Override
            public void onIceCandidate(IceCandidate candidate) {
                try {
                    send(peer, "candidate", new JSONObject().put("sdpMid", candidate.sdpMid)
                            .put("sdpMLineIndex", candidate.sdpMLineIndex).put("candidate", candidate.sdp));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            }

            @Override
            public void onConnectionChange(PeerConnection.PeerConnectionState state) {
                if (state == PeerConnection.PeerConnectionState.CONNECTED) {
                    connected.add(peer);
                } else {
                    connected.remove(peer);
                }
            }

            @Override
            public void onAddStream(MediaStream stream) {
            }

            @Override
            public void onRemoveStream(MediaStream stream) {
            }

            @Override
            public void onDataChannel(DataChannel channel) {
                channel.registerObserver(new DataChannel.Observer() {
                    @Override
                    public void onBufferedAmountChange(long previousAmount) {
                    }

                    @Override
                    public void onStateChange() {
                    }

                    @Override
                    public void onMessage(DataChannel.Buffer buffer) {
                        byte[] bytes = new byte[buffer.data.remaining()];
                        buffer.data.get(bytes);
                        received.add(peer + ": " + new String(bytes, StandardCharsets.UTF_8));
                    }
                });
            }
        });
        pc.addTrack(factory.createVideoTrack(video, factory.createVideoSource(false)), List.of(video));
        pc.addTrack(factory.createAudioTrack("mic", factory.createAudioSource(new MediaConstraints())), List.of("mic"));
        channels.put(peer, pc.createDataChannel("joystick", new DataChannel.Init()));
        peers.put(peer, pc);
        for (IceCandidate candidate : pending.getOrDefault(peer, List.of())) {
            pc.addIceCandidate(candidate);
        }
        pending.remove(peer);
        return pc;
    }

    private void offer(String peer) {
        PeerConnection pc = connection(peer);
        pc.createOffer(new Sdp(peer, "offer"), new MediaConstraints());
    }

    private void answer(String peer, String sdp) {
        PeerConnection pc = connection(peer);
        pc.setRemoteDescription(new Sdp(peer, null), new SessionDescription(SessionDescription.Type.OFFER, sdp));
        pc.createAnswer(new Sdp(peer, "answer"), new MediaConstraints());
    }

    /** Sends what it creates to the peer as an offer or answer, with the robot's track states. */
    private class Sdp implements SdpObserver {
        private final String peer;
        private final String type;

        Sdp(String peer, String type) {
            this.peer = peer;
            this.type = type;
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            peers.get(peer).setLocalDescription(this, sdp);
            try {
                JSONObject enabled = new JSONObject().put("trackName", video).put("isEnabled", true);
                JSONObject states = new JSONObject()
                        .put("videoTracks", new JSONArray().put(enabled))
                        .put("audioTracks", new JSONArray().put(new JSONObject().put("trackName", "mic").put("isEnabled", true)))
                        .put("audioEnabled", true)
                        .put("dataTracks", new JSONArray().put(new JSONObject().put("trackName", "joystick").put("isEnabled", true)))
                        .put("dataEnabled", true);
                send(peer, type, new JSONObject().put("sdp", sdp.description).put("states", states));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            throw new IllegalStateException(error);
        }

        @Override
        public void onSetFailure(String error) {
            throw new IllegalStateException(error);
        }
    }

    private void send(String peer, String type, JSONObject body) throws JSONException {
        rooms.relay(room, this, new JSONObject().put("from", identity).put("to", peer).put("type", type).put("body", body));
    }
}
