package com.zendavel.rtc.room;

import java.util.List;

/**
 * The logging listener for WebRTC internal events.
 */
public interface Listener$RtcEventLogListener {
	/**
	 * The callback invoked when WebRTC internal events occurred.
	 *
	 * @param materials The list of logged internal events.
	 */
	void onDispatch(List<RtcEventLogData> materials);
}
