package com.zendavel.rtc.room;

/**
 * The statistics data of an ICE candidate.
 */
public class IceCandidateStats {
	/**
	 * The identifier of the candidate.
	 */
	public final String transportId;
	/**
	 * Whether the candidate is the remote peer's.
	 */
	public final boolean isRemote;
	public final String ip;
	public final int port;
	public final String protocol;
	/**
	 * host, srflx, prflx or relay.
	 */
	public final String candidateType;
	/**
	 * wifi, cellular, ethernet, ... or null when unknown.
	 */
	public final String networkType;
	public final long priority;

	IceCandidateStats(String transportId, Boolean isRemote, String ip, Integer port, String protocol, String candidateType, String networkType) {
		this.transportId = transportId;
		this.isRemote = isRemote != null && isRemote;
		this.ip = ip;
		this.port = port != null ? port : 0;
		this.protocol = protocol;
		this.candidateType = candidateType;
		this.networkType = networkType;
		this.priority = 0;
	}

	/**
	 * From a legacy candidate report, which is not told apart by side here: it counts as local.
	 */
	IceCandidateStats(String transportId, String ip, int port, long priority, String candidateType, String protocol, String networkType) {
		this.transportId = transportId;
		this.isRemote = false;
		this.ip = ip;
		this.port = port;
		this.protocol = protocol;
		this.candidateType = candidateType;
		this.networkType = networkType;
		this.priority = priority;
	}
}
