// Stand-in for WebRTC's PeerConnection (the media engine is not served for this host). It makes
// and takes session descriptions that list its tracks and data channels, gathers one ICE
// candidate (a TCP port on 127.0.0.1), and once the answering side has the offering side's
// candidate the two connect over TCP. That link carries the data channels' messages and the
// pings that give the round-trip time in getStats(). No audio or video is sent.
package org.webrtc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.urls = Collections.singletonList(uri);
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnectionChange(IceConnectionState newState);

        void onConnectionChange(PeerConnectionState newState);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);
    }

    private static final byte HELLO = 1, OPEN = 2, MESSAGE = 3, PING = 4, PONG = 5;

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final String ufrag = UUID.randomUUID().toString().substring(0, 8);
    private final List<RtpSender> senders = new ArrayList<>();
    private final Map<String, List<MediaStreamTrack>> streams = new LinkedHashMap<>();
    private final List<DataChannel> localChannels = new ArrayList<>();
    private final Map<Integer, DataChannel> remoteChannels = new HashMap<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private String remoteUfrag;
    private ServerSocket listener;
    private Socket socket;
    private DataOutputStream out;
    private String remoteAddress;
    private int remotePort;
    private volatile boolean closed;
    private volatile long bytesSent;
    private volatile long bytesReceived;
    private volatile Double roundTripTime;
    /** Counted down once a remote description is set: like ICE, the link waits for it. */
    private final java.util.concurrent.CountDownLatch remoteSet = new java.util.concurrent.CountDownLatch(1);

    PeerConnection(PeerConnectionFactory factory, Observer observer) {
        this.factory = factory;
        this.observer = observer;
    }

    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        for (String streamId : streamIds) {
            streams.computeIfAbsent(streamId, id -> new ArrayList<>()).add(track);
        }
        RtpSender sender = new RtpSender(track);
        senders.add(sender);
        return sender;
    }

    public synchronized List<RtpSender> getSenders() {
        return new ArrayList<>(senders);
    }

    /**
     * The Init options are ignored: every channel is ordered and reliable over the one TCP link.
     * The library applies ordered, maxRetransmits and maxRetransmitTimeMs to its SCTP stream.
     */
    public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(this, true, localChannels.size(), label);
        localChannels.add(channel);
        if (out != null) {
            open(channel);
        }
        return channel;
    }

    /**
     * Constraints are ignored here, and the offer lists only tracks and channels. The library
     * honours constraints such as receiving audio or video, and writes codecs, fingerprints and
     * transports.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        factory.post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe())));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        factory.post(() -> {
            if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("No remote offer to answer.");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe()));
            }
        });
    }

    /** The description of this side: its ICE user fragment, one section per track, and one for data. */
    private synchronized String describe() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + new Random().nextInt(Integer.MAX_VALUE)
                + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=ice-ufrag:" + ufrag + "\r\n");
        int mid = 0;
        for (Map.Entry<String, List<MediaStreamTrack>> stream : streams.entrySet()) {
            for (MediaStreamTrack track : stream.getValue()) {
                sdp.append("m=").append(track.kind()).append(" 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:").append(mid++)
                        .append("\r\na=msid:").append(stream.getKey()).append(' ').append(track.id()).append("\r\n");
            }
        }
        if (!localChannels.isEmpty()) {
            sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=mid:").append(mid).append("\r\n");
        }
        return sdp.toString();
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        factory.post(() -> {
            synchronized (this) {
                localDescription = sdp;
            }
            sdpObserver.onSetSuccess();
            gatherCandidate();
            connectIfAnswerer();
        });
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /**
     * onSetFailure is never called: any text is accepted, and each a=msid line gives a fresh
     * remote stream handed to onAddStream on every call. The library rejects malformed
     * descriptions through onSetFailure.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        factory.post(() -> {
            Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
            String kind = null;
            for (String line : sdp.description.split("\r\n")) {
                if (line.startsWith("a=ice-ufrag:")) {
                    remoteUfrag = line.substring(12);
                } else if (line.startsWith("m=")) {
                    kind = line.substring(2, line.indexOf(' '));
                } else if (line.startsWith("a=msid:")) {
                    String[] ids = line.substring(7).split(" ");
                    MediaStream stream = remoteStreams.computeIfAbsent(ids[0], MediaStream::new);
                    if (MediaStreamTrack.VIDEO_TRACK_KIND.equals(kind)) {
                        stream.videoTracks.add(new VideoTrack(ids[1]));
                    } else {
                        stream.audioTracks.add(new AudioTrack(ids[1]));
                    }
                }
            }
            synchronized (this) {
                remoteDescription = sdp;
            }
            sdpObserver.onSetSuccess();
            for (MediaStream stream : remoteStreams.values()) {
                observer.onAddStream(stream);
            }
            remoteSet.countDown();
        });
    }

    /** Takes the other side's candidate: "candidate:1 1 tcp {priority} {address} {port} typ host". */
    public boolean addIceCandidate(IceCandidate candidate) {
        // A candidate line with fewer than six space-separated tokens, or a port that is not a
        // number, throws here. Each candidate replaces the previous one, while the library parses
        // the whole line and keeps every candidate.
        String[] tokens = candidate.sdp.split(" ");
        synchronized (this) {
            remoteAddress = tokens[4];
            remotePort = Integer.parseInt(tokens[5]);
        }
        factory.post(this::connectIfAnswerer);
        return true;
    }

    public synchronized boolean removeIceCandidates(IceCandidate[] candidates) {
        for (IceCandidate candidate : candidates) {
            if (socket == null && candidate.sdp.contains(" " + remoteAddress + " " + remotePort + " ")) {
                remoteAddress = null;
            }
        }
        return true;
    }

    /** Listens on a free port of 127.0.0.1 and hands it out as this side's one candidate. */
    private void gatherCandidate() {
        synchronized (this) {
            if (listener != null || closed) {
                return;
            }
            try {
                listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                observer.onIceConnectionChange(IceConnectionState.FAILED);
                return;
            }
        }
        thread("accept", () -> {
            try {
                while (!closed) {
                    Socket s = listener.accept();
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    // Only the peer that read this side's description knows its user fragment.
                    if (in.readByte() == HELLO && ufrag.equals(in.readUTF())) {
                        link(s, in);
                        return;
                    }
                    s.close();
                }
            } catch (IOException e) {
                // closed
            }
        });
        // The one candidate is a host TCP address on loopback, so only a peer on this device can
        // connect. The library gathers UDP and TCP host, server-reflexive and relay candidates
        // using the configured ICE servers.
        observer.onIceCandidate(new IceCandidate("0", 0,
                "candidate:1 1 tcp 2122260223 127.0.0.1 " + listener.getLocalPort() + " typ host"));
    }

    /** The answering side connects to the offering side's candidate. */
    private void connectIfAnswerer() {
        String address;
        int port;
        synchronized (this) {
            if (closed || socket != null || remoteAddress == null || localDescription == null
                    || localDescription.type != SessionDescription.Type.ANSWER) {
                return;
            }
            address = remoteAddress;
            port = remotePort;
            socket = new Socket();
        }
        thread("connect", () -> {
            try {
                Socket s = socket;
                s.connect(new java.net.InetSocketAddress(address, port), 5000);
                DataOutputStream hello = new DataOutputStream(s.getOutputStream());
                hello.writeByte(HELLO);
                hello.writeUTF(remoteUfrag);
                hello.flush();
                link(s, new DataInputStream(s.getInputStream()));
            } catch (IOException e) {
                factory.post(() -> {
                    if (!closed) {
                        observer.onIceConnectionChange(IceConnectionState.FAILED);
                        observer.onConnectionChange(PeerConnectionState.FAILED);
                    }
                });
            }
        });
    }

    private void link(Socket s, DataInputStream in) throws IOException {
        try {
            remoteSet.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (closed) {
            s.close();
            return;
        }
        synchronized (this) {
            socket = s;
            out = new DataOutputStream(s.getOutputStream());
        }
        factory.post(() -> {
            if (closed) {
                return;
            }
            // The state goes straight to CONNECTED, while the library first reports CHECKING for
            // ICE and CONNECTING for the connection.
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            observer.onConnectionChange(PeerConnectionState.CONNECTED);
            List<DataChannel> channels;
            synchronized (this) {
                channels = new ArrayList<>(localChannels);
            }
            for (DataChannel channel : channels) {
                open(channel);
            }
            ping();
        });
        read(in);
    }

    private void read(DataInputStream in) {
        try {
            while (true) {
                byte type = in.readByte();
                if (type == OPEN) {
                    int id = in.readInt();
                    String label = in.readUTF();
                    factory.post(() -> {
                        DataChannel channel = new DataChannel(this, false, id, label);
                        synchronized (this) {
                            remoteChannels.put(id, channel);
                        }
                        channel.setState(DataChannel.State.OPEN);
                        observer.onDataChannel(channel);
                    });
                } else if (type == MESSAGE) {
                    boolean senderOpened = in.readBoolean();
                    int id = in.readInt();
                    boolean binary = in.readBoolean();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    bytesReceived += data.length;
                    factory.post(() -> {
                        DataChannel channel;
                        synchronized (this) {
                            channel = senderOpened ? remoteChannels.get(id) : localChannels.get(id);
                        }
                        if (channel != null) {
                            channel.deliver(new DataChannel.Buffer(ByteBuffer.wrap(data), binary));
                        }
                    });
                } else if (type == PING) {
                    write(PONG, in.readLong(), null);
                } else if (type == PONG) {
                    roundTripTime = (System.nanoTime() - in.readLong()) / 1e9;
                }
            }
        } catch (IOException e) {
            factory.post(this::lost);
        }
    }

    private void lost() {
        if (closed) {
            return;
        }
        observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
        observer.onConnectionChange(PeerConnectionState.DISCONNECTED);
        closeChannels();
    }

    private void open(DataChannel channel) {
        if (write(OPEN, channel.id, channel.label())) {
            channel.setState(DataChannel.State.OPEN);
        }
    }

    private void ping() {
        write(PING, System.nanoTime(), null);
    }

    boolean send(DataChannel channel, DataChannel.Buffer buffer) {
        ByteBuffer data = buffer.data.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        try {
            synchronized (this) {
                if (out == null) {
                    return false;
                }
                out.writeByte(MESSAGE);
                out.writeBoolean(channel.local);
                out.writeInt(channel.id);
                out.writeBoolean(buffer.binary);
                out.writeInt(bytes.length);
                out.write(bytes);
                out.flush();
                bytesSent += bytes.length;
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private synchronized boolean write(byte type, Object value, String text) {
        if (out == null) {
            return false;
        }
        try {
            out.writeByte(type);
            if (value instanceof Integer) {
                out.writeInt((Integer) value);
            } else {
                out.writeLong((Long) value);
            }
            if (text != null) {
                out.writeUTF(text);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Once linked and the first ping has come back: the transport, its one candidate pair (with
     * the round-trip time) and the two candidates.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        ping();
        factory.post(() -> {
            long now = System.currentTimeMillis() * 1000;
            Map<String, RTCStats> stats = new LinkedHashMap<>();
            Socket s = socket;
            Double rtt = roundTripTime;
            if (s != null && s.isConnected() && rtt != null) {
                // bytesSent and bytesReceived count only data-channel payloads, not the framing or
                // the pings. The library's transport stats count every byte sent.
                stats.put("T01", stat(now, "transport", "T01", "bytesSent", bytesSent,
                        "bytesReceived", bytesReceived, "selectedCandidatePairId", "CP01"));
                stats.put("CP01", stat(now, "candidate-pair", "CP01", "localCandidateId", "L01",
                        "remoteCandidateId", "R01", "currentRoundTripTime", rtt));
                stats.put("L01", stat(now, "local-candidate", "L01", "isRemote", false,
                        "ip", s.getLocalAddress().getHostAddress(), "port", s.getLocalPort(),
                        "protocol", "tcp", "candidateType", "host"));
                stats.put("R01", stat(now, "remote-candidate", "R01", "isRemote", true,
                        "ip", s.getInetAddress().getHostAddress(), "port", s.getPort(),
                        "protocol", "tcp", "candidateType", "host"));
            }
            callback.onStatsDelivered(new RTCStatsReport(now, stats));
        });
    }

    private static RTCStats stat(long timestampUs, String type, String id, Object... members) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < members.length; i += 2) {
            map.put((String) members[i], members[i + 1]);
        }
        return new RTCStats(timestampUs, type, id, map);
    }

    /** Nothing happens that an event log would record, so nothing is written to the file. */
    public boolean startRtcEventLog(int fileDescriptor, int maxSizeBytes) {
        return true;
    }

    public void stopRtcEventLog() {
    }

    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            try {
                if (listener != null) {
                    listener.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                // closing anyway
            }
            out = null;
        }
        remoteSet.countDown();
        closeChannels();
    }

    private void closeChannels() {
        List<DataChannel> channels;
        synchronized (this) {
            channels = new ArrayList<>(localChannels);
            channels.addAll(remoteChannels.values());
        }
        for (DataChannel channel : channels) {
            if (channel.state() != DataChannel.State.CLOSED) {
                channel.setState(DataChannel.State.CLOSED);
            }
        }
    }

    public void dispose() {
        close();
    }

    private static void thread(String name, Runnable task) {
        Thread thread = new Thread(task, "peer_connection_" + name);
        thread.setDaemon(true);
        thread.start();
    }
}
