// Stand-in for WebRTC's DataChannel (media engine not served for this host): messages travel over
// its PeerConnection's link to the other peer.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
        public int maxRetransmits = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final PeerConnection connection;
    /** Opened by this side (else by the other peer), and its number on the opening side. */
    final boolean local;
    final int id;
    private final String label;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;

    DataChannel(PeerConnection connection, boolean local, int id, String label) {
        this.connection = connection;
        this.local = local;
        this.id = id;
        this.label = label;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    public boolean send(Buffer buffer) {
        return state == State.OPEN && connection.send(this, buffer);
    }

    public void close() {
        // The channel goes straight to CLOSED and the other peer is not told, so its channel stays
        // OPEN. The library passes through CLOSING and closes both ends.
        setState(State.CLOSED);
    }

    public void dispose() {
        observer = null;
    }

    void setState(State state) {
        this.state = state;
        Observer o = observer;
        if (o != null) {
            o.onStateChange();
        }
    }

    void deliver(Buffer buffer) {
        Observer o = observer;
        if (o != null) {
            o.onMessage(buffer);
        }
    }
}
