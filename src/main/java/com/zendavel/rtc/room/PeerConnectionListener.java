/*
 * Callbacks keyed by peer id for stats, state changes, data-channel and signaling messages, offers
 * and answers, and the connect, disconnect and close lifecycle of each peer. Stats come in two
 * forms: the standard RTCStatsReport and the legacy StatsReport array that
 * ConnectionStatsCollector consumes.
 */
package com.zendavel.rtc.room;

import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.RTCStatsReport;
import org.webrtc.StatsReport;

interface PeerConnectionListener {
    void onStatsReport(String peerId, RTCStatsReport report);
    void onStats(String peerId, StatsReport[] reports);
    void onPeerStateChanged(String peerId, String state);
    void onDataChannelMessage(String peerId, String message, DataChannel.Buffer buffer);
    void onMediaTrackChanged(String peerId, String state);
    void onAnswer(String peerId, JSONObject data);
    void onOffer(String peerId, JSONObject data);
    void onPeerDisconnected(String peerId);
    void onPeerConnected(String peerId);
    void onPeerMessage(String peerId, String message, JSONObject data);
    void onPeerClosed(String peerId);
}
