/*
 * Holds one sample of sender-side audio statistics: SenderStats keeps the shared sender fields and
 * this class adds audio level and jitter. Values come either as numbers or as text, which the
 * second constructor parses and reorders before delegating to the first; toString renders every
 * field as a JSON-shaped string.
 */
package com.zendavel.rtc.room;

/**
 * The statistics data of the local audio.
 */
public class LocalAudioStats extends SenderStats {
	/**
	 * The value of audioLevel metrics.
	 */
	public final int audioLevel;
	/**
	 * The value of jitter metrics.
	 */
	public final int jitter;

	LocalAudioStats(String id, int packetsLost, String codec, double timestamp, long bytesSent, int packetsSent, long roundTripTime, int audioLevel, int jitter) {
		super(id, packetsLost, codec, timestamp, bytesSent, packetsSent, roundTripTime);
		this.audioLevel = audioLevel;
		this.jitter = jitter;
	}

	/**
	 * From a legacy report's text values, in the order StatsReportConverter passes them.
	 */
	LocalAudioStats(String id, String packetsLost, String codec, double timestamp, String bytesSent, String packetsSent, String jitter, String roundTripTime, String audioLevel) {
		// The text form takes jitter before roundTripTime and audioLevel last, so the arguments
		// are reshuffled into the numeric order here; null or non-numeric text makes parseInt or
		// parseLong throw NumberFormatException.
		this(id, Integer.parseInt(packetsLost), codec, timestamp, Long.parseLong(bytesSent), Integer.parseInt(packetsSent),
				Long.parseLong(roundTripTime), Integer.parseInt(audioLevel), Integer.parseInt(jitter));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Every value, numbers included, is quoted, so a jitter of 5 appears as "jitter":"5".
		sb.append("{\"LocalAudioStats\": {");
		sb.append("\"id\":\"").append(this.id).append("\" ");
		sb.append(", \"packetsLost\":\"").append(this.packetsLost).append("\" ");
		sb.append(", \"codec\":\"").append(this.codec).append("\" ");
		sb.append(", \"timestamp\":\"").append(this.timestamp).append("\" ");
		sb.append(", \"bytesSent\":\"").append(this.bytesSent).append("\" ");
		sb.append(", \"packetsSent\":\"").append(this.packetsSent).append("\" ");
		sb.append(", \"roundTripTime\":\"").append(this.roundTripTime).append("\" ");
		sb.append(", \"audioLevel\":\"").append(this.audioLevel).append("\" ");
		sb.append(", \"jitter\":\"").append(this.jitter).append("\"}}");
		return sb.toString();
	}
}
