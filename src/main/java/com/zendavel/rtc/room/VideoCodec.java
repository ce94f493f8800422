/*
 * Three video codecs, each printing through toString as the codec name text passed to it.
 */
package com.zendavel.rtc.room;

public enum VideoCodec {
  VP8("VP8"),
  VP9("VP9"),
  H264("H264");

  private final String codecName;

  VideoCodec(final String codecName) {
    this.codecName = codecName;
  }

  @Override
  public String toString() {
    return this.codecName;
  }
}
