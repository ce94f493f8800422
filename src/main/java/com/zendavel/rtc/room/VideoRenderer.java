package com.zendavel.rtc.room;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Forwards frames to a replaceable target; synchronized so the target cannot change during
 * onFrame, and frames are dropped while it is null.
 */
public class VideoRenderer implements VideoSink {

  private VideoSink target;

  /**
   * Render a webrtc video frame to target renderer
   * @param frame The videoFrame to be rendered
   */
  @Override
  synchronized public void onFrame(VideoFrame frame) {
    if (target == null) {
      return;
    } else {
      target.onFrame(frame);
    }
  }

  /**
   * The target renderer could be a surface view renderer
   * @param target Target renderer for the video renderer
   */
  synchronized public void setTarget(VideoSink target) {
    this.target = target;
  }

}
