/*
 * Wraps a received data channel under a given name and registers an observer on it at
 * construction. Buffer and state changes are only logged; each incoming message is logged and then
 * passed with the channel label to the listener, if one was given.
 */
package com.zendavel.rtc.room;

import org.webrtc.DataChannel;

public class RemoteDataTrack extends DataTrack implements TrackState {

  private static final RtcLogger LOGGER = RtcLogger.getInstance(RemoteDataTrack.class);

  private DataChannel dataChannel;

  public RemoteDataTrack(final DataChannel dataChannel, final String name, final DataChannelListener listener) {
    super();
    this.dataChannel = dataChannel;
    this.name = name;
    this.dataChannel.registerObserver(new DataChannel.Observer() {
      @Override
      public void onBufferedAmountChange(final long l) {
        LOGGER.debug("Data channel buffered amount changed: " + dataChannel.label() + ": " + dataChannel.state());
      }
      @Override
      public void onStateChange() {
        LOGGER.debug("Data channel state changed: " + dataChannel.label() + ": " + dataChannel.state());
      }
      @Override
      public void onMessage(final DataChannel.Buffer buffer) {
        LOGGER.debug("Data channel onMessage: " + dataChannel.label() + ": " + dataChannel.state());
        // A null listener is allowed, and messages are then dropped after logging.
        if (listener == null) {
          return;
        }
        listener.onMessage(dataChannel.label(), buffer);
      }
    });

  }

  public String getName() {
    return name;
  }

  @Override
  public boolean isEnabled() {
    // Enabled only means a channel is held; the channel's own state is not checked.
    return dataChannel != null;
  }

}
