/*
 * Gives the local peer's id and its audio, video and data tracks as maps.
 */
package com.zendavel.rtc.room;

import java.util.Map;

public interface LocalPeer {

	Map<String, LocalVideoTrack> getVideoTracks();
	Map<String, LocalAudioTrack> getAudioTracks();
	Map<String, LocalDataTrack> getDataTracks();

	String getId();

}
