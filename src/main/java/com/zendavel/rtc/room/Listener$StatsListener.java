package com.zendavel.rtc.room;

/**
 * A listener for receiving statistical information from the room object.
 */
public interface Listener$StatsListener {
	/**
	 * The callback gets periodical statistical info of the local and remote medias.
	 *
	 * @param statsReport The statistics data of the local and remote medias.
	 */
	void onStats(StatsReport statsReport);

	/**
	 * The callback gets the change of quality limitation.
	 *
	 * @param reason The quality limitation reason.
	 */
	void onQualityLimitation(String reason);

	/**
	 * A callback which gets the statistics of the transport.
	 *
	 * @param transportStats The statistics data of the transport.
	 */
	void onTransportStats(TransportStats transportStats);
}
