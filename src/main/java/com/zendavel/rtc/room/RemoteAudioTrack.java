package com.zendavel.rtc.room;

import java.util.concurrent.ExecutorService;

/**
 * Represents a remote media track containing audio samples.
 */
public class RemoteAudioTrack extends AudioTrack {
	static {
		RtcLogger.getInstance(RemoteAudioTrack.class);
	}

	/**
	 * The WebRTC track is supplied at construction, and the sid passed in becomes the track name.
	 */
	RemoteAudioTrack(org.webrtc.AudioTrack remoteAudioTrack, ExecutorService executor, String sid) {
		this.webrtcTrack = remoteAudioTrack;
		this.executor = executor;
		this.name = sid;
	}

	private void setVolumeInternal(double volume) {
		this.webrtcTrack.setVolume(volume);
	}

	private void setTrackEnabled(boolean enable) {
		this.webrtcTrack.setEnabled(enable);
	}

	@Override
	public void enable(boolean enabled) {
		if (this.webrtcTrack == null) {
			return;
		}
		// Unlike the local tracks, no listener is notified of the change.
		executor.execute(() -> this.setTrackEnabled(enabled));
	}

	/**
	 * Returns the name of this track.
	 *
	 * @return the name of this track.
	 */
	public String getName() {
		return name;
	}

	@Override
	public boolean isEnabled() {
		return this.webrtcTrack.enabled();
	}

	/**
	 * Sets the playback volume of this remote audio track.
	 *
	 * @param volume The volume to apply.
	 */
	public void setVolume(double volume) {
		// The volume change runs on the executor, so it may take effect only after this call
		// returns.
		executor.execute(() -> this.setVolumeInternal(volume));
	}
}
