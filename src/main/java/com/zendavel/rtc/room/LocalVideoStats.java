package com.zendavel.rtc.room;

/**
 * The statistics data of the local video.
 */
public class LocalVideoStats extends SenderStats {
	/**
	 * The resolution of the captured video.
	 */
	public final String captureResolution;
	/**
	 * The frame rate of the captured video.
	 */
	public final int captureFrameRate;
	/**
	 * The resolution of the sent video.
	 */
	public final String resolution;
	/**
	 * The frame rate of the sent video.
	 */
	public final int frameRate;

	/**
	 * The first seven arguments go to SenderStats; the capture fields describe the source, while
	 * resolution and frameRate describe the sent stream.
	 */
	LocalVideoStats(String id, int packetsLost, String codec, double timestamp, long bytesSent, int packetsSent, long roundTripTime, String captureResolution, int captureFrameRate, String resolution, int frameRate) {
		super(id, packetsLost, codec, timestamp, bytesSent, packetsSent, roundTripTime);
		this.captureResolution = captureResolution;
		this.captureFrameRate = captureFrameRate;
		this.resolution = resolution;
		this.frameRate = frameRate;
	}

	/**
	 * From a legacy report's text values, in the order StatsReportConverter passes them.
	 */
	LocalVideoStats(String id, String packetsLost, String codec, double timestamp, String bytesSent, String packetsSent, String roundTripTime, String captureResolution, String frameRateSent, String resolution, String frameRateInput) {
		this(id, Integer.parseInt(packetsLost), codec, timestamp, Long.parseLong(bytesSent), Integer.parseInt(packetsSent),
				Long.parseLong(roundTripTime), captureResolution, Integer.parseInt(frameRateInput), resolution, Integer.parseInt(frameRateSent));
	}

	@Override
	public String toString() {
		// Every value is written quoted, numbers included, e.g. "frameRate":"30"; the resolution
		// strings are appended as stored.
		StringBuilder sb = new StringBuilder();
		sb.append("{\"LocalVideoStats\": {");
		sb.append("\"id\":\"").append(this.id).append("\" ");
		sb.append(", \"packetsLost\":\"").append(this.packetsLost).append("\" ");
		sb.append(", \"codec\":\"").append(this.codec).append("\" ");
		sb.append(", \"timestamp\":\"").append(this.timestamp).append("\" ");
		sb.append(", \"bytesSent\":\"").append(this.bytesSent).append("\" ");
		sb.append(", \"packetsSent\":\"").append(this.packetsSent).append("\" ");
		sb.append(", \"roundTripTime\":\"").append(this.roundTripTime).append("\" ");
		sb.append(", \"captureResolution\":\"").append(this.captureResolution).append("\" ");
		sb.append(", \"captureFrameRate\":\"").append(this.captureFrameRate).append("\" ");
		sb.append(", \"resolution\":\"").append(this.resolution).append("\" ");
		sb.append(", \"frameRate\":\"").append(this.frameRate).append("\"}}");
		return sb.toString();
	}
}
