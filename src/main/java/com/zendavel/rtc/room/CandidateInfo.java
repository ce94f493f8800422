package com.zendavel.rtc.room;

/**
 * A candidate as ConnectionStatsCollector gathers it from a legacy report.
 */
class CandidateInfo extends CandidateSummary {
  CandidateInfo(org.webrtc.StatsReport report) {
    super(report);
  }
}
