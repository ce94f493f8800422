/*
 * Derives transport-level rates from successive RTCStatsReport snapshots. It keeps the previous
 * call's timestamp and byte totals, so one instance should follow one connection and be called in
 * time order. Each call walks all stats entries: the transport entry yields current and average
 * bitrates plus the selected candidate pair's available bitrate and candidate types, while video
 * inbound/outbound entries feed the packet counters behind the loss and retransmit rates.
 */
package com.zendavel.rtc.room;

import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

public class TransportStatsParser {
    private static final RtcLogger logger = RtcLogger.getInstance(TransportStatsParser.class);

    /**
     * Both are zero until the first call ends; firstTimestamp is set only once, lastTimestamp
     * after every call.
     */
    private long firstTimestamp;
    private long lastTimestamp;
    /**
     * Cumulative byte totals taken from the transport entry on the most recent call.
     */
    private long lastBytesSent;
    private long lastBytesReceived;
    /**
     * Running sum and count of valid available-outgoing-bitrate samples, used to give a mean over
     * the object's lifetime.
     */
    private int  sampleCount;
    /**
     * Each call adds the values read from the report to these counters.
     */
    private long packetsReceived;
    private long packetsLost;
    private long packetsSent;
    private long packetsRetransmitted;
    private double sumAvailableOutgoingBitrate;

    /**
     * Gives "candidateType/networkType", for example "srflx/wifi", or just the candidate type when
     * the network type is absent; a missing candidate type shows as "null".
     */
    private String describeCandidate(RTCStats candidateStats) {
        if(candidateStats == null) {
            return null;
        }
        Map<String,Object> candidateMember = candidateStats.getMembers();
        String ret = null;
        Object candidateTypeObj = candidateMember.get("candidateType");
        Object networkTypeObj = candidateMember.get("networkType");
        if(networkTypeObj != null) {
            ret = candidateTypeObj + "/" + networkTypeObj;
        } else {
            ret = candidateTypeObj + "";
        }
        return ret;
    }

    public TransportStats getTransportStats(RTCStatsReport rtcStatsReport, StatsReport statsReport) {
        // Read once so that every rate in this call uses the same instant.
        long currentTimestamp = System.currentTimeMillis();

        TransportStats transportStats = null;
        try {
            transportStats = new TransportStats();
            transportStats.statsReport = statsReport;

            for(RTCStats rtcStats : rtcStatsReport.getStatsMap().values()) {
                Map<String, Object> statsMember = rtcStats.getMembers();
                if ("transport".equals(rtcStats.getType())) {
                    // The old totals are saved first because the deltas below need them after the
                    // fields are overwritten.
                    long previousBytesSend = this.lastBytesSent;
                    long previousBytesReceived = this.lastBytesReceived;
                    try {
                        // Mark the bandwidth statistics of transmission and receiving
                        this.lastBytesSent = Long.parseLong(statsMember.get("bytesSent") + "");
                        this.lastBytesReceived = Long.parseLong(statsMember.get("bytesReceived") + "");
                    } catch (NumberFormatException nfe) {
                    }

                    // Calculate the bandwidth statistics of transmission and receiving
                    if (this.lastTimestamp <= 0) {
                        // Timestamp doesn't exist
                        transportStats.currentInboundBitrate = 0;
                        transportStats.currentOutboundBitrate = 0;
                    } else {
                        // Timestamp exists
                        transportStats.currentInboundBitrate = ((this.lastBytesReceived - previousBytesReceived) << 3) * 1000 / (currentTimestamp - this.lastTimestamp);
                        transportStats.currentOutboundBitrate = ((this.lastBytesSent - previousBytesSend) << 3) * 1000 / (currentTimestamp - this.lastTimestamp);
                    }

                    // Calculate the average bandwidth statistics of transmission and receiving
                    if (this.firstTimestamp <= 0) {
                        // On the first call there is no start time, so the average equals the
                        // current rate, which is zero.
                        transportStats.averageInboundBitrate = transportStats.currentInboundBitrate;
                        transportStats.averageOutboundBitrate = transportStats.currentOutboundBitrate;
                    } else {
                        // Uses total bytes since the connection began over the time since the
                        // first call. For example, 500000 bytes over 4000 ms gives
                        // 500000×8×1000/4000 = 1,000,000 bits/s.
                        transportStats.averageInboundBitrate = ((this.lastBytesReceived) << 3) * 1000 / (currentTimestamp - this.firstTimestamp);
                        transportStats.averageOutboundBitrate = ((this.lastBytesSent) << 3) * 1000 / (currentTimestamp - this.firstTimestamp);
                    }

                    // When the member is absent, the lookup key is "null" and normally finds
                    // nothing, so the whole candidate-pair block is skipped.
                    String id = statsMember.get("selectedCandidatePairId") + "";
                    RTCStats candidatePairStats = rtcStatsReport.getStatsMap().get(id);

                    if (candidatePairStats != null) {
                        Map<String, Object> candidatePairStatsMember = candidatePairStats.getMembers();

                        // Mark the available Outgoing Bitrate
                        double currentAvailableOutgoingBitrate = -1;
                        try {
                            currentAvailableOutgoingBitrate = Double.parseDouble(candidatePairStatsMember.get("availableOutgoingBitrate") + "");
                        } catch (NumberFormatException nfe) {
                        }

                        RTCStats localCandidateStats = rtcStatsReport.getStatsMap().get(candidatePairStatsMember.get("localCandidateId") + "");
                        RTCStats remoteCandidateStats = rtcStatsReport.getStatsMap().get(candidatePairStatsMember.get("remoteCandidateId") + "");

                        // Calculate the sample times and the sum of all bitrates
                        if (currentAvailableOutgoingBitrate >= 0) {
                            this.sampleCount += 1;
                            this.sumAvailableOutgoingBitrate += currentAvailableOutgoingBitrate;
                        }

                        // Calculate the outgoing average bitrate
                        if (this.sampleCount > 0) {
                            // Until a valid sample arrives, the average keeps its default value.
                            transportStats.averageOutgoingBitrate = this.sumAvailableOutgoingBitrate / this.sampleCount;
                        }
                        transportStats.availableOutgoingBitrate = currentAvailableOutgoingBitrate;
                        transportStats.localType = describeCandidate(localCandidateStats);
                        transportStats.remoteType = describeCandidate(remoteCandidateStats);
                    }
                } else if ("inbound-rtp".equals(rtcStats.getType()) && "video".equals(statsMember.get("mediaType"))) {
                    try {
                        // Only video streams are counted; audio RTP entries do not affect these
                        // counters.
                        this.packetsReceived = this.packetsReceived + Long.parseLong(statsMember.get("packetsReceived") + "");
                    } catch (NumberFormatException nfe) {
                    }
                    try {
                        this.packetsLost += Long.parseLong(statsMember.get("packetsLost") + "");
                    } catch (NumberFormatException nfe) {
                    }
                } else if ("outbound-rtp".equals(rtcStats.getType()) && "video".equals(statsMember.get("mediaType"))) {
                    try {
                        this.packetsSent += Long.parseLong(statsMember.get("packetsSent")  + "");
                    } catch (NumberFormatException nfe) {
                    }
                    try {
                        this.packetsRetransmitted += Long.parseLong(statsMember.get("retransmittedPacketsSent")  + "");
                    } catch (NumberFormatException nfe) {
                    }
                }

                //calculate packetsLostRate
                transportStats.packetsLostRate = (float)this.packetsLost / (float)this.packetsReceived;

                //calculate packetsRetransmittedRate
                transportStats.packetsRetransmittedRate  = (float)this.packetsRetransmitted / (float)this.packetsSent;
            }


        } finally {
            // Runs even when the loop throws, so the next call still measures from this instant.
            if (this.firstTimestamp <= 0) {
                this.firstTimestamp = currentTimestamp;
            }
            this.lastTimestamp = currentTimestamp;
        }

        return transportStats;
    }

}
