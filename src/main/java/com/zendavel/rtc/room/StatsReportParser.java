/*
 * Builds a StatsReport from a WebRTC stats report by following the transport entry to its selected
 * candidate pair, then to that pair's local and remote candidates. buildStatsReport returns null
 * when the transport or the selected pair is missing. Otherwise it adds one pair and two candidate
 * entries to the report. The private parsers read fields by name from an RTCStats members map and
 * cast them.
 */
package com.zendavel.rtc.room;

import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

public class StatsReportParser {

    private final static RtcLogger LOG = RtcLogger.getInstance(StatsReportParser.class);

    private static IceCandidatePairStats parseIceCandidatePair(RTCStats report) {
        Map<String, Object> statsMembers = report.getMembers();
        // Every pair parsed here is built with the last argument true, whatever the stats values
        // are.
        IceCandidatePairStats ret = new IceCandidatePairStats((String) statsMembers.get("localCandidateId"),
                (String) statsMembers.get("remoteCandidateId"), (Double) statsMembers.get("currentRoundTripTime"), true);
        return ret;
    }

    private static IceCandidateStats parseIceCandidate(RTCStats report) {
        Map<String, Object> statsMembers = report.getMembers();
        IceCandidateStats ret = new IceCandidateStats(report.getId(), (Boolean) statsMembers.get("isRemote"),
                (String) statsMembers.get("ip"), (Integer) statsMembers.get("port"), (String) statsMembers.get("protocol"),
                (String) statsMembers.get("candidateType"), (String) statsMembers.get("networkType"));
        return ret;
    }

    static StatsReport buildStatsReport(String localPeerId, String remotePeerId, RTCStatsReport stats) {
        Map<String, org.webrtc.RTCStats> statsMap = stats.getStatsMap();

        String id = "";
        // Scans all entries. If more than one has type transport, the one the map iteration
        // reaches last is used.
        for (Map.Entry<String, org.webrtc.RTCStats> item : statsMap.entrySet()) {
            if (item.getValue().getType().equals("transport")) {
                id = item.getValue().getId();
            }
        }

        if (id.isEmpty()) {
            LOG.error("Transport id not found.");
            return null;
        }

        Map<String, Object> statsMemberIds = statsMap.get(id).getMembers();
        // The transport must name a selected pair present in the map. Otherwise the caller gets
        // null instead of a report.
        String selectedCandidatePairId = (String) statsMemberIds.get("selectedCandidatePairId");
        if (selectedCandidatePairId == null || statsMap.get(selectedCandidatePairId) == null) {
            LOG.error("Selected candidate pair not found.");
            return null;
        }

        StatsReport ret = new StatsReport(localPeerId, remotePeerId);
        IceCandidatePairStats iceCandidatePairStats = parseIceCandidatePair(statsMap.get(selectedCandidatePairId));
        ret.addIceCandidatePairStats(iceCandidatePairStats);

        // Candidate ids come from the pair, so the lookups go from the pair to the local candidate
        // and from the pair to the remote candidate.
        IceCandidateStats iceCandidateStats = parseIceCandidate(statsMap.get(iceCandidatePairStats.localCandidateId));
        ret.addIceCandidateStats(iceCandidateStats);
        iceCandidateStats = parseIceCandidate(statsMap.get(iceCandidatePairStats.remoteCandidateId));
        ret.addIceCandidateStats(iceCandidateStats);

        // Logs each stored candidate's key, remote flag and network type.
        for (Map.Entry<String, IceCandidateStats> item : ret.getIceCandidateStats().entrySet()) {
            LOG.debug(item.getKey() + " " + item.getValue().isRemote + " " + item.getValue().networkType);
        }
        return ret;
    }

}
