package com.zendavel.rtc.room;

import java.nio.ByteBuffer;

/**
 * A listener for receiving message on a remote data track.
 */
public interface Listener$RemoteDataListener {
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
