package com.zendavel.rtc.room;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Receive-side video track; calls into the WebRTC track go through the executor, while the
 * renderer list changes on the caller's thread.
 */
public class RemoteVideoTrack extends VideoTrack {

  private static final RtcLogger LOGGER = RtcLogger.getInstance(RemoteVideoTrack.class);

  RemoteVideoTrack(org.webrtc.VideoTrack webrtcTrack, ExecutorService executor, String name) {
    this.webrtcTrack = webrtcTrack;
    this.executor = executor;
    this.name = name;
  }

  private void removeSinkFromTrack(VideoRenderer renderer) {
    webrtcTrack.removeSink(renderer);
  }

  private void setTrackEnabled(boolean isEnabled) {
    webrtcTrack.setEnabled(isEnabled);
  }

  private void addSinkToTrack(VideoRenderer renderer) {
    webrtcTrack.addSink(renderer);
  }

  void releaseRenderers() {
    List<VideoRenderer> renderers = this.renderers;
    if (renderers != null && !renderers.isEmpty()) {
      for (VideoRenderer renderer : this.renderers) {
        // Like addRenderer and removeRenderer, this detaches the sink through the executor.
        executor.execute(() -> removeSinkFromTrack(renderer));
        // Clearing the target makes any frame still delivered to this renderer a no-op.
        renderer.setTarget(null);
      }
      this.renderers.clear();
      // Afterwards the list is null, so addRenderer and removeRenderer must not be called on this
      // track again.
      this.renderers = null;
    }
  }

  /**
   * let webrtc sink frames to the renderer
   * @param renderer Input renderer for receiving frames
   */
  @Override
  public void addRenderer(final VideoRenderer renderer) {
    LOGGER.debug("addRenderer");

    // A renderer already in the list is ignored, so each sink is attached to the track once.
    if (!renderers.contains(renderer)){
      renderers.add(renderer);
      if (webrtcTrack != null) {
        //this is our webrtc track, ask it to send frames out to my renderer
        executor.execute(() -> addSinkToTrack(renderer));
      }
    }
  }

  @Override
  public void enable(final boolean isEnabled) {
    if (webrtcTrack == null) {
      return;
    }
    executor.execute(() -> setTrackEnabled(isEnabled));
  }

  public String getName() {
    return this.name;
  }

  @Override
  public boolean isEnabled() {
    // Needs a non-null webrtcTrack, whereas enable simply does nothing without one.
    return webrtcTrack.enabled();
  }

  /**
   * Stop send frames to the renderer
   * @param renderer Input renderer for receiving frames
   */
  @Override
  public void removeRenderer(final VideoRenderer renderer) {
    LOGGER.debug("removeRenderer");
    if (renderers.contains(renderer)) {
      renderers.remove(renderer);

      if (webrtcTrack != null) {
        executor.execute(() -> removeSinkFromTrack(renderer));
      }
    }
  }

}
