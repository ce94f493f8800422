/*
 * Wraps one legacy stats map for sent audio, reading selected keys once in the constructor and
 * returning them as strings. Numeric getters give "0" when a key was absent, and the codec name
 * passes through as stored, possibly null.
 */
package com.zendavel.rtc.room;

import java.util.Map;

class AudioSendStats {
  /**
   * Codec name of the stream these stats were parsed from.
   */
  private String codecName;
  private String audioInputLevel;
  private String bytesSent;
  private String packetsLost;
  private String packetsSent;
  private String jitterReceived;
  private String rtt;
  private String source;

  public AudioSendStats(Map<String, String> values) {
    codecName = values.get("googCodecName");
    audioInputLevel = values.get("audioInputLevel");
    bytesSent = values.get("bytesSent");
    packetsLost = values.get("packetsLost");
    packetsSent = values.get("packetsSent");
    jitterReceived = values.get("googJitterReceived");
    rtt = values.get("googRtt");
    // The source is fixed to "mic" and not read from the map, so every instance reports it
    // whatever the input.
    source = "mic";
  }

  public String getCodecName() {
    return codecName;
  }

  public String getAudioInputLevel() {
    return audioInputLevel != null ? audioInputLevel : "0";
  }

  public String getBytesSent() {
    return bytesSent != null ? bytesSent : "0";
  }

  public String getPacketsLost() {
    // A stored literal "null" also maps to "0", as does a missing key.
    return (packetsLost != null && !packetsLost.equals("null")) ? packetsLost : "0";
  }

  public String getPacketsSent() {
    return packetsSent != null ? packetsSent : "0";
  }

  public String getJitter() {
    return jitterReceived != null ? jitterReceived : "0";
  }

  public String getRtt() {
    return rtt != null ? rtt : "0";
  }

  public String getSource() {
    return source;
  }
}
