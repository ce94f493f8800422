package com.zendavel.rtc.room;

/**
 * A listener for camera switch result.
 */
public interface Listener$CameraSwitchListener {
	/**
	 * The method will be called after switch the camera is finished.
	 *
	 * @param isCameraFront {@code true} if and only if the camera which switched to is front
	 *                            camera.
	 */
	void onCameraSwitchDone(boolean isCameraFront);

	/**
	 * The method will be called if failed to switch the camera.
	 *
	 * @param errorDescription The description of failure info of switching camera.
	 */
	void onCameraSwitchError(String errorDescription);
}
