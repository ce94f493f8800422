package com.zendavel.rtc.room;

import java.util.concurrent.ExecutorService;

/**
 * Represents a media track containing audio samples.
 */
public abstract class AudioTrack implements TrackState {
	/**
	 * Local tracks leave webrtcTrack null until attachTrack; remote tracks set it in their
	 * constructor.
	 */
	protected String name;
	protected org.webrtc.AudioTrack webrtcTrack;
	protected ExecutorService executor;

	/**
	 * Enables or disables media flow on this track at runtime.
	 *
	 * @param enable set {@code true} to enable this track, or {@code false} to disable it.
	 */
	public abstract void enable(boolean enable);

	@Override
	public abstract boolean isEnabled();
}
