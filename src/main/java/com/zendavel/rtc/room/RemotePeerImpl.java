/*
 * Manages the WebRTC connection to one remote participant on top of BasePeerConnection, sending
 * media that comes from a LocalPeerImpl. The constructor attaches the local tracks and initializes
 * the connection; startHandshake or setRemoteDescription then drives the offer/answer exchange,
 * with the initiator flag deciding which side offers. Connection callbacks arrive through
 * peerConnectionObserver. The local description is posted to the main thread, wrapped with a
 * snapshot of local track states and sent to the listener. Added streams and data channels fill
 * lazily created remote track maps, whose enabled state comes from per-stream state maps. release
 * drops those maps and closes the connection.
 */
package com.zendavel.rtc.room;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStatsReport;
import org.webrtc.SessionDescription;

class RemotePeerImpl extends BasePeerConnection implements RemotePeer  {

    private static final RtcLogger logger = RtcLogger.getInstance(RemotePeerImpl.class);

    /**
     * Supplies the ICE servers, capturer and local tracks; every local description snapshots its
     * current track maps.
     */
    private LocalPeerImpl localMedia;
    private PeerConnectionListener listener;
    private boolean connected = false;
    /**
     * Built once in the constructor; its initiator flag decides whether this side sends an offer
     * or an answer.
     */
    private PeerSetup sessionInfo;

    /**
     * Created on the first added track or channel, so the getters return null before that and
     * again after release.
     */
    private Map<String, RemoteAudioTrack> remoteAudioTracks;
    private Map<String, RemoteVideoTrack> remoteVideoTracks;
    private Map<String, RemoteDataTrack> remoteDataTracks;
    /**
     * Keyed by media stream id and read only when a stream is added, so replacing a map later does
     * not change tracks already created.
     */
    private Map<String, Boolean> audioTrackStates;
    private Map<String, Boolean> videoTrackStates;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs the work of onLocalDescription as a posted task, reading the outer fields such as
     * listener, localMedia and options when the task runs rather than when it is posted.
     */
    class ThreadSafe {
        /**
         * Builds a payload of the form {sdp, states:{videoTracks, audioTracks, audioEnabled,
         * dataTracks, dataEnabled}} and sends it as "offer" when initiator, otherwise as "answer".
         * It then applies the bitrate caps and the capturer whichever branch ran.
         */
        public void sendLocalDescription(SessionDescription sdp) {
            if (sessionInfo.initiator) {
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("sdp", sdp.description);
                    JSONObject state = new JSONObject();

                    // videoTracks
                    JSONArray videoTracks = videoTracksToJson(localMedia.getVideoTracks());
                    // The track arrays are left out when the map is null or empty, while
                    // audioEnabled and dataEnabled are always written, as false in that case.
                    if (videoTracks != null) {
                        state.put("videoTracks", videoTracks);
                    }
                    // audioTracks
                    JSONArray audioTracks = audioTracksToJson(localMedia.getAudioTracks());
                    if (audioTracks != null) {
                        state.put("audioTracks", audioTracks);
                    }
                    // True when at least one local audio track is enabled. For example, one
                    // enabled and one muted track give true; no tracks give false.
                    boolean audioEnabled = false;
                    if (localMedia.getAudioTracks() != null) {
                        for (Map.Entry<String, LocalAudioTrack> entry : localMedia.getAudioTracks().entrySet()) {
                            if (entry.getValue().isEnabled()) {
                                audioEnabled = true;
                            }
                        }
                    }
                    state.put("audioEnabled", audioEnabled);
                    // data
                    JSONArray dataTracks = dataTracksToJson(localMedia.getDataTracks());
                    if (dataTracks != null) {
                        state.put("dataTracks", dataTracks);
                    }
                    boolean dataEnabled = false;
                    if (localMedia.getDataTracks() != null) {
                        for (Map.Entry<String, LocalDataTrack> entry : localMedia.getDataTracks().entrySet()) {
                            if (entry.getValue().isEnabled()) {
                                dataEnabled = true;
                            }
                        }
                    }
                    state.put("dataEnabled", dataEnabled);
                    payload.put("states", state);

                    if (listener != null) {
                        listener.onPeerMessage(peerId, "offer", payload);
                    }
                } catch (JSONException e) {
                    logger.errorWithTrace("Failed to send offer.", e);
                }
            } else {
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("sdp", sdp.description);
                    JSONObject state = new JSONObject();

                    // videoTracks
                    JSONArray videoTracks = videoTracksToJson(localMedia.getVideoTracks());
                    if (videoTracks != null) {
                        state.put("videoTracks", videoTracks);
                    }
                    // audioTracks
                    JSONArray audioTracks = audioTracksToJson(localMedia.getAudioTracks());
                    if (audioTracks != null) {
                        state.put("audioTracks", audioTracks);
                    }
                    boolean audioEnabled = false;
                    if (localMedia.getAudioTracks() != null) {
                        for (Map.Entry<String, LocalAudioTrack> entry : localMedia.getAudioTracks().entrySet()) {
                            if (entry.getValue().isEnabled()) {
                                audioEnabled = true;
                            }
                        }
                    }
                    state.put("audioEnabled", audioEnabled);
                    // data
                    JSONArray dataTracks = dataTracksToJson(localMedia.getDataTracks());
                    if (dataTracks != null) {
                        state.put("dataTracks", dataTracks);
                    }
                    boolean dataEnabled = false;
                    if (localMedia.getDataTracks() != null) {
                        for (Map.Entry<String, LocalDataTrack> entry : localMedia.getDataTracks().entrySet()) {
                            if (entry.getValue().isEnabled()) {
                                dataEnabled = true;
                            }
                        }
                    }
                    state.put("dataEnabled", dataEnabled);
                    payload.put("states", state);

                    if (listener != null) {
                        listener.onPeerMessage(peerId, "answer", payload);
                    }
                } catch (JSONException e) {
                    logger.errorWithTrace("Failed to reply answer.", e);
                }
            }

            logger.debug("video max bitrate: " + options.maxVideoBitrate);
            // A cap of zero or below is not applied, whereas the audio cap on the next lines is
            // passed on whatever its value.
            if (options.maxVideoBitrate > 0) {
                logger.debug("Set video maximum bitrate: " + options.maxVideoBitrate);
                setMaxVideoBitrate(options.maxVideoBitrate);
            }

            setMaxAudioBitrate(options.maxAudioBitrate);

            // Only the first entry the map's iterator yields gives the capturer, so with several
            // local video tracks the iteration order picks which one.
            if (localMedia.getVideoTracks() != null) {
                Iterator<Map.Entry<String, LocalVideoTrack>> trackIt = localMedia.getVideoTracks().entrySet().iterator();
                if (trackIt.hasNext()) {
                    Map.Entry<String, LocalVideoTrack> trackEntry = trackIt.next();
                    setVideoCapturer(trackEntry.getValue().constraints.getCapturer());
                }
            }
        }
    }

    private PeerConnectionObserver peerConnectionObserver = new PeerConnectionObserver() {
        @Override
        public void onLocalDescription(SessionDescription sdp) {
            logger.debug("onLocalDescription");
            // Posting to the main looper means the payload is built and the listener called on the
            // main thread instead of the WebRTC callback thread.
            ThreadSafe threadSafe = new ThreadSafe();
            mainHandler.post(() -> threadSafe.sendLocalDescription(sdp));
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            logger.debug("onIceCandidate");
            try {
                // Send to remote peer
                logger.warn("Sending local candidate: " + candidate);
                // Serializes as {sdpMLineIndex, sdpMid, candidate}, with the candidate line taken
                // from the candidate's sdp field.
                JSONObject eventData = candidateToJson(candidate);
                if (listener != null) {
                    listener.onAnswer(peerId, eventData);
                }
            } catch (JSONException e) {
                logger.errorWithTrace("Failed to send ICE candidate.", e);
            }
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            logger.debug("onIceCandidatesRemoved");
            try {
                // Send to remote peer
                logger.warn("Sending event to remove local candidates.");
                // All removed candidates go out in one {"candidates":[...]} message; a JSON error
                // on any one of them drops the whole message.
                JSONArray arrayJson = new JSONArray();
                for (IceCandidate candidate : candidates) {
                    JSONObject data = candidateToJson(candidate);
                    arrayJson.put(data);
                }
                JSONObject eventData = new JSONObject();
                eventData.put("candidates", arrayJson);
                if (listener != null) {
                    listener.onOffer(peerId, eventData);
                }
            } catch (JSONException e) {
                logger.errorWithTrace("Failed to send ICE candidate.", e);
            }
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            logger.debug("onAddStream, " + mediaStream.toString());

            if (!mediaStream.videoTracks.isEmpty()) {
                for (org.webrtc.VideoTrack videoTrack : mediaStream.videoTracks) {
                    logger.debug("stream " + mediaStream.getId());
                    // Each remote track remembers the id of its stream, which is the key used to
                    // look up its state.
                    RemoteVideoTrack remoteVideoTrack = new RemoteVideoTrack(videoTrack, executor, mediaStream.getId());

                    if (remoteVideoTracks == null) {
                        remoteVideoTracks = new HashMap<>();
                    }
                    // Keyed by track name, so a later track with the same name replaces the
                    // earlier entry.
                    remoteVideoTracks.put(remoteVideoTrack.getName(), remoteVideoTrack);

                    // A stream with no state in videoTrackStates (or no map at all) stays enabled.
                    Boolean videoEnabled = videoTrackStates != null ? videoTrackStates.get(mediaStream.getId()) : null;
                    remoteVideoTrack.enable(videoEnabled == null || videoEnabled);
                }
            }

            if (!mediaStream.audioTracks.isEmpty()) {
                for (org.webrtc.AudioTrack audioTrack : mediaStream.audioTracks) {
                    logger.debug("stream " + mediaStream.getId());
                    RemoteAudioTrack remoteAudioTrack = new RemoteAudioTrack(audioTrack, executor, mediaStream.getId());

                    if (remoteAudioTracks == null) {
                        remoteAudioTracks = new HashMap<>();
                    }
                    remoteAudioTracks.put(remoteAudioTrack.getName(), remoteAudioTrack);
                    // Audio falls back to audioDefaultEnabled, unlike video, which defaults to
                    // enabled. For example, with states {"s1": false}, stream "s1" starts muted
                    // and stream "s2" takes the default.
                    boolean enabled = audioDefaultEnabled;
                    if (audioTrackStates != null && audioTrackStates.containsKey(mediaStream.getId())) {
                        enabled = audioTrackStates.get(mediaStream.getId());
                    }
                    remoteAudioTrack.enable(enabled);
                }
            }
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
            logger.debug("onRemoveStream, " + mediaStream.toString());
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
            // DataChannel Callback
            logger.debug("onDataChannel: " + dataChannel.label());

            // Messages on this channel reach dataChannelObserver, which forwards them with this
            // peer's id.
            RemoteDataTrack dataTrack = new RemoteDataTrack(dataChannel, dataChannel.label(), dataChannelObserver);
            if (remoteDataTracks == null) {
                remoteDataTracks = new HashMap<>();
            }
            // Keyed by channel label; a second channel with the same label replaces the first.
            remoteDataTracks.put(dataChannel.label(), dataTrack);
            listener.onPeerStateChanged(peerId, dataChannel.label());
        }

        @Override
        public void onConnected() {
            // The flag turns repeat calls into a log line only; onPeerConnectionClosed and
            // onPeerConnectionError clear it, so the next onConnected runs the full path again.
            if (connected) {
                // Reconnected
                logger.debug("Is reconnected.");
                return;
            }

            logger.debug("onConnected");
            connected = true;

            // Stats collection starts only on the first connection, not on reconnects.
            scheduleStatsCollection(true, 1000);

            // Notify the observer
            if (listener != null) {
                listener.onPeerClosed(peerId);
            }
        }

        @Override
        public void onDisconnected() {
            logger.debug("onDisconnected");
            if (listener != null) {
                listener.onPeerDisconnected(peerId);
            }
        }

        @Override
        public void onStatsReport(RTCStatsReport report) {
            if (listener != null) {
                listener.onStatsReport(peerId, report);
            }
        }

        @Override
        public void onPeerConnectionClosed () {
            logger.debug("onPeerConnectionClosed");
            // Clearing the flag lets a later onConnected be treated as a fresh connection.
            connected = false;
            if (listener != null) {
                listener.onPeerConnected(peerId);
            }
        }

        @Override
        public void onPeerConnectionError (String description) {
            logger.error("onPeerConnectionError, " + description);

            connected = false;

            // Notify the observer
            if (listener != null) {
                listener.onMediaTrackChanged(peerId, description);
            }
        }

        @Override
        public void onStats(final org.webrtc.StatsReport[] statsReports) {
            if (listener != null) {
                listener.onStats(peerId, statsReports);
            }
        }

        @Override
        public void onIceConnected() {
            logger.debug("onIceConnected");
        }

        @Override
        public void onIceDisconnected() {
            logger.debug("onIceDisconnected");
        }
    };

    /**
     * Implementation of the {@link DataChannelListener} interface for our data channels.
     */
    private DataChannelListener dataChannelObserver = new DataChannelListener() {
        @Override
        public void onMessage(String label, DataChannel.Buffer buffer) {
            // Forwards every incoming data channel message together with its channel label and
            // this peer's id.
            logger.debug("onMessage " + label);
            if (listener != null) {
                listener.onDataChannelMessage(peerId, label, buffer);
            }
        }
    };

    public RemotePeerImpl(Context context, String peerId, EglBase eglBase, ExecutorService executor,
                          boolean initiator, boolean audioDefaultEnabled, Map<String, Boolean> audioTrackStates,
                          Map<String, Boolean> videoTrackStates, boolean videoDefaultEnabled, LocalPeerImpl localPeer,
                          PeerEvents events, PeerConnectionListener listener) {
        // The base class receives null for one argument; the fields are then assigned here as
        // well.
        super(context, peerId, eglBase, events, null, executor);

        this.context = context;
        this.eglBase = eglBase;
        this.executor = executor;
        this.localMedia = localPeer;
        this.listener = listener;
        // Calls into localPeer right away, so it must not be null; the initiator flag is the only
        // call-specific value placed in the setup.
        this.sessionInfo = new PeerSetup(this.localMedia.getIceServers(), initiator, "", "", "",
                null, null);

        // Local tracks are attached before initialize, so they are in place when the connection is
        // set up.
        attachLocalMedia(localMedia);

        this.audioDefaultEnabled = audioDefaultEnabled;
        this.audioTrackStates = audioTrackStates;
        this.videoTrackStates = videoTrackStates;

        // The observer is set before initialize so that callbacks raised during setup reach this
        // class.
        setObserver(peerConnectionObserver);
        initialize(null, null, localMedia.getVideoCapturer(), this.sessionInfo);
    }

    private JSONObject candidateToJson(IceCandidate candidate) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("sdpMLineIndex", candidate.sdpMLineIndex);
        json.put("sdpMid", candidate.sdpMid);
        json.put("candidate", candidate.sdp);
        return json;
    }

    /**
     * Returns null for a null or empty map so the caller can omit the key. Each entry becomes
     * {trackName: map key, isEnabled}.
     */
    private JSONArray audioTracksToJson(Map<String, LocalAudioTrack> audioTracks) throws JSONException {
        if (audioTracks == null || audioTracks.isEmpty()) {
            return null;
        }
        JSONArray audioJsonArray = new JSONArray();

        for (Map.Entry<String, LocalAudioTrack> entry : audioTracks.entrySet()) {
            JSONObject track = new JSONObject();
            track.put("trackName", entry.getKey());
            track.put("isEnabled", entry.getValue().isEnabled());
            audioJsonArray.put(track);
        }
        return audioJsonArray;
    }

    private JSONArray videoTracksToJson(Map<String, LocalVideoTrack> videoTracks) throws JSONException {
        if (videoTracks == null || videoTracks.isEmpty()) {
            return null;
        }
        JSONArray videoJsonArray = new JSONArray();

        for (Map.Entry<String, LocalVideoTrack> entry : videoTracks.entrySet()) {
            JSONObject track = new JSONObject();
            track.put("trackName", entry.getKey());
            track.put("isEnabled", entry.getValue().isEnabled());
            videoJsonArray.put(track);
        }
        return videoJsonArray;
    }

    /**
     * Every value must implement TrackState. A value that does not throws ClassCastException,
     * which the JSONException handlers in sendLocalDescription do not catch.
     */
    private <T> JSONArray dataTracksToJson(Map<String, T> dataTracks) throws JSONException {
        if (dataTracks == null || dataTracks.isEmpty()) {
            return null;
        }

        JSONArray dataJsonArray = new JSONArray();

        for (Map.Entry<String, T> entry : dataTracks.entrySet()) {
            JSONObject track = new JSONObject();
            track.put("trackName", entry.getKey());
            track.put("isEnabled", ((TrackState) entry.getValue()).isEnabled());
            dataJsonArray.put(track);
        }
        return dataJsonArray;
    }

    /**
     * The initiator creates an offer. Otherwise, when a description is already stored, it is
     * applied and answered, and any stored remote candidates are added after that.
     */
    public void startHandshake() {
        logger.debug("sdpHandshake");

        if (sessionInfo.initiator) {
            // Create offer
            logger.debug("Creating OFFER...");

            createOffer();
        } else {
            if (sessionInfo.sessionDescription != null) {
                applyDescription(peerSetup.sessionDescription);
                logger.debug("Creating ANSWER...");
                createAnswer();
            }

            // Add the remote ICE candidates.
            if (sessionInfo.iceCandidates != null) {
                // Candidates are added after the remote description step, because they refer to
                // its media lines.
                for (IceCandidate iceCandidate : sessionInfo.iceCandidates) {
                    addRemoteIceCandidate(iceCandidate);
                }
            }
        }
    }

    @Override
    public void addLocalVideoTracks(PeerConnection peerConnection) {
        localMedia.addLocalVideoTracks(peerConnection);
    }

    @Override
    public void addLocalAudioTracks(PeerConnection peerConnection) {
        localMedia.addLocalAudioTracks(peerConnection);
    }

    @Override
    public void addLocalDataTracks(String dataChannelLabel, PeerConnection peerConnection) {
        localMedia.addLocalDataTracks(this.peerId, peerConnection);
    }

    /**
     * Applies the remote SDP; only the non-initiator answers it, while for the initiator this is
     * the answer to its own offer and nothing more is sent.
     */
    public void setRemoteDescription(SessionDescription offerSdp) {
        logger.debug("onRemoteDescription");

        applyDescription(offerSdp);

        if (!sessionInfo.initiator) {
            // Create answer for remote offer
            logger.debug("Creating ANSWER...");
            createAnswer();
        }
    }

    /**
     * Release all tracks and close the peer connection.
     */
    void release() {
        // Video renderers are released before their map is dropped; the audio and data maps are
        // simply dropped, and the peer connection is closed last.
        logger.debug("release");

        remoteAudioTracks = null;
        if (remoteVideoTracks != null && !remoteVideoTracks.isEmpty()) {
            for (Map.Entry<String, RemoteVideoTrack> entry : remoteVideoTracks.entrySet()) {
                entry.getValue().releaseRenderers();
            }
        }
        remoteVideoTracks = null;
        remoteDataTracks = null;

        closePeerConnection();

        logger.debug("release done");
    }

    @Override
    public void createLocalAudioTracks() {
    }

    /**
     * Affects only streams added after this call.
     */
    void setAudioTrackStates(Map<String, Boolean> audioTrackStates) {
        this.audioTrackStates = audioTrackStates;
    }

    /**
     * Used as the enabled state for audio in streams added later that have no entry in
     * audioTrackStates.
     */
    void setAudioDefaultEnabled(boolean audioDefaultEnabled) {
        this.audioDefaultEnabled = audioDefaultEnabled;
    }

    @Override
    public void createLocalVideoTracks() {
    }

    void setVideoTrackStates(Map<String, Boolean> videoTrackStates) {
        this.videoTrackStates = videoTrackStates;
    }

    void setVideoDefaultEnabled(boolean videoDefaultEnabled) {
    }

    @Override
    public Map<String, RemoteAudioTrack> getAudioTracks() {
        return remoteAudioTracks;
    }

    @Override
    public Map<String, RemoteDataTrack> getDataTracks() {
        return remoteDataTracks;
    }

    @Override
    public String getId() {
        return this.peerId;
    }

    @Override
    public Map<String, RemoteVideoTrack> getVideoTracks() {
        return remoteVideoTracks;
    }

}
