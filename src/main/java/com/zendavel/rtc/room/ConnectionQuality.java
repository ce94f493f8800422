/*
 * Scores a connection from 1 to 3, where 3 is best. The round-trip time of the active ICE
 * candidate pair sets a base score. Each local video stream then loses one point for every
 * resolution band its sent height falls below its capture height. The result is clamped to 1..3.
 */
package com.zendavel.rtc.room;

import java.util.List;
import java.util.Map;

class ConnectionQuality {

    private final static RtcLogger LOG = RtcLogger.getInstance(ConnectionQuality.class);

    static int computeQualityLevel(StatsReport statsReport) {

        // Stays 2 when the report has no active candidate pair.
        int ret = 2;
        List<IceCandidatePairStats> icePairStats = statsReport.getIceCandidatePairStats();
        // the last active pair decides
        for (IceCandidatePairStats stat : icePairStats) {
            if (stat.activeCandidatePair) {
                if (stat.currentRoundTripTime < 80) {
                    ret = 3;
                } else if (stat.currentRoundTripTime < 200) {
                    ret = 2;
                } else {
                    ret = 1;
                }
            }
        }

        try {
            for (Map.Entry<String, LocalVideoStats> stat : statsReport.getLocalVideoStats().entrySet()) {
                // Resolutions are parsed as WIDTHxHEIGHT, so "1280x720" gives 720. A malformed or
                // null string throws, and the catch below keeps whatever adjustments earlier
                // streams already made.
                int videoHeightCapture = Integer.valueOf(stat.getValue().captureResolution.split("x")[1]);
                int videoHeightSent = Integer.valueOf(stat.getValue().resolution.split("x")[1]);
                int captureIndex;
                int sentIndex;

                if (videoHeightCapture <= 240) {
                    captureIndex = 0;
                } else if (videoHeightCapture <= 360) {
                    captureIndex = 1;
                } else if (videoHeightCapture <= 480) {
                    captureIndex = 2;
                } else if (videoHeightCapture <= 720) {
                    captureIndex = 3;
                } else {
                    captureIndex = 4;
                }

                if (videoHeightSent <= 240) {
                    sentIndex = 0;
                } else if (videoHeightSent <= 360) {
                    sentIndex = 1;
                } else if (videoHeightSent <= 480) {
                    sentIndex = 2;
                } else if (videoHeightSent <= 720) {
                    sentIndex = 3;
                } else {
                    sentIndex = 4;
                }
                // Example: RTT 50 gives 3, and capture 720 (band 3) sent at 360 (band 1) subtracts
                // 2, leaving 1. Sending above capture height adds points instead, which the clamp
                // caps at 3.
                ret -= (captureIndex - sentIndex);
            }
        } catch (Exception e) {
            LOG.error("" + e);
        }

        if (ret < 1) {
            ret = 1;
        } else if (ret > 3) {
            ret = 3;
        }

        return ret;
    }
}
