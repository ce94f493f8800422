/*
 * Turns one batch of legacy WebRTC stats reports into a StatsReport for a given peer and track.
 * The batch goes into a fresh ConnectionStatsCollector, and each audio and video send/receive
 * entry, candidate pair and candidate it yields is copied into a matching stats object added to
 * the report. The quality level is computed last from the filled report. Any exception is logged
 * and null is returned instead of a partial report.
 */
package com.zendavel.rtc.room;

class StatsReportConverter {
    private static final RtcLogger logger = RtcLogger.getInstance(StatsReportConverter.class);

    /**
     * Callers must handle a null result, which is what any failure during conversion produces.
     */
    static StatsReport convert(String peerId, String trackName, org.webrtc.StatsReport[] updatedReports) {
        try {
            StatsReport statsReport = new StatsReport(peerId, trackName);
            // A new collector per call means nothing carries over between calls; every value comes
            // from this one batch.
            ConnectionStatsCollector statsCollector = new ConnectionStatsCollector();
            statsCollector.update(updatedReports);
            MediaStatsCollector mediaStats = statsCollector.getMediaStats();
            // One timestamp is shared by every entry built below, so all stats in the report line
            // up in time.
            double timestamp = statsCollector.getLastTimestamp();

            for (AudioSendStats audioStat : mediaStats.getSendAudioStats()) {
                // Local audio entries are identified by their source, while the other media
                // entries use the track id.
                LocalAudioStats localAudioStats = new LocalAudioStats(audioStat.getSource(),
                        audioStat.getPacketsLost(),
                        audioStat.getCodecName(), timestamp,
                        audioStat.getBytesSent(),
                        audioStat.getPacketsSent(), audioStat.getJitter(),
                        audioStat.getRtt(), audioStat.getAudioInputLevel());

                statsReport.addLocalAudioStats(localAudioStats);
            }

            for (VideoSendStats videoStat : mediaStats.getSendVideoStats()) {
                LocalVideoStats localVideoStats = new LocalVideoStats(videoStat.getTrackId(),
                        videoStat.getPacketsLost(),
                        videoStat.getCodecName(), timestamp,
                        videoStat.getBytesSent(),
                        videoStat.getPacketsSent(), videoStat.getRtt(),
                        videoStat.getInputResolution(), videoStat.getFrameRateSent(),
                        videoStat.getSentResolution(), videoStat.getFrameRateInput());

                statsReport.addLocalVideoStats(localVideoStats);
            }

            for (AudioReceiveStats audioStats : mediaStats.getRecvAudioStats()) {
                // Audio received stats
                RemoteAudioStats remoteStats = new RemoteAudioStats(audioStats.getTrackId(),
                        audioStats.getPacketsReceived(), audioStats.getCodecName(), timestamp,
                        audioStats.getBytesReceived(), audioStats.getPacketsLost(), audioStats.getJitter(),
                        audioStats.getAudioOutputLevel());
                statsReport.addRemoteAudioStats(remoteStats);
            }

            for (ReceiverStats remoteVideoStats : mediaStats.getRecvVideoStats()) {
                // Video received stats
                RemoteVideoStats remoteStats = new RemoteVideoStats(remoteVideoStats.getTrackId(),
                        remoteVideoStats.getPacketsReceived(), remoteVideoStats.getCodecName(),
                        timestamp, remoteVideoStats.getBytesReceived(),
                        remoteVideoStats.getPacketsLost(), remoteVideoStats.getResolution(),
                        remoteVideoStats.getFrameRate());

                statsReport.addRemoteVideoStats(remoteStats);
            }

            for (CandidatePairSummary iceCandidatePairStats : statsCollector.getCandidatePairs()) {
                // Every pair, whether or not it is the selected one, is built with true as its
                // last argument.
                IceCandidatePairStats stats = new IceCandidatePairStats(iceCandidatePairStats.getLocalCandidateId(),
                        iceCandidatePairStats.getRemoteCandidateId(), iceCandidatePairStats.getRtt(), true);
                statsReport.addIceCandidatePairStats(stats);
            }

            for (CandidateSummary iceCandidateStats : statsCollector.getCandidates()) {
                // The last argument is always an empty string.
                IceCandidateStats stats = new IceCandidateStats(iceCandidateStats.getId(),
                        iceCandidateStats.getAddress(), iceCandidateStats.getPort(),
                        iceCandidateStats.getPriority(), iceCandidateStats.getType(),
                        iceCandidateStats.getProtocol(), "");
                statsReport.addIceCandidateStats(stats);
            }

            // Calculate quality level
            statsReport.setNetQuality(ConnectionQuality.computeQualityLevel(statsReport));
            return statsReport;
        } catch (Exception ex) {
            // Logs with an empty message; the stack trace carries the detail.
            logger.errorWithTrace("", ex);
        }
        return null;
    }
}
