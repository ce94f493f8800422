/*
 * Runs one WebRTC room session. join reads the identity and room name from the access token,
 * checks the ICE server URLs, builds the local peer and opens a signaling connection to the first
 * room URL. Signaling events (the RoomEventListener methods) and per-peer events
 * (peerConnectionListener) arrive on other threads. Anything that touches remotePeers or a
 * listener is reposted to the main looper and runs under the static lock. ICE candidates for peers
 * not yet in remotePeers wait in pendingIceCandidates until the peer is created. disconnect posts
 * releaseResources, which releases every peer, closes signaling and hands any collected event-log
 * records to the configured listener.
 */
package com.zendavel.rtc.room;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.zendavel.rtc.room.Listener.RemoteDataListener;
import com.zendavel.rtc.room.Listener.RemotePeerListener;
import com.zendavel.rtc.room.Listener.RoomListener;
import com.zendavel.rtc.room.Listener.StatsListener;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.SessionDescription;

class WebRtcRoom extends Room implements RoomEventListener {
    private final static RtcLogger logger = RtcLogger.getInstance(WebRtcRoom.class);
    /**
     * Static, so one EGL context is shared by every instance. The constructor or getEglBase
     * creates it when absent, and release() releases it and sets it to null, so the next
     * constructor or getEglBase call creates a new one.
     */
    private static EglBase eglBase;
    /**
     * Single-thread executor created per instance and handed to the local peer and every
     * RemotePeerImpl; release() shuts it down.
     */
    private ExecutorService executor;
    /**
     * Callbacks from signaling and peer connections are posted through this handler, so they run
     * one at a time, in posting order, on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private SignalingClient2 signaling;
    private ConnectParameters connectParameters;
    /**
     * The same object as the roomParams given to join, so the emulator URL rewrite is also seen
     * through roomParams; addRtcEventLog reads its URL lists later.
     */
    private RoomConnectInfoFetcher.ConnectInfo roomConfig;
    /**
     * Built once in join and passed to every RemotePeerImpl created afterwards.
     */
    private PeerCallbacks.PeerEvents peerConfig;
    /**
     * Set by disconnect and never cleared in this class, so any later join on this instance
     * returns at once.
     */
    private boolean disconnecting;
    private TransportStatsParser statsConverter = new TransportStatsParser();
    /**
     * Last qualityLimitationReason seen in a video outbound-rtp stat; the stats listener hears
     * about a reason only when it differs from this value.
     */
    private String lastQualityLimitation;
    /**
     * Peer id to candidates that arrived before that peer existed; kept null whenever it holds no
     * entries.
     */
    private Map<String, List<IceCandidate>> pendingIceCandidates;
    /**
     * Peer id to reflexive addresses of local candidates, filled only while an RTC event log
     * option is set and created on first use.
     */
    private Map<String, ArrayList<String>> localIps;
    /**
     * Peer id to reflexive addresses of remote candidates, filled under the same conditions as
     * localIps.
     */
    private Map<String, ArrayList<String>> remoteIps;
    /**
     * Non-null only when join saw an RTC event log option; addRtcEventLog appends to it, and
     * releaseResources hands it to the listener.
     */
    private List<RtcEventLogData> rtcEventLogs;
    /**
     * Static, so one lock is shared by every WebRtcRoom; it guards remotePeers,
     * pendingIceCandidates and the peer lookups done in posted handlers.
     */
    private static ReentrantLock lock = new ReentrantLock();

    /**
     * Only prepares the shared EGL context and a fresh executor; no peer or signaling connection
     * exists until join.
     */
    public WebRtcRoom(Context context, RoomListener roomListener, RemotePeerListener remotePeerListener, RemoteDataListener remoteDataListener) {
        super(context, roomListener, remotePeerListener, remoteDataListener);

        if (eglBase == null) {
            eglBase = EglBase.create();
        }
        executor = Executors.newSingleThreadExecutor();
    }

        /**
         * Handed to LocalPeerImpl; when a local track is toggled it broadcasts a "video-enabled"
         * or "audio-enabled" message with trackName and isEnabled to all participants. JSON errors
         * are only logged and nothing is sent.
         */
        private TrackStateListener trackEnableListener = new TrackStateListener() {
        @Override
        public void onVideoTrackStateChanged(String fromId, String trackName, boolean enable) {
            logger.debug("setVideoEnable  " + trackName + " " + enable);
            try {
                JSONObject videoEnabled = new JSONObject();
                videoEnabled.put("trackName", trackName);
                videoEnabled.put("isEnabled", enable);
                signaling.broadcast("video-enabled", videoEnabled);
            } catch (JSONException e) {
                logger.errorWithTrace("", e);
            }
        }

        @Override
        public void onAudioTrackStateChanged(String fromId, String trackName, boolean enable) {
            logger.debug("setAudioEnable  " + trackName + " " + enable);
            try {
                JSONObject audioEnabled = new JSONObject();
                audioEnabled.put("trackName", trackName);
                audioEnabled.put("isEnabled", enable);
                signaling.broadcast("audio-enabled", audioEnabled);
            } catch (JSONException e) {
                logger.errorWithTrace("", e);
            }
        }
    };

    @Override
    public void onParticipantJoined(String id, String trackName, boolean isEnabled) {
        logger.debug("onVideoEnableReceived, from: " + id + " " + trackName + " " + isEnabled);
        mainHandler.post(() -> setRemoteVideoEnabled(id, trackName, isEnabled));
    }

    /**
     * Creates the shared context again if release() set it to null.
     */
    static EglBase getEglBase() {
        if (eglBase == null) {
            eglBase = EglBase.create();
        }
        return eglBase;
    }

    @Override
    public void join(ConnectParameters connectParameters, RoomConnectInfoFetcher.ConnectInfo roomParams) {
        if(disconnecting) {
            logger.debug("Room is disconnecting.");
            return;
        }

        this.connectParameters = connectParameters;
        this.roomConfig = roomParams;
        // Checks the Build fields against values typical of emulator images; any one match counts.
        boolean isEmulator = Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
        if (isEmulator) {
            // Rewrite loopback room URLs for the emulator
            if (this.roomConfig.roomUrls != null) {
                List<String> roomUrls = new ArrayList<>();
                for (String roomUrl : this.roomConfig.roomUrls) {
                    String replaceRoomUrl = roomUrl.replace("127.0.0.1", "10.0.2.2");
                    logger.warn("replacing room URL: " + roomUrl + " => " + replaceRoomUrl);
                    roomUrls.add(replaceRoomUrl);
                }
                this.roomConfig.roomUrls = roomUrls;
            }
            // Rewrite loopback ICE server URLs for the emulator
            if (this.roomConfig.iceUrls != null) {
                List<String> iceServerUrls = new ArrayList<>();
                for (String iceUrl : this.roomConfig.iceUrls) {
                    String replaceInoUrl = iceUrl.replace("127.0.0.1", "10.0.2.2");
                    logger.warn("replacing ICE server: " + iceUrl + " => " + replaceInoUrl);
                    iceServerUrls.add(replaceInoUrl);
                }
                this.roomConfig.iceUrls = iceServerUrls;
            }
        }

        String identity;
        try {
            // The payload must hold grant.identity and grant.room.name. A missing key or a decode
            // error reports ACCESS_TOKEN_INVALID_EXCEPTION and stops before any peer or socket is
            // created.
            TokenParser.ParsedToken jwt = TokenParser.parse(this.connectParameters.getToken());
            JSONObject payload = jwt.payload;
            JSONObject grant = payload.getJSONObject("grant");
            identity = grant.getString("identity");
            JSONObject room = grant.getJSONObject("room");
            // The room name from the token becomes both id and name.
            id = name = room.getString("name");
        } catch (UnsupportedEncodingException | JSONException e) {
            roomListener.onConnectionFailed(this, new RoomException(ErrorCode.ACCESS_TOKEN_INVALID_EXCEPTION));
            release();
            return;
        }

        // Checks the possibly rewritten list, since roomParams and roomConfig are the same object.
        if(!isValidIceServers(roomParams.iceUrls)) {
            roomListener.onConnectionFailed(this,new RoomException(ErrorCode.ICE_SERVERS_INVALID_EXCEPTION));
            release();
            return;
        }

        // peerConfig must exist before LocalPeerImpl, which takes it, and before any
        // RemotePeerImpl is built from signaling events.
        peerConfig = new PeerConfigBuilder(context).build(connectParameters);
        localPeer = new LocalPeerImpl(context, identity, eglBase, executor, peerConfig, this.connectParameters, roomParams, trackEnableListener);

        // This list turns on event-log collection: IP recording in onAnswer and
        // addRemoteIceCandidate, and records in addRtcEventLog.
        if(this.connectParameters.getRtcEventLogOption() != null) {
            rtcEventLogs = new ArrayList<>();
        }

        // This instance is the event listener, so signaling events come back through the
        // RoomEventListener methods below.
        this.signaling = new SignalingClient2(identity, roomParams.roomToken, this);
        // Only the first room URL is used; an empty roomUrls list throws IndexOutOfBoundsException
        // here.
        String endpoint = roomParams.roomUrls.get(0);
        signaling.connect(URI.create(endpoint));
    }

    private boolean isValidIceServers(List<String> iceServers) {
        if (iceServers == null) {
            return false;
        }
        for(String iceServer: iceServers) {
            if(!iceServer.startsWith("stun:") && !iceServer.startsWith("turn:") && !iceServer.startsWith("turns:")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Passed to every RemotePeerImpl. Outgoing descriptions and candidates go to signaling on the
     * calling thread, while work that reads remotePeers or calls listeners is posted to the main
     * thread.
     */
    private PeerConnectionListener peerConnectionListener = new PeerConnectionListener() {
        @Override
        public void onPeerClosed(String id) {
            logger.debug("onConnected, id: " + id);
            mainHandler.post(() -> notifyPeerConnected(id));
        }

        @Override
        public void onStats(String id, org.webrtc.StatsReport[] reports) {
            if (statsListener == null)
                return;
            // Copies the field to a local so the null check and the use see the same value even if
            // releaseResources clears the field in between.
            LocalPeer localPeer = WebRtcRoom.this.localPeer;
            if (localPeer == null)
                return;

            final StatsReport report = StatsReportConverter.convert(localPeer.getId(), id, reports);
            if (report == null)
                return;
            mainHandler.post(() -> notifyStats(report));
        }

        @Override
        public void onPeerMessage(String id, String type, JSONObject desc) {
            logger.debug("onLocalDescription, id: " + id + ", type: " + type + ", desc: " + desc);
            signaling.sendTo(id, type, desc);
        }

        @Override
        public void onPeerConnected(String id) {
            logger.debug("onPeerConnectionClose, id: " + id);
        }

        @Override
        public void onPeerDisconnected(String id) {
            logger.debug("onDisconnected, id: " + id);
        }

        @Override
        public void onOffer(String id, JSONObject iceCandidates) {
            logger.debug("onIceCandidatesRemoved, id: " + id + ", iceCandidates: " + iceCandidates);
            signaling.sendTo(id, "remove-candidates", iceCandidates);
        }

        @Override
        public void onAnswer(String id, JSONObject iceCandidate) {
            logger.debug("onIceCandidate, id: " + id + ", iceCandidate: " + iceCandidate);
            signaling.sendTo(id, "candidate", iceCandidate);
            if (WebRtcRoom.this.connectParameters.getRtcEventLogOption() != null) {
                try {
                    IceCandidate ice = parseIceCandidate(iceCandidate);
                    String serverUrl = ReflexiveAddressParser.getReflexiveAddress(ice);
                    if(serverUrl != null) {
                        // The map update runs on the main thread, where localIps is touched, and
                        // is skipped once the local peer has been released.
                        mainHandler.post(() -> {
                            if(WebRtcRoom.this.localPeer == null) {
                                return;
                            }
                            if(WebRtcRoom.this.localIps == null) {
                                WebRtcRoom.this.localIps = new HashMap<>();
                            }
                            ArrayList<String> servers = WebRtcRoom.this.localIps.get(WebRtcRoom.this.localPeer.getId());
                            // The first address for an id creates its list; put stores the same
                            // list again on later additions.
                            if( servers == null) {
                                servers = new ArrayList<>();
                            }
                            servers.add(serverUrl);
                            WebRtcRoom.this.localIps.put(WebRtcRoom.this.localPeer.getId(), servers);
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onMediaTrackChanged(String id, String desc) {
            logger.error("onPeerConnectionError, id: " + id + ", desc: " + desc);
            scheduleRemovePeer(id);
        }

        @Override
        public void onDataChannelMessage(String id, String label, DataChannel.Buffer buffer) {
            logger.debug("onMessage, id: " + id + ", label: " + label);
            // The payload is copied into a heap buffer before posting, so the later dispatch does
            // not depend on the callback's buffer after this method returns.
            DataChannel.Buffer newBuffer = new DataChannel.Buffer(copyBuffer(buffer.data), buffer.binary);
            mainHandler.post(() -> dispatchMessage(id, label, newBuffer));
        }

        @Override
        public void onStatsReport(String id, RTCStatsReport report) {
            if(statsListener == null) {
                return;
            }

            LocalPeer localPeer = WebRtcRoom.this.localPeer;
            if(localPeer == null) {
                return;
            }

            StatsReport statsReport = StatsReportParser.buildStatsReport(localPeer.getId(), id, report);
            TransportStats transportStats = statsConverter.getTransportStats(report, statsReport);
            final boolean hasTransportStats = (transportStats != null);
            if(hasTransportStats) {
                mainHandler.post(() -> notifyTransportStats(transportStats));
            }

            // Each video outbound-rtp entry is compared and then stored in turn. With two such
            // entries reporting "none" and "bandwidth", each report notifies twice, because each
            // comparison sees the other entry's value.
            for (RTCStats stats : report.getStatsMap().values()) {
                Map<String, Object> statsMembers = stats.getMembers();
                if("outbound-rtp".equals(stats.getType()) && "video".equals(statsMembers.get("mediaType"))) {
                    // String.valueOf turns a missing member into "null", and lastQualityLimitation
                    // starts as null, so the first report always notifies.
                    String qualityLimitationReason = String.valueOf(statsMembers.get("qualityLimitationReason"));
                    if(!qualityLimitationReason.equals(lastQualityLimitation)) {
                        logger.traceVerbose("onPeerConnectionStatsReady", "Quality limitation reason changed: " + qualityLimitationReason);
                        mainHandler.post(() -> notifyQualityLimitation(qualityLimitationReason));
                    }
                    lastQualityLimitation = qualityLimitationReason;
                }
            }
        }

        @Override
        public void onPeerStateChanged(String id, String label) {
            logger.debug("onDataChannel, id: " + id + ", label: " + label);
            mainHandler.post(() -> notifyDataTrackEnabled(id, label));
        }

        private void notifyStats(StatsReport report) {
            // Reads statsListener when the posted task runs, so a report posted before
            // unregisterStatsListener is dropped.
            StatsListener statsListener = WebRtcRoom.this.statsListener;
            if (statsListener != null)
                statsListener.onStats(report);
        }

        private void notifyTransportStats(TransportStats transportStats) {
            StatsListener statsListener = WebRtcRoom.this.statsListener;
            if(statsListener != null)
                statsListener.onTransportStats(transportStats);
        }

        // Under the lock, looks up the peer and its data track by label and drops the message with
        // a warning if the room is finished or either one is missing. Binary payloads are passed
        // on as a ByteBuffer.
        private void dispatchMessage(String fromId, String label, DataChannel.Buffer buffer) {
            if (remoteDataListener != null) {
                try {
                    lock.lock();

                    if (remotePeers == null) {
                        logger.warn("Room is already finished.");
                        return;
                    }

                    RemotePeer remotePeer = remotePeers.get(fromId);
                    if (remotePeer == null) {
                        logger.warn("Remote peer not found.");
                        return;
                    }

                    RemoteDataTrack dataTrack = remotePeer.getDataTracks().get(label);
                    if (dataTrack == null) {
                        logger.warn("Remote data track not found.");
                        return;
                    }

                    if (buffer.binary) {
                        remoteDataListener.onMessage(remotePeer, dataTrack, buffer.data);
                    } else {
                        // Text payloads are decoded from the copied buffer as UTF-8 and passed on
                        // as a String.
                        ByteBuffer data = buffer.data;
                        byte[] bytes = new byte[data.capacity()];
                        data.get(bytes);
                        String strData = new String(bytes, Charset.forName("UTF-8"));
                        logger.debug("onMessage: " + strData);
                        remoteDataListener.onMessage(remotePeer, dataTrack, strData);
                    }
                } finally {
                    lock.unlock();
                }
            }
        }

        // Under the lock, looks up the peer and data track; silently does nothing if no
        // remotePeerListener is set.
        private void notifyDataTrackEnabled(String id, String label) {
            try {
                lock.lock();

                if (remotePeers == null) {
                    logger.warn("Room is already finished.");
                    return;
                }

                RemotePeer remotePeer = remotePeers.get(id);
                if (remotePeer == null) {
                    logger.warn("Remote peer not found.");
                    return;
                }

                RemoteDataTrack dataTrack = remotePeer.getDataTracks().get(label);
                if (dataTrack == null) {
                    logger.warn("Remote data track not found.");
                    return;
                }

                if (remotePeerListener != null) {
                    remotePeerListener.onDataTrackEnabled(remotePeer, dataTrack);
                }
            } finally {
                lock.unlock();
            }
        }

        private void notifyQualityLimitation(String reason) {
            StatsListener statsListener = WebRtcRoom.this.statsListener;
            if(statsListener != null)
                statsListener.onQualityLimitation(reason);
        }

        private void notifyPeerConnected(String id) {
            // Reports the peer to the room listener first. Then, for each audio track and then
            // each video track already enabled, it fires a track-enabled callback so the listener
            // learns the starting state.
            try {
                lock.lock();

                if (remotePeers == null) {
                    logger.warn("Room is already finished.");
                    return;
                }

                RemotePeer remotePeer = remotePeers.get(id);
                if (remotePeer == null) {
                    logger.warn("Remote peer not found.");
                    return;
                }

                if (roomListener != null) {
                    roomListener.onPeerConnected(WebRtcRoom.this, remotePeer);
                }

                if (remotePeerListener != null) {
                    if (remotePeer.getAudioTracks() != null) {
                        for (Map.Entry<String, RemoteAudioTrack> entry : remotePeer.getAudioTracks().entrySet()) {
                            RemoteAudioTrack track = entry.getValue();
                            if (track.isEnabled()) {
                                remotePeerListener.onAudioTrackEnabled(remotePeer, track);
                            }
                        }
                    }

                    if (remotePeer.getVideoTracks() != null) {
                        for (Map.Entry<String, RemoteVideoTrack> entry : remotePeer.getVideoTracks().entrySet()) {
                            RemoteVideoTrack track = entry.getValue();
                            if (track.isEnabled()) {
                                remotePeerListener.onVideoTrackEnabled(remotePeer, track);
                            }
                        }
                    }
                }
            } finally {
                lock.unlock();
            }
        }
    };

    /**
     * Rewinding first copies bytes 0 to limit whatever the caller has read. The second rewind
     * leaves the caller's buffer at position 0, and flip makes the copy readable from 0. Example:
     * capacity 8, limit 5, position 3 gives a copy with position 0 and limit 5.
     */
    private ByteBuffer copyBuffer(ByteBuffer buffer) {
        ByteBuffer copyBuffer = ByteBuffer.allocate(buffer.capacity());
        ((Buffer) buffer).rewind();
        copyBuffer.put(buffer);
        ((Buffer) buffer).rewind();
        ((Buffer) copyBuffer).flip();
        return copyBuffer;
    }

    /**
     * Called when join fails and at the end of releaseResources. Because eglBase is static,
     * releasing it here affects every instance.
     */
    void release() {
        logger.debug("release");
        executor.shutdown();
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
    }

    @Override
    public void disconnect() {
        disconnecting = true;
        mainHandler.post(() -> releaseResources());
    }

    @Override
    public void onConnected() {
        logger.debug("onClose");
        disconnect();
    }

    @Override
    public void onDisconnected() {
        logger.debug("onOpen");
        signaling.startHeartbeat();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (roomListener != null) {
                    roomListener.onConnected(WebRtcRoom.this);
                }
            }
        });
    }

    @Override
    public void onOfferReceived(String id, JSONObject data) {
        mainHandler.post(() -> applyRemoteAnswer(id, data));
    }

    @Override
    public void onAnswerReceived(String id, JSONObject data) {
        logger.debug("onOfferReceived, from: " + id);
        mainHandler.post(() -> handleOffer(id, data));
    }

    @Override
    public void onParticipantUpdated(String id, String trackName, boolean isEnabled) {
        logger.debug("onAudioEnableReceived, from: " + id + " " + isEnabled);
        mainHandler.post(() -> setRemoteAudioEnabled(id, trackName, isEnabled));
    }

    @Override
    public void onIceCandidateReceived(JSONObject data) {
        logger.debug("onPeerDisconnectedReceived");
        String peerId = null;
        try {
            peerId = data.getString("identity");
        } catch (JSONException e) {
            logger.errorWithTrace("participant-disconnected error.", e);
        }

        if (peerId == null) {
            return;
        }
        scheduleRemovePeer(peerId);
    }

    @Override
    public void onDataReceived(String id, JSONObject data) {
        mainHandler.post(() -> addRemoteIceCandidates(id, data));
    }

    @Override
    public void onRoomStateReceived(JSONObject data) {
        logger.debug("onPeerConnectedReceived");
        mainHandler.post(() -> addRemotePeer(data));
    }

    @Override
    public void onPeerMessageReceived(String id, JSONObject msg) {
        mainHandler.post(() -> addRemoteIceCandidate(msg, id));
    }

    /**
     * Main-thread teardown. Setting remotePeers to null is the "room is already finished" signal
     * the other handlers check. Signaling is closed and event logs are dispatched outside the
     * lock, then onDisconnected and release() run last.
     */
    private void releaseResources() {
        logger.debug("disconnect");

        try {
            lock.lock();

            logger.debug("remote peer release");
            if (remotePeers != null) {
                for (Map.Entry<String, RemotePeer> e : remotePeers.entrySet()) {
                    RemotePeerImpl peer = (RemotePeerImpl) e.getValue();
                    // Runs before peer.release and before localPeer is cleared, since
                    // addRtcEventLog reads the local peer's id and this peer's log path and time.
                    addRtcEventLog(peer);
                    peer.release();
                }
                remotePeers.clear();
                remotePeers = null;
            }

            logger.debug("local peer release");
            if (localPeer != null) {
                ((LocalPeerImpl) localPeer).release();
                localPeer = null;
            }
        }
        finally {
            lock.unlock();
        }

        if (signaling != null) {
            signaling.disconnect();
            signaling = null;
        }

        // Dispatches only when collection was enabled in join and a listener is configured.
        if (WebRtcRoom.this.rtcEventLogs != null
                && WebRtcRoom.this.connectParameters.getRtcEventLogOption() != null
                && WebRtcRoom.this.connectParameters.getRtcEventLogOption().getRtcEventLogListener() != null) {
            WebRtcRoom.this.connectParameters.getRtcEventLogOption().getRtcEventLogListener().onDispatch(WebRtcRoom.this.rtcEventLogs);
        }

        logger.debug("disconnect done");
        roomListener.onDisconnected(this, null);

        release();
    }

    @Override
    public void registerStatsListener(StatsListener listener) {
        this.statsListener = listener;
    }

    @Override
    public void unregisterStatsListener() {
        this.statsListener = null;
    }

    /**
     * Creates a peer from an incoming offer, or logs and ignores one already known. It builds the
     * peer from the "states" track data, starts the handshake, sets the SDP as a remote offer and
     * then flushes buffered candidates. If "sdp" is missing, the peer stays in remotePeers with no
     * remote description and the error is logged.
     */
    private void handleOffer(String id, JSONObject data) {
        try {
            lock.lock();

            if (remotePeers == null) {
                logger.warn("Room is already finished.");
                return;
            }

            if (!remotePeers.containsKey(id)) {
                JSONObject states = data.getJSONObject("states");
                // optBoolean gives false for an absent key, and an absent track array leads to a
                // null state map.
                RemotePeerImpl peer = new RemotePeerImpl(context, id, eglBase, executor,
                        false,
                        states.optBoolean("audioEnabled"),
                        parseAudioTrackStates(states.optJSONArray("audioTracks")),
                        parseVideoTrackStates(states.optJSONArray("videoTracks")),
                        states.optBoolean("dataEnabled"),
                        (LocalPeerImpl) localPeer, peerConfig, peerConnectionListener);
                remotePeers.put(id, peer);
                String sdp = data.getString("sdp");
                SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.fromCanonicalForm("offer"), sdp);
                peer.startHandshake();
                peer.setRemoteDescription(sessionDescription);

                // Buffered candidates are added only after the remote description, which WebRTC
                // needs before it can apply them. Example: with candidates buffered for "b" and
                // "c", handling "b" leaves only "c"; handling "c" then sets the map to null.
                if (pendingIceCandidates != null && pendingIceCandidates.containsKey(id)) {
                    logger.error("addRemoteIceCandidate");
                    for (IceCandidate iceCandidate : pendingIceCandidates.get(id)) {
                        peer.addIceCandidate(iceCandidate);
                    }
                    pendingIceCandidates.remove(id);
                    if (pendingIceCandidates.isEmpty()) {
                        pendingIceCandidates = null;
                    }
                }
            } else {
                logger.error("Already has this remote peer.");
            }
        } catch (JSONException e) {
            logger.errorWithTrace("", e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Creates a peer for a newly reported participant and starts its handshake without a remote
     * description. Unlike handleOffer, it passes true for the flag and audio default, no track
     * states and false for data.
     */
    private void addRemotePeer(JSONObject data) {
        String peerId = null;
        try {
            peerId = data.getString("identity");
        } catch (JSONException e) {
            logger.errorWithTrace("participant-connected error.", e);
        }
        if (peerId == null) {
            return;
        }

        // This check runs before the lock is taken; duplicates are rejected under the lock.
        if (remotePeers == null) {
            logger.error("Room is already finished.");
            return;
        }

        try {
            lock.lock();
            if (remotePeers.containsKey(peerId)) {
                logger.error("Already has this remote peer.");
                return;
            }

            RemotePeerImpl peer = new RemotePeerImpl(
                    context,
                    peerId,
                    eglBase,
                    executor,
                    true,
                    true,
                    null,
                    null,
                    false,
                    (LocalPeerImpl) localPeer,
                    peerConfig,
                    peerConnectionListener);
            remotePeers.put(peerId, peer);
            peer.startHandshake();

            // Flushes candidates that arrived before this participant was known, then drops the
            // emptied entry as handleOffer does.
            if (pendingIceCandidates != null && pendingIceCandidates.containsKey(peerId)) {
                logger.error("addRemoteIceCandidate");
                for (IceCandidate iceCandidate : pendingIceCandidates.get(peerId)) {
                    peer.addIceCandidate(iceCandidate);
                }
                pendingIceCandidates.remove(peerId);
                if (pendingIceCandidates.isEmpty()) {
                    pendingIceCandidates = null;
                }
            }
        }
        finally {
            lock.unlock();
        }
    }

    private void removeRemotePeer(String id) {
        // Returns without the lock when there is nothing to remove; an unknown id is logged under
        // the lock.
        if (remotePeers == null || remotePeers.isEmpty()) {
            return;
        }

        try {
            lock.lock();

            RemotePeerImpl peer = (RemotePeerImpl) remotePeers.remove(id);
            if (peer == null) {
                logger.error("Can not find remote peer.");
                return;
            }

            // Fires disabled callbacks only for tracks still enabled, in audio, video, data order,
            // then onPeerDisconnected. All of these run before peer.release, so listeners still
            // see live track objects.
            if (remotePeerListener != null) {
                if (peer.getAudioTracks() != null) {
                    for (Map.Entry<String, RemoteAudioTrack> entry : peer.getAudioTracks().entrySet()) {
                        RemoteAudioTrack track = entry.getValue();
                        if (track.isEnabled()) {
                            remotePeerListener.onAudioTrackDisabled(peer, track);
                        }
                    }
                }

                if (peer.getVideoTracks() != null) {
                    for (Map.Entry<String, RemoteVideoTrack> entry : peer.getVideoTracks().entrySet()) {
                        RemoteVideoTrack track = entry.getValue();
                        if (track.isEnabled()) {
                            remotePeerListener.onVideoTrackDisabled(peer, track);
                        }
                    }
                }

                if (peer.getDataTracks() != null) {
                    for (Map.Entry<String, RemoteDataTrack> entry : peer.getDataTracks().entrySet()) {
                        RemoteDataTrack track = entry.getValue();
                        if (track.isEnabled()) {
                            remotePeerListener.onDataTrackDisabled(peer, track);
                        }
                    }
                }
            }

            if (roomListener != null) {
                roomListener.onPeerDisconnected(this, peer);
            }

            addRtcEventLog(peer);

            peer.release();
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Sets the named audio track's state and always fires the matching callback, even if the state
     * did not change. A finished room, unknown peer, empty track map or unknown name is logged and
     * ignored.
     */
    private void setRemoteAudioEnabled(String id, String trackName, boolean isEnabled) {
        try {
            lock.lock();

            if (remotePeers == null) {
                logger.warn("Room is already finished.");
                return;
            }

            RemotePeer remotePeer = remotePeers.get(id);
            if (remotePeer == null) {
                logger.error("Can not find remote peer.");
                return;
            }

            Map<String, RemoteAudioTrack> remoteAudioTracks = remotePeer.getAudioTracks();
            if(remoteAudioTracks == null || remoteAudioTracks.isEmpty()) {
                logger.error("Does not have any video tracks.");
                return;
            }
            RemoteAudioTrack remoteTrack = remoteAudioTracks.get(trackName);
            if(remoteTrack != null) {
                remoteTrack.enable(isEnabled);
                logger.debug("track " + remoteTrack.getName() + " " + remoteTrack.isEnabled());
            } else {
                logger.error("Cannot find video track " + trackName);
                return;
            }

            if(remotePeerListener == null) {
                return;
            }
            if (isEnabled) {
                remotePeerListener.onAudioTrackEnabled(remotePeer, remoteTrack);
            } else {
                remotePeerListener.onAudioTrackDisabled(remotePeer, remoteTrack);
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Video counterpart of setRemoteAudioEnabled, with the same lookups and early returns.
     */
    private void setRemoteVideoEnabled(String id, String trackName, boolean isEnabled) {
        try {
            lock.lock();

            if (remotePeers == null) {
                logger.warn("Room is already finished.");
                return;
            }

            RemotePeer remotePeer = remotePeers.get(id);
            if (remotePeer == null) {
                logger.error("Can not find remote peer.");
                return;
            }

            Map<String, RemoteVideoTrack> remoteVideoTracks = remotePeer.getVideoTracks();
            if (remoteVideoTracks == null || remoteVideoTracks.isEmpty()) {
                logger.error("Does not have any video tracks.");
                return;
            }
            RemoteVideoTrack remoteTrack = remoteVideoTracks.get(trackName);
            if(remoteTrack != null) {
                remoteTrack.enable(isEnabled);
                logger.debug("track " + remoteTrack.getName() + " " + remoteTrack.isEnabled());
            } else {
                logger.error("Cannot find video track " + trackName);
                return;
            }

            if (remoteTrack != null && remotePeerListener != null) {
                if (isEnabled) {
                    remotePeerListener.onVideoTrackEnabled(remotePeer, remoteTrack);
                } else {
                    remotePeerListener.onVideoTrackDisabled(remotePeer, remoteTrack);
                }
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * For a peer that already exists, replaces its default and per-track states from "states" and
     * then applies the SDP as a remote answer. A missing "states" or "sdp" is logged; states
     * already set stay set.
     */
    private void applyRemoteAnswer(String id, JSONObject data) {
        try {
            lock.lock();

            if (remotePeers == null) {
                logger.warn("Room is already finished.");
                return;
            }

            RemotePeerImpl remotePeer = (RemotePeerImpl) remotePeers.get(id);
            if (remotePeer == null) {
                logger.error("Can not find remote peer.");
                return;
            }

            JSONObject states = data.getJSONObject("states");
            remotePeer.setAudioDefaultEnabled(states.optBoolean("audioEnabled"));
            remotePeer.setAudioTrackStates(parseAudioTrackStates(states.optJSONArray("audioTracks")));
            remotePeer.setVideoTrackStates(parseVideoTrackStates(states.optJSONArray("videoTracks")));
            remotePeer.setVideoDefaultEnabled(states.optBoolean("dataEnabled"));
            String sdp = data.getString("sdp");
            SessionDescription sessionDescription = new SessionDescription(
                    SessionDescription.Type.fromCanonicalForm("answer"), sdp);
            remotePeer.setRemoteDescription(sessionDescription);
        } catch (JSONException e) {
            logger.errorWithTrace("", e);
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * All candidates are parsed before any is added, so one malformed entry makes the whole batch
     * be dropped.
     */
    private void addRemoteIceCandidates(String id, JSONObject msg) {
        try {
            lock.lock();

            if (remotePeers == null) {
                logger.warn("Room is already finished.");
                return;
            }

            RemotePeerImpl remotePeer = (RemotePeerImpl) remotePeers.get(id);
            if (remotePeer == null) {
                logger.error("Can not find remote peer.");
                return;
            }

            try {
                JSONArray candidates = msg.getJSONArray("candidates");
                IceCandidate[] iceCandidates = new IceCandidate[candidates.length()];
                for (int i = 0; i < candidates.length(); ++i) {
                    iceCandidates[i] = parseIceCandidate(candidates.getJSONObject(i));
                }
                remotePeer.addIceCandidates(iceCandidates);
            } catch (JSONException e) {
                logger.errorWithTrace("", e);
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Parses the candidate first, so a malformed message is logged and neither buffered nor
     * applied. A candidate for an unknown peer is kept in pendingIceCandidates until handleOffer
     * or addRemotePeer creates that peer.
     */
    private void addRemoteIceCandidate(JSONObject msg, String id) {
        try {
            lock.lock();
            IceCandidate candidate = parseIceCandidate(msg);

            if (remotePeers == null) {
                logger.warn("Room is already finished.");
                return;
            }
            else {
                RemotePeerImpl remotePeer = (RemotePeerImpl) remotePeers.get(id);
                if (remotePeer == null) {
                    logger.debug("Can not find remote peer.");
                    if (pendingIceCandidates == null) {
                        pendingIceCandidates = new HashMap<>();
                    }
                    if (pendingIceCandidates.containsKey(id)) {
                        pendingIceCandidates.get(id).add(candidate);
                    } else {
                        List<IceCandidate> pendingIce = new ArrayList<>();
                        pendingIce.add(candidate);
                        pendingIceCandidates.put(id, pendingIce);
                    }
                    return;
                }

                remotePeer.addIceCandidate(candidate);

                // With event logging on, records the remote candidate's reflexive address under
                // the peer's id.
                if (WebRtcRoom.this.connectParameters.getRtcEventLogOption() != null) {
                    if(WebRtcRoom.this.remoteIps == null) {
                        WebRtcRoom.this.remoteIps = new HashMap<>();
                    }
                    String serverUrl = ReflexiveAddressParser.getReflexiveAddress(candidate);
                    if(serverUrl != null) {
                        ArrayList<String> servers = WebRtcRoom.this.remoteIps.get(remotePeer.getId());
                        if( servers == null) {
                            servers = new ArrayList<>();
                        }
                        servers.add(serverUrl);
                        WebRtcRoom.this.remoteIps.put(remotePeer.getId(), servers);
                    }
                }
            }
        } catch (JSONException e) {
            logger.errorWithTrace("", e);
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * sdpMid, an integer sdpMLineIndex and candidate are all required; any missing one throws
     * JSONException to the caller.
     */
    private IceCandidate parseIceCandidate(JSONObject msg) throws JSONException {
        return new IceCandidate(
                msg.getString("sdpMid"),
                msg.getInt("sdpMLineIndex"),
                msg.getString("candidate"));
    }

    /**
     * Returns null for a null or empty array, or when any entry lacks trackName. A missing
     * isEnabled counts as false and a later duplicate name wins. Example:
     * [{"trackName":"mic","isEnabled":true},{"trackName":"mic"}] gives {mic=false}.
     */
    private Map<String, Boolean> parseAudioTrackStates(JSONArray audioTracks) {
        try {
            if (audioTracks != null && audioTracks.length() > 0) {
                Map<String, Boolean> states = new HashMap<String, Boolean>();
                for (int i = 0; i < audioTracks.length(); i++) {
                    JSONObject audioTrack = audioTracks.getJSONObject(i);
                    states.put(audioTrack.getString("trackName"), audioTrack.optBoolean("isEnabled"));
                }
                return states;
            }
        } catch (JSONException e) {
            logger.errorWithTrace("", e);
        }
        return null;
    }

    /**
     * Same mapping and null cases as parseAudioTrackStates, applied to the video track array.
     */
    private Map<String, Boolean> parseVideoTrackStates(JSONArray videoTracks) {
        try {
            if (videoTracks != null && videoTracks.length() > 0) {
                Map<String, Boolean> states = new HashMap<String, Boolean>();
                for (int i = 0; i < videoTracks.length(); i++) {
                    JSONObject videoTrack = videoTracks.getJSONObject(i);
                    states.put(videoTrack.getString("trackName"), videoTrack.optBoolean("isEnabled"));
                }
                return states;
            }
        } catch (JSONException e) {
            logger.errorWithTrace("", e);
        }
        return null;
    }

    /**
     * Adds one record per peer only when collection is enabled, and needs localPeer to be
     * non-null. The IP lists may be null when no reflexive address was seen; the room server is
     * the first room URL.
     */
    private void addRtcEventLog(RemotePeerImpl peer) {
        if(this.rtcEventLogs != null) {
            RtcEventLogData data = new RtcEventLogData();
            data.setLocalID(this.localPeer.getId());
            if(this.localIps != null) {
                data.setLocalIP(this.localIps.get(this.localPeer.getId()));
            }
            data.setRemoteID(peer.getId());
            if(this.remoteIps != null) {
                data.setRemoteIP(this.remoteIps.get(peer.getId()));
            }
            data.setLogFilePath(peer.getLogFilePath());
            data.setRtcLogTimeMillis(peer.getRtcLogTimeMillis());
            if(this.roomConfig != null) {
                data.setRoomServer(this.roomConfig.roomUrls.get(0));
                data.setIceServers(this.roomConfig.iceUrls);
            }
            this.rtcEventLogs.add(data);
        }
    }

    /**
     * Removal is posted so it runs on the main thread in order with the joins, offers and
     * candidates posted before it.
     */
    private void scheduleRemovePeer(String id) {
        mainHandler.post(() -> removeRemotePeer(id));
    }
}
