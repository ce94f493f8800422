/*
 * Extends the common RTP stats fields held by RtpStats with the cumulative bytes and packets
 * received on the stream.
 */
package com.zendavel.rtc.room;

class ReceivedStats extends RtpStats {
    public final long bytesReceived;
    public final int packetsReceived;

    ReceivedStats(String type, int rtcOutboundRtpStreamStats, String phase, double v, long bytesReceived, int packetsReceived) {
        super(type, rtcOutboundRtpStreamStats, phase, v);

        this.bytesReceived = bytesReceived;
        this.packetsReceived = packetsReceived;
    }
}
