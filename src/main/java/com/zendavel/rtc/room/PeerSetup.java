/*
 * Holds the values a peer connection is set up from: ICE servers, whether this side initiates, a
 * session description and ICE candidates.
 */
package com.zendavel.rtc.room;

import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public class PeerSetup {

    public final List<PeerConnection.IceServer> iceServers;
    public final boolean                         initiator;
    public final SessionDescription sessionDescription;
    public final List<IceCandidate> iceCandidates;

    /**
     * Both lists are stored as passed, not copied, so later changes by the caller show through
     * these fields.
     */
    public PeerSetup(List<PeerConnection.IceServer> iceServers, boolean initiator, String offerId, String authId, String channelId, SessionDescription sessionDescription, List<IceCandidate> iceCandidates) {

        this.iceServers = iceServers;
        this.initiator = initiator;
        this.sessionDescription = sessionDescription;
        this.iceCandidates = iceCandidates;
    }
}
