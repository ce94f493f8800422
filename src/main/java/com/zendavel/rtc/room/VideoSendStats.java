/*
 * Wraps one legacy stats map for sent video, reading codec, byte, packet, frame rate, frame size,
 * round-trip and track keys once in the constructor. Counts and rates give "0" when absent, and
 * the two resolution getters join width and height with an "x".
 */
package com.zendavel.rtc.room;

import java.util.Map;

class VideoSendStats {
  /**
   * Per instance, so each stream keeps its own codec name; getCodecName
   * reflects the map this instance parsed.
   */
  private String codecName;
  private String bytesSent;
  private String packetsLost;
  private String packetsSent;
  private String frameRateSent;
  private String frameRateInput;
  private String frameWidthSent;
  private String frameWidthInput;
  private String frameHeightSent;
  private String frameHeightInput;
  private String rtt;
  private String trackId;

  public VideoSendStats(Map<String, String> values) {
    codecName = values.get("googCodecName");
    bytesSent = values.get("bytesSent");
    packetsLost = values.get("packetsLost");
    packetsSent = values.get("packetsSent");
    frameRateSent = values.get("googFrameRateSent");
    frameRateInput = values.get("googFrameRateInput");
    frameWidthSent = values.get("googFrameWidthSent");
    frameWidthInput = values.get("googFrameWidthInput");
    frameHeightSent = values.get("googFrameHeightSent");
    frameHeightInput = values.get("googFrameHeightInput");
    rtt = values.get("googRtt");
    trackId = values.get("googTrackId");
  }

  /**
   * Returned as stored with no "0" default, so it is null when the key was absent, as is the track
   * id.
   */
  public String getCodecName() {
    return codecName;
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

  public String getFrameRateInput() {
    return frameRateInput != null ? frameRateInput : "0";
  }

  public String getFrameRateSent() {
    return frameRateSent != null ? frameRateSent : "0";
  }

  public String getRtt() {
    return rtt != null ? rtt : "0";
  }

  public String getSentResolution() {
    // There is no default here, so a missing width or height prints as "null"; for example, width
    // "640" with no height gives "640xnull", and the input resolution behaves the same way.
    return frameWidthSent + "x" + frameHeightSent;
  }

  public String getInputResolution() {
    return frameWidthInput + "x" + frameHeightInput;
  }

  public String getTrackId() {
    return trackId;
  }
}
