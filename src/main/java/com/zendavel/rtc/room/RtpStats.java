/*
 * Immutable holder for one RTP stream's id, lost-packet count, codec and timestamp, with all
 * fields set once in the constructor.
 */
package com.zendavel.rtc.room;

class RtpStats {
    public final String id;
    public final int packetsLost;
    public final String codec;
    public final double timestamp;

    RtpStats(String id, int packetsLost, String codec, double timestamp) {
        this.id = id;
        this.packetsLost = packetsLost;
        this.codec = codec;
        this.timestamp = timestamp;
    }
}
