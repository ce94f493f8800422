package com.zendavel.rtc.room;

/**
 * A listener for the remote data and media tracks' events.
 */
public interface Listener$RemotePeerListener {
	/**
	 * A callback invoked when the remote audio track is disabled
	 * by the remote peer with {@link LocalAudioTrack#enable}.
	 *
	 * @param remoteParticipant The remote peer who disabled the media track.
	 * @param remoteTrack The track which was disabled.
	 */
	void onAudioTrackDisabled(RemotePeer remoteParticipant, RemoteAudioTrack remoteTrack);

	/**
	 * A callback invoked when the remote audio track is enabled
	 * by the remote peer with {@link LocalAudioTrack#enable}.
	 *
	 * @param remoteParticipant The remote peer who enabled the media track.
	 * @param remoteTrack The track which was enabled.
	 */
	void onAudioTrackEnabled(RemotePeer remoteParticipant, RemoteAudioTrack remoteTrack);

	/**
	 * A callback invoked when the remote data track is disabled
	 * by the remote peer.
	 *
	 * @param remoteParticipant The remote peer who disabled the data track.
	 * @param remoteTrack The track which was disabled.
	 */
	void onDataTrackDisabled(RemotePeer remoteParticipant, RemoteDataTrack remoteTrack);

	/**
	 * A callback invoked when the remote data track is enabled
	 * by the remote peer.
	 *
	 * @param remoteParticipant The remote peer who enabled the data track.
	 * @param remoteTrack The track which was enabled.
	 */
	void onDataTrackEnabled(RemotePeer remoteParticipant, RemoteDataTrack remoteTrack);

	/**
	 * A callback invoked when the remote video track is disabled
	 * by the remote peer with {@link LocalVideoTrack#enable}.
	 *
	 * @param remoteParticipant The remote peer who disabled the media track.
	 * @param remoteTrack The track which was disabled.
	 */
	void onVideoTrackDisabled(RemotePeer remoteParticipant, RemoteVideoTrack remoteTrack);

	/**
	 * A callback invoked when the remote video track is enabled
	 * by the remote peer with {@link LocalVideoTrack#enable}.
	 *
	 * @param remoteParticipant The remote peer who enabled the media track.
	 * @param remoteTrack The track which was enabled.
	 */
	void onVideoTrackEnabled(RemotePeer remoteParticipant, RemoteVideoTrack remoteTrack);

}
