/*
 * Sorts arrays of legacy WebRTC stats reports into growing lists: per-SSRC media reports go to a
 * MediaStatsCollector, and active candidate pairs and local or remote candidates go to their own
 * lists. Callers feed reports through update and read the results through the getters. toMap
 * flattens a report's name/value pairs and is also used by MediaStatsCollector.
 */
package com.zendavel.rtc.room;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.StatsReport;

class ConnectionStatsCollector {
    private MediaStatsCollector mediaStats;
    private List<CandidatePairSummary> candidatePairs;
    private List<CandidateInfo> candidates;
    private double lastTimestamp;

    public ConnectionStatsCollector() {
        mediaStats = new MediaStatsCollector();
        candidatePairs = new ArrayList<>();
        candidates = new ArrayList<>();
    }

    /**
     * If a report lists the same name twice, the later value overwrites the earlier one in the
     * map.
     */
    public static Map<String, String> toMap(StatsReport report) {
        Map<String, String> map = new HashMap<>();
        for(StatsReport.Value v : report.values) {
            map.put(v.name, v.value);
        }

        return map;
    }

    public MediaStatsCollector getMediaStats() {
        return mediaStats;
    }

    /**
     * Nothing is cleared between calls, so repeated calls append new entries to every list instead
     * of replacing them.
     */
    public void update(StatsReport[] reports) {
        for(StatsReport report : reports) {
            // Only accepted ssrc reports set lastTimestamp, so it stays 0.0 until one arrives.
            if(report.type.equals("ssrc") && report.id.contains("ssrc")) {
                lastTimestamp = report.timestamp;
                mediaStats.addReport(report);
            } else if(report.type.equals("googCandidatePair")) {
                Map<String, String> values = toMap(report);
                String activeConnection = values.get("googActiveConnection");
                // Only the candidate pair flagged as the active connection is kept; a missing flag
                // counts as inactive.
                if(activeConnection != null && activeConnection.equals("true")) {
                    candidatePairs.add(new CandidatePairSummary(report));
                }
            } else if(report.type.equals("localcandidate") || report.type.equals("remotecandidate")) {
                candidates.add(new CandidateInfo(report));
            }
        }
    }

    public double getLastTimestamp() {
        return lastTimestamp;
    }

    public List<CandidatePairSummary> getCandidatePairs() {
        return candidatePairs;
    }

    public List<CandidateInfo> getCandidates() {
        return candidates;
    }
}
