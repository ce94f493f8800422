package com.zendavel.rtc.room;

import java.util.concurrent.ExecutorService;

import org.webrtc.VideoCapturer;

/**
 * Represents a local media track containing video frames.
 */
public class LocalVideoTrack extends VideoTrack {
	private static final RtcLogger LOGGER = RtcLogger.getInstance(LocalVideoTrack.class);

	interface VideoEnabledListener {
		void onEnabledChanged(String name, boolean enabled);
	}

	/**
	 * The requested enabled state, applied when the WebRTC track is attached; enable() does not
	 * update it.
	 */
	private boolean enabled;
	private CapturerWrapper capturer;
	private VideoEnabledListener listener;

	VideoConstraints constraints;

	/**
	 * Constructor of LocalVideoTrack.
	 *
	 * @param enabled whether the track is enabled.
	 * @param source the source to used while this track capture frames.
	 * @param name The name of this track.
	 */
	public LocalVideoTrack(boolean enabled, VideoCapturerSource source, String name) {
		initialize(enabled, source, name, null);
	}

	/**
	 * Constructor of LocalVideoTrack.
	 *
	 * @param enabled whether the track is enabled.
	 * @param source the source to used while this track capture frames.
	 * @param name The name of this track.
	 * @param constraints the video constraints to used while this track capture frames.
	 */
	public LocalVideoTrack(boolean enabled, VideoCapturerSource source, String name, VideoConstraints constraints) {
		initialize(enabled, source, name, constraints);
	}

	private void addSink(VideoRenderer renderer) {
		this.webrtcTrack.addSink(renderer);
	}

	private void addAllSinks(org.webrtc.VideoTrack videoTrack) {
		for (VideoRenderer renderer : renderers) {
			videoTrack.addSink(renderer);
		}
	}
	private void removeSink(VideoRenderer renderer) {
		this.webrtcTrack.removeSink(renderer);
	}
	private void setTrackEnabled(boolean enable) {
		this.webrtcTrack.setEnabled(enable);
	}

	private void initialize(boolean enabled, VideoCapturerSource source, String name, VideoConstraints constraints) {
		this.enabled = enabled;
		// The cast requires the source to be a CapturerWrapper; any other VideoCapturerSource
		// throws ClassCastException here.
		this.capturer = (CapturerWrapper) source;
		this.name = name;
		// A null constraints argument falls back to the builder defaults, whose resolution
		// enable(true) uses.
		this.constraints = (constraints == null) ? new VideoConstraints.Builder().build()
		                                         : constraints;
	}
	/**
	 * Detaches and clears every renderer, then disposes the capturer; both end up null, so a
	 * second call does nothing.
	 */
	void releaseCapturer() {
		if (this.renderers != null && !this.renderers.isEmpty()) {
			for (VideoRenderer renderer : this.renderers) {
				if (this.webrtcTrack != null) {
					this.webrtcTrack.removeSink(renderer);
				}
				renderer.setTarget(null);
			}
			this.renderers.clear();
			this.renderers = null;
		}
		if (this.capturer != null) {
			this.capturer.dispose();
			this.capturer = null;
		}
	}

	@Override
	public void addRenderer(VideoRenderer renderer) {
		LOGGER.debug("addRenderer");
		// Duplicates are ignored. Without a WebRTC track the renderer is only stored, and
		// attachTrack connects it later on the executor.
		if (!this.renderers.contains(renderer)) {
			this.renderers.add(renderer);
			if (this.webrtcTrack != null) {
				this.executor.execute(() -> this.addSink(renderer));
			}
		}
	}

	void attachTrack(org.webrtc.VideoTrack videoTrack, ExecutorService executor, VideoEnabledListener listener) {
		LOGGER.debug("initInternalVideoTrack, name: " + this.name);
		this.webrtcTrack = videoTrack;
		this.webrtcTrack.setEnabled(this.enabled);
		this.executor = executor;
		this.listener = listener;
		if (!this.renderers.isEmpty()) {
			this.executor.execute(() -> this.addAllSinks(videoTrack));
		}
	}

	@Override
	public void enable(boolean enabled) {
		if (this.webrtcTrack == null) {
			return;
		}
		this.executor.execute(() -> this.setTrackEnabled(enabled));
		if (this.listener != null) {
			this.listener.onEnabledChanged(this.getName(), enabled);
		}
		// Capture starts or stops on the calling thread, unlike the track flag, which changes on
		// the executor.
		if (this.capturer != null) {
			try {
				if (enabled) {
					// The frame rate is fixed at 30 whatever the constraints say; only width and
					// height come from the constraints.
					this.capturer.startCapture(constraints.getResolution().width, constraints.getResolution().height, 30);
				} else {
					this.capturer.stopCapture();
				}
			} catch (InterruptedException e) {
				// An interrupted start or stop is only logged; the track flag and the listener
				// have already been updated.
				LOGGER.error("" + e);
			}
		}
	}

	VideoCapturer getCapturer() {
		return capturer != null ? capturer.getCapturer() : null;
	}

	/**
	 * Returns the name of this track.
	 *
	 * @return the name of this track.
	 */
	public String getName() {
		return name;
	}

	org.webrtc.VideoTrack getWebrtcTrack() {
		return webrtcTrack;
	}

	@Override
	public boolean isEnabled() {
		if (this.webrtcTrack == null) {
			return false;
		}
		return this.webrtcTrack.enabled();
	}

	@Override
	public void removeRenderer(VideoRenderer renderer) {
		LOGGER.debug("removeRenderer");
		if (this.renderers.contains(renderer)) {
			this.renderers.remove(renderer);
			if (this.webrtcTrack != null) {
				this.executor.execute(() -> removeSink(renderer));
			}
		}
	}
}
