/*
 * Wraps one legacy stats map for received audio, reading selected keys once in the constructor and
 * returning them as text. Most getters give "0" when a key was absent, while the codec name and
 * track id come back as stored and may be null.
 */
package com.zendavel.rtc.room;

import java.util.Map;

class AudioReceiveStats {
  /**
   * Codec name of the stream these stats were parsed from.
   */
  private String codecName;
  private String audioOutputLevel;
  private String bytesReceived;
  private String packetsLost;
  private String packetsReceived;
  private String jitterReceived;
  private String trackId;

  public AudioReceiveStats(Map<String, String> values) {
    codecName = values.get("googCodecName");
    audioOutputLevel = values.get("audioOutputLevel");
    bytesReceived = values.get("bytesReceived");
    packetsLost = values.get("packetsLost");
    packetsReceived = values.get("packetsReceived");
    jitterReceived = values.get("googJitterReceived");
    trackId = values.get("googTrackId");
  }

  public String getCodecName() {
    return codecName;
  }

  public String getAudioOutputLevel() {
    return audioOutputLevel != null ? audioOutputLevel : "0";
  }

  public String getBytesReceived() {
    return bytesReceived != null ? bytesReceived : "0";
  }

  public String getPacketsLost() {
    // Packets lost also falls back to "0" when the map held the literal text "null", not only when
    // the key was missing.
    return (packetsLost != null && !packetsLost.equals("null")) ? packetsLost : "0";
  }

  public String getPacketsReceived() {
    return packetsReceived != null ? packetsReceived : "0";
  }

  public String getJitter() {
    return jitterReceived != null ? jitterReceived : "0";
  }

  public String getTrackId() {
    return trackId;
  }
}
