/*
 * Pulls the local and remote candidate ids and the round-trip time out of one legacy stats report,
 * after turning it into a map through ConnectionStatsCollector.toMap.
 */
package com.zendavel.rtc.room;

import java.util.Map;

public class CandidatePairSummary {
  private String localCandidateId;
  private String remoteCandidateId;
  private String rtt;

  public CandidatePairSummary(org.webrtc.StatsReport report) {
    final Map<String, String> reports = ConnectionStatsCollector.toMap(report);
    localCandidateId = reports.get("localCandidateId");
    remoteCandidateId = reports.get("remoteCandidateId");
    // Missing keys stay null here, and the getters add no default.
    rtt = reports.get("googRtt");
  }

  public String getLocalCandidateId() {
    return localCandidateId;
  }

  public String getRemoteCandidateId() {
    return remoteCandidateId;
  }

  public String getRtt() {
    return rtt;
  }
}
