package com.zendavel.rtc.room;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * The listeners of a room, its remote peers and their tracks.
 */
public interface Listener {
	/**
	 * A listener for room events.
	 *
	 * @see Room
	 */
	interface RoomListener {
		/**
		 * A callback invoked when this local peer successfully connected to the room.
		 *
		 * @param room The room object has been established.
		 */
		void onConnected(Room room);

		/**
		 * A callback invoked when the local peer failed to connect to the room.
		 *
		 * @param room The room object failed to be established.
		 * @param e    The exception about the failure while connecting to the room.
		 */
		void onConnectionFailed(Room room, RoomException e);

		/**
		 * A callback invoked when the room disconnected and then the
		 * room object can not be used anymore.
		 *
		 * @param room The room object which has been disconnected.
		 * @param e    The exception about the disconnection.
		 */
		void onDisconnected(Room room, RoomException e);

		/**
		 * A callback invoked when a remote peer connect to the room.
		 *
		 * @param room The room object which has a new remote peer.
		 * @param remoteParticipant The new remote peer.
		 */
		void onPeerConnected(Room room, RemotePeer remoteParticipant);

		/**
		 * A callback invoked when a remote peer disconnected to the room.
		 *
		 * @param room The room object which removed a remote peer.
		 * @param remoteParticipant The removed remote peer.
		 */
		void onPeerDisconnected(Room room, RemotePeer remoteParticipant);

	}

	/**
	 * A listener for the remote data and media tracks' events.
	 */
	interface RemotePeerListener {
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

	/**
	 * A listener for receiving message on a remote data track.
	 */
	interface RemoteDataListener {
		/**
		 * A callback invoked when receiving a non-binary message on the track.
		 *
		 * @param remotePeer   The remote peer sent the message.
		 * @param remoteTrack  The remote data track which received message on.
		 * @param data The non-binary message sent by the remote peer.
		 */
		void onMessage(RemotePeer remotePeer, RemoteDataTrack remoteTrack, String data);

		/**
		 * A callback invoked when receiving a binary message on the track.
		 *
		 * @param remotePeer  The remote peer sent the message.
		 * @param remoteTrack The remote data track which received message on.
		 * @param buffer      The binary message sent by the remote peer.
		 */
		void onMessage(RemotePeer remotePeer, RemoteDataTrack remoteTrack, ByteBuffer buffer);

	}

	/**
	 * A listener for receiving statistical information from the room object.
	 */
	interface StatsListener {
		/**
		 * The callback gets periodical statistical info of the local and remote medias.
		 *
		 * @param statsReport The statistics data of the local and remote medias.
		 */
		void onStats(StatsReport statsReport);

		/**
		 * The callback gets the change of quality limitation.
		 *
		 * @param reason The quality limitation reason.
		 */
		default void onQualityLimitation(String reason) { StatsListenerDefaultsKt.$default$onQualityLimitation(this, reason); }

		/**
		 * A callback which gets the statistics of the transport.
		 *
		 * @param transportStats The statistics data of the transport.
		 */
		default void onTransportStats(TransportStats transportStats) { StatsListenerDefaultsKt.$default$onTransportStats(this, transportStats); }
	}

	/**
	 * The logging listener for WebRTC internal events.
	 */
	interface RtcEventLogListener {
		/**
		 * The callback invoked when WebRTC internal events occurred.
		 *
		 * @param materials The list of logged internal events.
		 */
		void onDispatch(List<RtcEventLogData> materials);
	}

	/**
	 * A listener for camera switch result.
	 */
	interface CameraSwitchListener {
		/**
		 * The method will be called after switch the camera is finished.
		 *
		 * @param isCameraFront {@code true} if and only if the camera which switched to is front
		 *                            camera.
		 */
		void onCameraSwitchDone(boolean isCameraFront);

		/**
		 * The method will be called if failed to switch the camera.
		 *
		 * @param errorDescription The description of failure info of switching camera.
		 */
		void onCameraSwitchError(String errorDescription);
	}
}
