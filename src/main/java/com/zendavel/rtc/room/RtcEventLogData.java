/*
 * Plain mutable holder for event-log details: version, log time, local and remote ids, room
 * server, log file path, and lists of ICE servers and local and remote IPs. Every field starts
 * null or zero and changes only through its setter.
 */
package com.zendavel.rtc.room;

import java.util.List;

public class RtcEventLogData {

  private String rtcVersion;
  /**
   * Stored as a plain long with no unit conversion, and stays 0 until set.
   */
  private long rtcLogTimeMillis;
  private String localId;
  private String remoteId;
  private String roomServer;
  private String logFilePath;
  private List<String> iceServers;
  private List<String> localIp;
  private List<String> remoteIp;

  public List<String> getIceServers() {
    return iceServers;
  }

  public String getLocalID() {
    return localId;
  }

  public List<String> getLocalIP() {
    return localIp;
  }

  public String getLogFilePath() {
    return logFilePath;
  }

  public String getRemoteID() {
    return remoteId;
  }

  public List<String> getRemoteIP() {
    return remoteIp;
  }

  public String getRoomServer() {
    return roomServer;
  }

  public long getRtcLogTimeMillis() {
    return rtcLogTimeMillis;
  }

  public String getRtcVersion() {
    return rtcVersion;
  }

  /**
   * The list reference itself is kept, so later changes the caller makes to it show through
   * getIceServers; the two IP setters behave the same way.
   */
  public void setIceServers(List<String> iceServers) {
    this.iceServers = iceServers;
  }

  public void setLocalID(String localId) {
    this.localId = localId;
  }

  public void setLocalIP(List<String> localIp) {
    this.localIp = localIp;
  }

  public void setLogFilePath(String logFilePath) {
    this.logFilePath = logFilePath;
  }

  public void setRemoteID(String remoteId) {
    this.remoteId = remoteId;
  }

  public void setRemoteIP(List<String> remoteIp) {
    this.remoteIp = remoteIp;
  }

  public void setRoomServer(String roomServer) {
    this.roomServer = roomServer;
  }

  public void setRtcLogTimeMillis(long rtcLogTimeMillis) {
    this.rtcLogTimeMillis = rtcLogTimeMillis;
  }

  public void setRtcVersion(String rtcVersion) {
    this.rtcVersion = rtcVersion;
  }
}
