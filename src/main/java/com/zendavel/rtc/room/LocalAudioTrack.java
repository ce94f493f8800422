package com.zendavel.rtc.room;

import java.util.concurrent.ExecutorService;

/**
 * Represents a local media track containing audio samples.
 */
public class LocalAudioTrack extends AudioTrack {
	private static final RtcLogger LOGGER = RtcLogger.getInstance(LocalAudioTrack.class);

	interface AudioEnabledListener {
		void onEnabledChanged(String name, boolean enabled);
	}

	/**
	 * The enabled state requested before any WebRTC track exists; it is applied in attachTrack.
	 */
	private boolean initialEnabled;
	private AudioEnabledListener listener;

	AudioOptions audioOptions;

	/**
	 * Constructor of LocalAudioTrack.
	 *
	 * @param enabled whether the track is enabled.
	 * @param name The name of this track.
	 */
	public LocalAudioTrack(boolean enabled, String name){
		initialize(enabled, name, null);
	}

	/**
	 * Constructor of LocalAudioTrack.
	 *
	 * @param enabled whether the track is enabled.
	 * @param name The name of this track.
	 * @param options the audio options to used while this track capture samples.
	 */
	public LocalAudioTrack(boolean enabled, String name, AudioOptions options){
		initialize(enabled, name, options);
	}

	private void setTrackEnabled(boolean enable) {
		this.webrtcTrack.setEnabled(enable);
	}
	private void initialize(boolean enabled, String name, AudioOptions options) {
		this.initialEnabled = enabled;
		this.name = name;
		// A null options argument falls back to the defaults, with all four processing options on.
		this.audioOptions = (options != null) ? options : new AudioOptions.Builder().build();
	}

	org.webrtc.AudioTrack getWebrtcTrack() {
		return webrtcTrack;
	}

	void attachTrack(org.webrtc.AudioTrack audioTrack, ExecutorService executor, AudioEnabledListener listener) {
		LOGGER.debug("initInternalAudioTrack");
		this.webrtcTrack = audioTrack;
		this.webrtcTrack.setEnabled(this.initialEnabled);
		this.executor = executor;
		this.listener = listener;
	}

	@Override
	public void enable(boolean enabled) {
		// Before attachTrack this call is ignored: nothing is stored and the listener is not told.
		if (this.webrtcTrack == null) {
			return;
		}
		LOGGER.debug("enable " + enabled);
		// The flag changes on the executor, but the listener is called at once on this thread, so
		// isEnabled() may briefly report the old value.
		executor.execute(() -> this.setTrackEnabled(enabled));
		if (this.listener != null) {
			this.listener.onEnabledChanged(this.getName(), enabled);
		}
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
		if (this.webrtcTrack == null) {
			return false;
		}
		return this.webrtcTrack.enabled();
	}
}
