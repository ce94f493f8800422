package com.zendavel.rtc.room;

import org.webrtc.VideoCapturer;

/**
 * The capture settings of a local video track.
 */
public class VideoConstraints {

	public static class Builder {
		/**
		 * Defaults when a setter is never called: VGA at 30 frames per second.
		 */
		private int fps = 30;
		private Resolution resolution = Resolution.VGA;

		public Builder fps(int fps) {
			this.fps = fps;
			return this;
		}

		public Builder resolution(Resolution resolution) {
			this.resolution = resolution;
			return this;
		}

		public VideoConstraints build() {
			return new VideoConstraints(this);
		}
	}

	private final int fps;
	private final Resolution resolution;
	/**
	 * The capturer the constraints were applied to; none is set through the builder.
	 */
	private VideoCapturer capturer;

	private VideoConstraints(Builder builder) {
		this.fps = builder.fps;
		this.resolution = builder.resolution;
	}

	public int getFps() {
		return fps;
	}

	public Resolution getResolution() {
		return resolution;
	}

	/**
	 * The width and height to capture at, the same as getResolution().
	 */
	public Resolution getDimensions() {
		return resolution;
	}

	VideoCapturer getCapturer() {
		return capturer;
	}
}
