/*
 * Wraps a SignalingClient with a JSON envelope of from, to, type and body, and turns incoming
 * envelopes into RoomEventListener calls. Incoming messages are filtered by sender and recipient.
 * They are then routed as participant events when the sender is empty, or as peer messages chosen
 * by type otherwise. A HandlerThread created in the constructor runs the SignalingClient and the
 * heartbeat loop. disconnect waits briefly on a shared lock for the close callback, then stops
 * that thread's looper.
 */
package com.zendavel.rtc.room;

import android.os.Handler;
import android.os.HandlerThread;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

class SignalingClient2 {
    private static final RtcLogger log = RtcLogger.getInstance(SignalingClient2.class);
    private SignalingClient signaling;
    private RoomEventListener roomListener;
    private Handler handler;
    private String localId;

    /**
     * Listener passed to SignalingClient; its callbacks read roomListener and share the closed
     * flag and lock with disconnect.
     */
    private SignalingClient.SignalingListener signalingListener = new SignalingClient.SignalingListener() {
        @Override
        public void onMessage2(String message) {
            log.debug("onMessage: " + message);
            try {
                if (roomListener == null) {
                    log.error("Signaling listener is invalid.");
                    return;
                }

                JSONObject msgJson = new JSONObject(message);
                // getString and getJSONObject throw JSONException when from, body or type is
                // missing; the catch below logs it and the message is dropped.
                String from = msgJson.getString("from");
                // Drops echoes of this client's own messages, including its own heartbeats.
                if (from.equals(localId)) {
                    return;
                }

                // optString returns an empty string when "to" is absent, so a message with no
                // recipient is treated as a broadcast and accepted.
                String to = msgJson.optString("to");
                if (!to.isEmpty() && !to.equals(localId)) {
                    return;
                }

                JSONObject body = msgJson.getJSONObject("body");
                String type = msgJson.getString("type");
                if(from.isEmpty()) {
                    handleParticipantEvent(type, body);
                } else {
                    handlePeerMessage(from, type, body);
                }
            } catch (JSONException e) {
                log.errorWithTrace("" + e, e);
            }
        }

        @Override
        public void onReopened() {
            log.debug("onOpen");
            if (roomListener != null) {
                roomListener.onDisconnected();
            }
        }

        @Override
        public void onRejected() {
            log.debug("onClose");
            // Sets closed under the lock and wakes a disconnect call that is waiting on it.
            synchronized (lock) {
                closed = true;
                lock.notify();
            }

            if (roomListener != null) {
                roomListener.onConnected();
            }
        }
    };

    private void handlePeerMessage(String from, String type, JSONObject body) throws JSONException {
        if ("offer".equals(type)) {
            roomListener.onAnswerReceived(from, body);

        } else if ("answer".equals(type)) {
            roomListener.onOfferReceived(from, body);

        } else if ("candidate".equals(type)) {
            roomListener.onPeerMessageReceived(from, body);

        } else if ("remove-candidates".equals(type)) {
            roomListener.onDataReceived(from, body);

        } else if ("audio-enabled".equals(type)) {
            roomListener.onParticipantUpdated(from, body.optString("trackName", "mic"), body.optBoolean("isEnabled"));
        } else if ("video-enabled".equals(type)) {
            roomListener.onParticipantJoined(from, body.getString("trackName"), body.optBoolean("isEnabled"));
        } else if("heartbeat".equals(type)) {
            // Heartbeats need no handling; other message types are ignored.
        }
    }

    private void handleParticipantEvent(String type, JSONObject body) {
        if ("participant-connected".equals(type)) {
            roomListener.onRoomStateReceived(body);
        } else if("participant-disconnected".equals(type)) {
            roomListener.onIceCandidateReceived(body);
        }
    }

    /**
     * Guarded by lock; only onRejected sets it, and disconnect reads it.
     */
    private boolean closed;
    private final Object lock = new Object();
    public SignalingClient2(String localId, String serverUrl, RoomEventListener roomListener) {
        this.localId = localId;

        // Each instance gets its own thread; its looper is quit in disconnect.
        HandlerThread handlerThread = new HandlerThread(SignalingClient2.class.getSimpleName());
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        this.roomListener = roomListener;
        signaling = new SignalingClient(handler, serverUrl, signalingListener);
    }

    public void disconnect() {
        log.debug("disconnect");
        signaling.disconnect();

        // Waits for onRejected to set closed, but for at most one 500 ms interval: after a wait
        // that times out, the loop breaks even if closed is still false. Only an interruption
        // repeats the wait.
        synchronized (lock) {
            while (!closed) {
                try {
                    lock.wait(500);
                } catch (InterruptedException e) {
                    log.error("Wait error: " + e.toString());
                    continue;
                }
                break;
            }
        }

        // Quitting the looper ends the handler thread, which also stops the reposted heartbeat
        // runnable.
        handler.getLooper().quit();
        log.debug("disconnect done");
    }

    /**
     * The envelope carries "to", so onMessage2 on other clients accepts it only at the named peer.
     * broadcast omits "to", so every client except the sender accepts it.
     */
    public void sendTo(String peerId, String type, JSONObject payload) {
        log.debug("send, from: " + localId + ", to: " + peerId + ", type: " + type + ", body: " + payload.toString());
        try {
            JSONObject data = new JSONObject();
            data.put("from", localId);
            data.put("type", type);
            data.put("to", peerId);
            data.put("body", payload);

            signaling.send(data.toString());
        } catch (JSONException e) {
            log.errorWithTrace("" + e, e);
        }
    }

    public void broadcast(String type, JSONObject payload) {
        log.debug("send, from: " + localId + ", type: " + type + ", body: " + payload.toString());
        try {
            JSONObject data = new JSONObject();
            data.put("from", localId);
            data.put("type", type);
            data.put("body", payload);

            signaling.send(data.toString());
        } catch (JSONException e) {
            log.errorWithTrace("" + e, e);
        }
    }

    public void connect(URI uri) {
        log.debug("connect: " + uri.toString());
        signaling.connect(uri);
    }

    /**
     * Sends one heartbeat at once, then reposts itself every 30 000 ms on the handler thread until
     * the looper quits. Each call starts another independent loop. A send that fails with
     * JSONException still reschedules.
     */
    public void startHeartbeat() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject data = new JSONObject();
                    data.put("from", localId);
                    data.put("type", "heartbeat");

                    signaling.send(data.toString());
                    log.debug("heartbeat " + data.toString());
                } catch (JSONException e) {
                    log.errorWithTrace("" + e, e);
                }

                handler.postDelayed(this, 30 * 1000);
            }
        };

        handler.post(runnable);
    }
}
