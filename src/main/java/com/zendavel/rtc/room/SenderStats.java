/*
 * Sender-side RTP counters (bytes and packets sent, plus round-trip time), kept in final fields
 * next to what the superclass constructor receives.
 */
package com.zendavel.rtc.room;

class SenderStats extends RtpStats {

    public final long   bytesSent;
    public final int    packetsSent;
    public final long   roundTripTime;

    SenderStats(String ssrc, int trackState, String mediaType, double timestamp, long bytesSent, int packetsSent, long roundTripTime) {
        super(ssrc, trackState, mediaType, timestamp);

        this.bytesSent = bytesSent;
        this.packetsSent = packetsSent;
        this.roundTripTime = roundTripTime;

    }
}
