package com.zendavel.rtc.room;

/**
 * The statistics data of a candidate pair.
 */
public class IceCandidatePairStats {
	/**
	 * The identifier of local candidate.
	 */
	public final String localCandidateId;
	/**
	 * The identifier of remote candidate.
	 */
	public final String remoteCandidateId;
	/**
	 * The value of roundTripTime metrics.
	 */
	public final double currentRoundTripTime;
	/**
	 * The value of activeCandidatePair metrics.
	 */
	public final boolean activeCandidatePair;

	/**
	 * Package-private constructor: instances are created only inside this package, and every field
	 * is final once constructed.
	 */
	IceCandidatePairStats(String localCandidateId, String remoteCandidateId, double currentRoundTripTime, boolean activeCandidatePair) {
		this.localCandidateId = localCandidateId;
		this.remoteCandidateId = remoteCandidateId;
		this.currentRoundTripTime = currentRoundTripTime;
		this.activeCandidatePair = activeCandidatePair;
	}

	/**
	 * From a legacy report's text values, the round-trip time in milliseconds.
	 */
	IceCandidatePairStats(String localCandidateId, String remoteCandidateId, String roundTripTimeMs, boolean activeCandidatePair) {
		this(localCandidateId, remoteCandidateId, roundTripTimeMs == null ? 0 : Double.parseDouble(roundTripTimeMs), activeCandidatePair);
	}
}
