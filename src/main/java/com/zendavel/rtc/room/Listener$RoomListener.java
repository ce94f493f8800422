package com.zendavel.rtc.room;

/**
 * A listener for room events.
 *
 * @see Room
 */
public interface Listener$RoomListener {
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
