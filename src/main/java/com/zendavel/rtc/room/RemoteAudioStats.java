/*
 * Holds one sample of receiver-side audio statistics: ReceivedStats keeps the shared fields and
 * this class adds audio level and jitter. Values come either as numbers or as text that the second
 * constructor parses and reorders; toString renders them as a JSON-shaped string.
 */
package com.zendavel.rtc.room;

/**
 * The statistics data of the remote audio.
 */
public class RemoteAudioStats extends ReceivedStats {
	/**
	 * The value of audioLevel metrics.
	 */
	public final int audioLevel;
	/**
	 * The value of jitter metrics.
	 */
	public final int jitter;

	RemoteAudioStats(String id, int packetsLost, String codec, double timestamp, long bytesReceived, int packetsReceived, int audioLevel, int jitter) {
		super(id, packetsLost, codec, timestamp, bytesReceived, packetsReceived);
		this.audioLevel = audioLevel;
		this.jitter = jitter;
	}

	/**
	 * From a legacy report's text values, in the order StatsReportConverter passes them.
	 */
	RemoteAudioStats(String id, String packetsReceived, String codec, double timestamp, String bytesReceived, String packetsLost, String jitter, String audioLevel) {
		// The text form takes packetsReceived second and packetsLost sixth, the reverse of the
		// numeric form, so the two are swapped here; null or non-numeric text throws
		// NumberFormatException.
		this(id, Integer.parseInt(packetsLost), codec, timestamp, Long.parseLong(bytesReceived), Integer.parseInt(packetsReceived),
				Integer.parseInt(audioLevel), Integer.parseInt(jitter));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"RemoteAudioStats\": {");
		sb.append("\"id\":\"").append(this.id).append("\" ");
		sb.append(", \"packetsLost\":\"").append(this.packetsLost).append("\" ");
		sb.append(", \"codec\":\"").append(this.codec).append("\" ");
		sb.append(", \"timestamp\":\"").append(this.timestamp).append("\" ");
		sb.append(", \"bytesReceived\":\"").append(this.bytesReceived).append("\" ");
		sb.append(", \"packetsReceived\":\"").append(this.packetsReceived).append("\" ");
		sb.append(", \"audioLevel\":\"").append(this.audioLevel).append("\" ");
		// Only this last field closes both braces, so any field added later must be appended
		// before it.
		sb.append(", \"jitter\":\"").append(this.jitter).append("\"}}");
		return sb.toString();
	}
}
