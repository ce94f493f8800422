/*
 * Received-video statistics that add resolution and frame rate to the common ReceivedStats fields,
 * built either from typed values or from text, and printed as a JSON-like string.
 */
package com.zendavel.rtc.room;

public class RemoteVideoStats extends ReceivedStats {

  public final String resolution;
  public final int frameRate;

  RemoteVideoStats(final String id, final int packetsLost, final String codec, final double timestamp, final long bytesReceived, final int packetsReceived, final String resolution, final int frameRate) {
    super(id, packetsLost, codec, timestamp, bytesReceived, packetsReceived);
    this.resolution = resolution;
    this.frameRate = frameRate;
  }

  /**
   * From a legacy report's text values, in the order StatsReportConverter passes them.
   */
  RemoteVideoStats(String id, String packetsReceived, String codec, double timestamp, String bytesReceived, String packetsLost, String resolution, String frameRate) {
    // The text arguments arrive in a different order from the typed constructor, so packets lost
    // and received are swapped back into place here; text such as "12" parses, but empty or null
    // text throws NumberFormatException.
    this(id, Integer.parseInt(packetsLost), codec, timestamp, Long.parseLong(bytesReceived), Integer.parseInt(packetsReceived),
        resolution, Integer.parseInt(frameRate));
  }

  @Override
  public String toString() {
    // Every value, numbers included, is quoted as a string in the output.
    return "{\"RemoteVideoStats\": {"
      + "\"id\":\"" + id +"\""
      + " , \"packetsLost\":\"" + packetsLost +"\""
      + " , \"codec\":\"" + codec +"\""
      + " , \"timestamp\":\"" + timestamp +"\""
      + " , \"bytesReceived\":\"" + bytesReceived +"\""
      + " , \"packetsReceived\":\"" + packetsReceived +"\""
      + " , \"resolution\":\"" + resolution +"\""
      + " , \"frameRate\":\"" + frameRate +"\""
      + "}"
      + "}";
  }
}
