package com.zendavel.rtc.room;

import java.util.List;

/**
 * The parameters used to connect to a room.
 */
public class ConnectParameters {
	/**
	 * The builder for {@link ConnectParameters}.
	 */
	public static class Builder {
		/**
		 * Defaults when a setter is never called: OPUS, H264 and BALANCED. Both bitrates default
		 * to 0 and the event log option to null.
		 */
		private AudioCodec audioCodec = AudioCodec.OPUS;
		private VideoCodec videoCodec = VideoCodec.H264;
		private int maxVideoBitrate = 0;
		private int startAudioBitrate = 0;
		private RtcEventLogOption rtcEventLogOption;
		private DegradationPreference degradationPreference = DegradationPreference.BALANCED;
		/**
		 * Null means that kind of track was not set; a non-null list must hold at least one track,
		 * checked in build().
		 */
		private List<LocalAudioTrack> audioTracks = null;
		private List<LocalVideoTrack> videoTracks = null;
		private List<LocalDataTrack> dataTracks = null;
		/**
		 * The token is fixed at construction but is validated only in build(), not here.
		 */
		private final String token;
		private String baseUrl;

		public Builder(String token) {
			this.token = token;
		}

		/**
		 * Sets the local audio tracks. If set, the list must not be empty.
		 *
		 * @param audioTracks the local audio tracks.
		 * @return this builder.
		 */
		public Builder audioTracks(List<LocalAudioTrack> audioTracks) {
			this.audioTracks = audioTracks;
			return this;
		}

		/**
		 * Sets the base url of the server.
		 *
		 * @param baseUrl the base url of the server.
		 * @return This builder.
		 */
		public Builder baseUrl(String baseUrl) {
			this.baseUrl = baseUrl;
			return this;
		}

		/**
		 * Builds a {@link ConnectParameters}.
		 *
		 * @return a new {@link ConnectParameters}.
		 */
		public ConnectParameters build(){
			// Token checks run first, so a missing token is reported before any track list error.
			// Null gives NullPointerException; empty gives IllegalArgumentException.
			if (this.token == null) {
				throw new NullPointerException("Token must not be null.");
			}
			if (this.token.isEmpty()) {
				throw new IllegalArgumentException("Token must not be empty.");
			}
			// An empty list is rejected rather than treated as absent; pass null to leave out a
			// kind of track.
			if (this.audioTracks != null && this.audioTracks.isEmpty()) {
				throw new IllegalArgumentException("Audio tracks must not be empty.");
			}
			if (this.videoTracks != null && this.videoTracks.isEmpty()) {
				throw new IllegalArgumentException("Video tracks must not be empty.");
			}
			if (this.dataTracks != null && this.dataTracks.isEmpty()) {
				throw new IllegalArgumentException("Data tracks must not be empty.");
			}
			// baseUrl, codecs, bitrates, degradation preference and the log option are not
			// checked, so null or any int value passes through unchanged.
			return new ConnectParameters(this);
		}

		/**
		 * Sets the local data tracks. If set, the list must not be empty.
		 */
		public Builder dataTracks(List<LocalDataTrack> dataTracks) {
			this.dataTracks = dataTracks;
			return this;
		}

		/**
		 * Sets the degradation preference for the local stream.
		 * Default to {@link DegradationPreference#BALANCED}.
		 *
		 * @param degradationPreference The degradation preference for the local stream.
		 * @return This builder.
		 */
		public Builder degradationPreference(DegradationPreference degradationPreference) {
			this.degradationPreference = degradationPreference;
			return this;
		}

		/**
		 * Sets the maximum video bitrate for the local stream.
		 *
		 * @param maxVideoBitrate The maximum video bitrate.
		 * @return This builder.
		 */
		public Builder maxVideoBitrate(int maxVideoBitrate) {
			this.maxVideoBitrate = maxVideoBitrate;
			return this;
		}

		/**
		 * Sets the preferred audio codec for the local stream. The default value is {@link AudioCodec#OPUS}.
		 *
		 * @param audioCodec The preferred audio codec for the local stream.
		 * @return This builder.
		 */
		public Builder preferredAudioCodec(AudioCodec audioCodec) {
			this.audioCodec = audioCodec;
			return this;
		}

		/**
		 * Sets the preferred video codec for the local stream. The default value is {@link VideoCodec#H264}.
		 *
		 * @param videoCodec The preferred video codec for the local stream.
		 * @return This builder.
		 */
		public Builder preferredVideoCodec(VideoCodec videoCodec) {
			this.videoCodec = videoCodec;
			return this;
		}

		/**
		 * Sets the log action of WebRTC event.
		 *
		 * @param rtcEventLogOption The event log option.
		 * @return This builder.
		 */
		public Builder rtcEventLogOption(RtcEventLogOption rtcEventLogOption) {
			this.rtcEventLogOption = rtcEventLogOption;
			return this;
		}

		/**
		 * Sets the start audio bitrate for the local stream.
		 *
		 * @param startAudioBitrate The start audio bitrate.
		 * @return This builder.
		 */
		public Builder startAudioBitrate(int startAudioBitrate) {
			this.startAudioBitrate = startAudioBitrate;
			return this;
		}

		/**
		 * Sets the local video tracks. If set, the list must not be empty.
		 *
		 * @param videoTracks the local video tracks.
		 * @return This builder.
		 */
		public Builder videoTracks(List<LocalVideoTrack> videoTracks) {
			this.videoTracks = videoTracks;
			return this;
		}
	}

	/**
	 * Every field is final and set only from a Builder that passed the checks in build().
	 */
	private final String token;
	private final AudioCodec audioCodec;
	private final VideoCodec videoCodec;
	private final int maxVideoBitrate;
	private final int startAudioBitrate;
	private final DegradationPreference degradationPreference;
	private final RtcEventLogOption rtcEventLogOption;
	private final List<LocalAudioTrack> audioTracks;
	private final List<LocalVideoTrack> videoTracks;
	private final List<LocalDataTrack> dataTracks;
	private final String baseUrl;

	/**
	 * The track lists are stored by reference, so later changes to the caller's lists show through
	 * the getters.
	 */
	private ConnectParameters(Builder builder) {
		this.token = builder.token;
		this.audioCodec = builder.audioCodec;
		this.videoCodec = builder.videoCodec;
		this.maxVideoBitrate = builder.maxVideoBitrate;
		this.startAudioBitrate = builder.startAudioBitrate;
		this.degradationPreference = builder.degradationPreference;
		this.audioTracks = builder.audioTracks;
		this.videoTracks = builder.videoTracks;
		this.dataTracks = builder.dataTracks;
		this.rtcEventLogOption = builder.rtcEventLogOption;
		this.baseUrl = builder.baseUrl;
	}

	public String getToken() {
		return token;
	}

	public AudioCodec getAudioCodec() {
		return audioCodec;
	}

	public VideoCodec getVideoCodec() {
		return videoCodec;
	}

	public int getMaxVideoBitrate() {
		return maxVideoBitrate;
	}

	public int getStartAudioBitrate() {
		return startAudioBitrate;
	}

	public DegradationPreference getDegradationPreference() {
		return degradationPreference;
	}

	public List<LocalAudioTrack> getAudioTracks() {
		return audioTracks;
	}

	public List<LocalVideoTrack> getVideoTracks() {
		return videoTracks;
	}

	public List<LocalDataTrack> getDataTracks() {
		return dataTracks;
	}

	public RtcEventLogOption getRtcEventLogOption() {
		return rtcEventLogOption;
	}

	public String getBaseUrl() {
		return baseUrl;
	}
}
