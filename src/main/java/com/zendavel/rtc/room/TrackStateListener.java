/*
 * Receives a peer's audio or video enabled-state changes per named track.
 */
package com.zendavel.rtc.room;

interface TrackStateListener {
  void onVideoTrackStateChanged(String peerId, String name, boolean isEnabled);
  void onAudioTrackStateChanged(String peerId, String name, boolean isEnabled);
}
