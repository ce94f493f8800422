/*
 * Event-log settings: an output directory, a recording time limit and a listener, with no setters
 * once built. The Builder collects them through void methods, so calls cannot be chained, and
 * build copies them into a new option.
 */
package com.zendavel.rtc.room;

import java.io.File;

public class RtcEventLogOption {

  private File outputDir;
  private long maxRecordingTime;
  private Listener.RtcEventLogListener rtcEventLogListener;

  public RtcEventLogOption(Builder builder) {
    outputDir = builder.outputDir;
    maxRecordingTime = builder.maxRecordingTime;
    rtcEventLogListener = builder.rtcEventLogListener;
  }

  public long getMaxRecordingTime() {
    return maxRecordingTime;
  }

  public Listener.RtcEventLogListener getRtcEventLogListener() {
    return rtcEventLogListener;
  }

  public File getRtcEventLogOutputDir() {
    return outputDir;
  }

  public static class Builder {

    private File outputDir;
    /**
     * Stays -1 when the limit is never set, and the option copies it unchanged.
     */
    private long maxRecordingTime = -1L;
    private Listener.RtcEventLogListener rtcEventLogListener;

    public Builder() {
    }

    public RtcEventLogOption build() {
      // The directory is the only required setting, so build throws instead of returning an option
      // without one.
      if (outputDir == null) {
        throw new NullPointerException("RTC event log output directory must not be null.");
      }
      return new RtcEventLogOption(this);
    }

    public void maxRecordingTime(long time) {
      maxRecordingTime = time;
    }

    public void rtcEventLogListener(Listener.RtcEventLogListener rtcEventLogListener) {
      this.rtcEventLogListener = rtcEventLogListener;
    }

    public void rtcEventLogOutputDir(File outputDir) {
      this.outputDir = outputDir;
    }

  }
}
