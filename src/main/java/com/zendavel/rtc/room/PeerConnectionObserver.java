/*
 * Delivers one connection's events. From PeerCallbacks, the ICE, state, stream and data channel
 * events arrive directly on WebRTC's callback thread, while onLocalDescription, onStatsReport and
 * onPeerConnectionClosed come from tasks on the shared executor, the last one after the dispose.
 */
package com.zendavel.rtc.room;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.RTCStatsReport;
import org.webrtc.SessionDescription;

/**
 * The events of one peer connection, as PeerCallbacks reports them to the peer that owns it.
 */
interface PeerConnectionObserver {
    void onLocalDescription(SessionDescription sdp);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream mediaStream);

    void onRemoveStream(MediaStream mediaStream);

    void onDataChannel(DataChannel dataChannel);

    void onConnected();

    void onDisconnected();

    void onStatsReport(RTCStatsReport report);

    void onPeerConnectionClosed();

    void onPeerConnectionError(String description);

    void onStats(org.webrtc.StatsReport[] statsReports);

    void onIceConnected();

    void onIceDisconnected();
}
