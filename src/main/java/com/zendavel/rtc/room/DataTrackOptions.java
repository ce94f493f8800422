/*
 * Immutable data channel options set through a fluent builder, whose build copies the three
 * builder values into package-private final fields.
 */
package com.zendavel.rtc.room;

/**
 * The options for a data channel.
 */
public class DataTrackOptions {

	public static class Builder {
		private boolean ordered = true;
		/**
		 * Both numeric limits default to -1, and build passes that value through unchanged unless
		 * a setter replaced it.
		 */
		private int maxPacketLifeTime = -1;
		private int maxRetransmits = -1;

		public DataTrackOptions build() {
			return new DataTrackOptions(this);
		}

		public Builder maxPacketLifeTime(int maxPacketLifeTime) {
			this.maxPacketLifeTime = maxPacketLifeTime;
			return this;
		}

		public Builder maxRetransmits(int retransmits) {
			this.maxRetransmits = retransmits;
			return this;
		}

		public Builder ordered(boolean ordered) {
			this.ordered = ordered;
			return this;
		}
	}

	final boolean ordered;
	final int maxPacketLifeTime;
	final int maxRetransmits;

	private DataTrackOptions(Builder builder) {
		this.ordered = builder.ordered;
		this.maxPacketLifeTime = builder.maxPacketLifeTime;
		this.maxRetransmits = builder.maxRetransmits;
	}
}
