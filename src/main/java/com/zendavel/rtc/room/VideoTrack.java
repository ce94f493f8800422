/*
 * Abstract video track base holding the renderer list, executor, underlying WebRTC track and name,
 * which subclasses use to attach renderers and switch the track on or off.
 */
package com.zendavel.rtc.room;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public abstract class VideoTrack implements TrackState {

  protected List<VideoRenderer> renderers = new ArrayList<VideoRenderer>();

  protected ExecutorService executor;
  protected org.webrtc.VideoTrack webrtcTrack;
  protected String name;

  public abstract void addRenderer(final VideoRenderer renderer);
  public abstract void enable(final boolean isEnabled);
  public abstract boolean isEnabled();
  public abstract void removeRenderer(final VideoRenderer renderer);

}
