package com.zendavel.rtc.room;

/**
 * Represents types of preferred audio codec.
 *
 * @see ConnectParameters.Builder#preferredAudioCodec
 */
public enum AudioCodec {
	/**
	 * Use OPUS as the preferred audio codec.
	 */
	OPUS("OPUS"),
	/**
	 * Use ISAC as the preferred audio codec.
	 */
	ISAC("ISAC");

	private final String codecName;

	AudioCodec(String codecName) {
		this.codecName = codecName;
	}

	/**
	 * Returns the name given to the constructor, which is spelled the same as the constant for
	 * both values.
	 */
	@Override
	public String toString() {
		return codecName;
	}
}
