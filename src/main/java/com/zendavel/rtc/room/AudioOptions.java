package com.zendavel.rtc.room;

/**
 * The audio constraints for a {@link LocalAudioTrack}.
 */
public class AudioOptions {

	/**
	 * Builder for {@link AudioOptions}.
	 */
	public static class Builder {
		/**
		 * All four processing options default to enabled, so a plain new Builder().build() turns
		 * every one on.
		 */
		private boolean echoCancellation = true;
		private boolean autoGainControl = true;
		private boolean highPassFilter = true;
		private boolean noiseSuppression = true;

		public Builder() {
		}

		/**
		 * Sets the automatic gain control.
		 * The default value is {@code true}.
		 *
		 * @param autoGainControl Set {@code true} to enable the automatic gain control, or
		 *                        {@code false} to disable it.
		 * @return This builder.
		 */
		public Builder autoGainControl(boolean autoGainControl) {
			this.autoGainControl = autoGainControl;
			return this;
		}

		/**
		 * Builds a {@link AudioOptions}.
		 *
		 * @return a {@link AudioOptions} to be used for a {@link LocalAudioTrack}.
		 */
		public AudioOptions build() {
			// The builder can be reused; later setter calls only affect options built afterwards.
			return new AudioOptions(this);
		}

		/**
		 * Sets the echo cancellation, which results on the other end not receiving an echo of your own voice.
		 * The default value is {@code true}.
		 *
		 * @param echoCancellation Set {@code true} to enable the echo cancellation, or
		 *                         {@code false} to disable it.
		 * @return This builder.
		 */
		public Builder echoCancellation(boolean echoCancellation) {
			this.echoCancellation = echoCancellation;
			return this;
		}

		/**
		 * Sets the high-pass filter which prevents unwanted low frequencies from being picked up
		 * by the microphone.
		 * The default value is {@code true}.
		 *
		 * @param highPassFilter Set {@code true} to enable the high-pass filter, or
		 *                       {@code false} to disable it.
		 * @return This builder.
		 */
		public Builder highPassFilter(boolean highPassFilter) {
			this.highPassFilter = highPassFilter;
			return this;
		}

		/**
		 * Sets the noise suppression.
		 * The default value is {@code true}.
		 *
		 * @param noiseSuppression Set {@code true} to enable the noise suppression, or
		 *                         {@code false} to disable it.
		 * @return This builder.
		 */
		public Builder noiseSuppression(boolean noiseSuppression) {
			this.noiseSuppression = noiseSuppression;
			return this;
		}
	}

	/**
	 * Final fields make each built instance a fixed snapshot of the builder at the time build()
	 * was called.
	 */
	public final boolean echoCancellation;
	public final boolean autoGainControl;
	public final boolean highPassFilter;
	public final boolean noiseSuppression;

	/**
	 * Values are copied here, so changing the builder afterwards does not alter options already
	 * built.
	 */
	private AudioOptions(Builder builder) {
		echoCancellation = builder.echoCancellation;
		autoGainControl = builder.autoGainControl;
		highPassFilter = builder.highPassFilter;
		noiseSuppression = builder.noiseSuppression;
	}
}
