package com.zendavel.rtc.room;

/**
 * The property that specifies how WebRTC should behave
 * when bandwidth is constrained and it's necessary to lower
 * the quality or framerate.
 */
public enum DegradationPreference {
	/**
	 * Do not limit bandwidth.
	 */
	DISABLE,
	/**
	 * Limit bandwidth by degrading resolution.
	 */
	MAINTAIN_FRAMERATE,
	/**
	 * Limit bandwidth by degrading framerate.
	 */
	MAINTAIN_RESOLUTION,
	/**
	 * Try to strike a balance between both.
	 */
	BALANCED
}
