/*
 * Exposes a remote peer's id and its audio, video and data tracks as string-keyed maps.
 */
package com.zendavel.rtc.room;

import java.util.Map;

public interface RemotePeer {
  public String getId();

  public Map<String, RemoteAudioTrack> getAudioTracks();

  public Map<String, RemoteVideoTrack> getVideoTracks();

  public Map<String, RemoteDataTrack> getDataTracks();
}
