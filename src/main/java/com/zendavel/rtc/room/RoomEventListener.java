/*
 * Callbacks a room reports to: connection up and down, room state carrying the ICE server
 * configuration, participant joins and updates, offers, answers, ICE candidates, and data or peer
 * messages as JSON.
 */
package com.zendavel.rtc.room;

import org.json.JSONObject;

public interface RoomEventListener {
    void onConnected();

    void onDisconnected();

    void onRoomStateReceived(JSONObject iceServerConfig);

    void onParticipantJoined(String peerId, String name, boolean isMe);

    void onParticipantUpdated(String peerId, String name,boolean isMe);

    void onOfferReceived(String peerId, JSONObject offer);

    void onAnswerReceived(String peerId, JSONObject answer);

    void onIceCandidateReceived(JSONObject candidate);

    void onDataReceived(String peerId, JSONObject data);

    void onPeerMessageReceived(String peerId, JSONObject data);
}
