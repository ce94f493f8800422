// Stand-in for WebRTC's RTCStatsCollectorCallback (media engine not served for this host).
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
