/*
 * Classifies ssrc stats reports by direction and media type into four growing lists of typed stats
 * objects, one list per combination. ConnectionStatsCollector.update calls addReport for each
 * report, and callers read the lists through the getters, which return the live lists.
 */
package com.zendavel.rtc.room;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.webrtc.StatsReport;

class MediaStatsCollector {
    private List<VideoSendStats> sendVideoStats;
    private List<ReceiverStats> recvVideoStats;
    private List<AudioSendStats> sendAudioStats;
    private List<AudioReceiveStats> recvAudioStats;

    public MediaStatsCollector() {
        sendVideoStats = new ArrayList<>();
        recvVideoStats = new ArrayList<>();
        sendAudioStats = new ArrayList<>();
        recvAudioStats = new ArrayList<>();
    }

    public List<VideoSendStats> getSendVideoStats() {
        return sendVideoStats;
    }

    public void addReport(StatsReport report) {
        Map<String, String> values = ConnectionStatsCollector.toMap(report);
        // Reports with no track id are dropped before any classification.
        if(values.get("googTrackId") == null) {
            return;
        }

        // Direction comes from the report id, and "send" is checked first, so an id containing
        // both "send" and "recv" counts as sent. Reports whose mediaType is neither video nor
        // audio are discarded.
        if(report.id.contains("send")) {
            String mediaType = values.get("mediaType");
            if("video".equals(mediaType)) {
                sendVideoStats.add(new VideoSendStats(values));
            } else if("audio".equals(mediaType)) {
                sendAudioStats.add(new AudioSendStats(values));
            }
        } else if(report.id.contains("recv")) {
            String mediaType = values.get("mediaType");
            if("video".equals(mediaType)) {
                recvVideoStats.add(new ReceiverStats(values));
            } else if("audio".equals(mediaType)) {
                recvAudioStats.add(new AudioReceiveStats(values));
            }
        }
    }

    public List<ReceiverStats> getRecvVideoStats() {
        return recvVideoStats;
    }


    public List<AudioSendStats> getSendAudioStats() {
        return sendAudioStats;
    }

    public List<AudioReceiveStats> getRecvAudioStats() {
        return recvAudioStats;
    }
}
