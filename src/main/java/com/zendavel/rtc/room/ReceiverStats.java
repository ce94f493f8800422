/*
 * Holds one receiver's statistics, read from a flat string map keyed by WebRTC stats names, some
 * of which carry the goog prefix. Values stay as strings. The counter and frame-rate getters give
 * "0" for a missing entry, so callers can show or parse them without null checks.
 */
package com.zendavel.rtc.room;

import java.util.Map;

class ReceiverStats {
    private String bytesReceived;
    private String packetsLost;
    private String packetsReceived;
    private String frameHeight;
    private String frameRate;
    private String frameWidth;
    private String trackId;
    /**
     * Codec name of the stream this report was parsed from.
     */
    private String codecName;

    /**
     * A missing key leaves its field null; nothing is validated or parsed here.
     */
    public ReceiverStats(Map<String, String> report) {
        this.codecName = report.get("googCodecName");
        this.bytesReceived = report.get("bytesReceived");
        this.packetsLost = report.get("packetsLost");
        this.packetsReceived = report.get("packetsReceived");
        this.frameHeight = report.get("googFrameHeightReceived");
        this.frameRate = report.get("googFrameRateReceived");
        this.frameWidth = report.get("googFrameWidthReceived");
        this.trackId = report.get("googTrackId");
    }

    public String getCodecName() {
        return this.codecName;
    }

    public String getBytesReceived() {
        if( this.bytesReceived == null) {
            return "0";
        }
        return this.bytesReceived;
    }

    public String getPacketsLost() {
        // A missing entry gives "0", and so does the literal text "null" in the report.
        if( this.packetsLost == null || this.packetsLost.equals("null")) {
            return "0";
        }
        return this.packetsLost;
    }

    public String getPacketsReceived() {
        if( this.packetsReceived == null) {
            return "0";
        }
        return this.packetsReceived;
    }

    public String getFrameRate() {
        if( this.frameRate == null) {
            return "0";
        }
        return this.frameRate;
    }

    /**
     * Width and height have no default, so a missing dimension is concatenated as the word null;
     * for example, width 640 with no height gives "640xnull".
     */
    public String getResolution() {
        return this.frameWidth + "x" + this.frameHeight;
    }

    public String getTrackId() {
        return this.trackId;
    }
}
