package com.zendavel.rtc.room;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.webrtc.DataChannel;

/**
 * Represents a local data track: one data channel of this name on each peer connection, and a
 * message sent on the track goes out on all of them.
 */
public class LocalDataTrack extends DataTrack implements TrackState {
	private static final RtcLogger LOGGER = RtcLogger.getInstance(LocalDataTrack.class);

	/**
	 * The channels, keyed by the id of the remote peer of their connection.
	 */
	private final Map<String, DataChannel> channels = new ConcurrentHashMap<>();

	DataTrackOptions options;

	/**
	 * Constructor of LocalDataTrack, with the default options.
	 *
	 * @param name The name of this track.
	 */
	public LocalDataTrack(String name) {
		this.name = name;
		this.options = new DataTrackOptions.Builder().build();
	}

	void attachChannel(String connectionId, DataChannel dataChannel) {
		LOGGER.debug("attachChannel, name: " + name + ", id: " + connectionId);
		DataChannel old = channels.put(connectionId, dataChannel);
		if (old != null) {
			old.close();
			old.dispose();
		}
	}

	/**
	 * Sends a text message to every remote peer; channels not open yet drop it.
	 *
	 * @param message The message.
	 */
	public void send(String message) {
		ByteBuffer data = ByteBuffer.wrap(message.getBytes(StandardCharsets.UTF_8));
		for (Map.Entry<String, DataChannel> entry : channels.entrySet()) {
			if (!entry.getValue().send(new DataChannel.Buffer(data.duplicate(), false))) {
				LOGGER.warn("Data channel to " + entry.getKey() + " is not open.");
			}
		}
	}

	void release() {
		for (DataChannel channel : channels.values()) {
			channel.close();
			channel.dispose();
		}
		channels.clear();
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean isEnabled() {
		return !channels.isEmpty();
	}
}
