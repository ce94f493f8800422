/*
 * Holds one ICE candidate, read once from a legacy WebRTC stats report through
 * ConnectionStatsCollector.toMap and exposed through read-only getters.
 */
package com.zendavel.rtc.room;

import java.util.Map;

public class CandidateSummary {
  private String id;
  private String address;
  private int port;
  private long priority;
  private String type;
  private String protocol;

  /**
   * Reads a legacy local or remote candidate report; a missing port or priority reads as 0.
   */
  public CandidateSummary(org.webrtc.StatsReport report) {
    final Map<String, String> values = ConnectionStatsCollector.toMap(report);
    id = report.id;
    address = values.get("ipAddress");
    // A narrowing cast: "3478" gives 3478, but a value above Int.MAX_VALUE would wrap.
    port = (int) parse(values.get("portNumber"));
    priority = parse(values.get("priority"));
    type = values.get("candidateType");
    protocol = values.get("transport");
  }

  /**
   * A null or non-numeric value, such as "abc", yields 0 instead of throwing.
   */
  private static long parse(String value) {
    try {
      return value != null ? Long.parseLong(value) : 0;
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  public String getId() {
    return id;
  }

  public String getAddress() {
    return address;
  }

  public int getPort() {
    return port;
  }

  public long getPriority() {
    return priority;
  }

  public String getType() {
    return type;
  }

  public String getProtocol() {
    return protocol;
  }
}
