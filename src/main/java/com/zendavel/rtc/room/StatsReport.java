/*
 * Collects one stats snapshot for a local and remote id pair: candidate pair entries in a list in
 * arrival order, and candidate, audio and video entries in hash maps. The package-private add
 * methods fill it, the public getters return the live collections, and toString prints only the
 * four audio and video groups.
 */
package com.zendavel.rtc.room;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatsReport {

  private static final RtcLogger LOGGER = RtcLogger.getInstance(StatsReport.class);

  /**
   * A list, so repeated pairs are all kept, while the maps below keep only the last entry per key.
   */
  private List<IceCandidatePairStats> iceCandidatePairStats = new ArrayList<IceCandidatePairStats>();
  private Map<String, LocalAudioStats> localAudioStats = new HashMap<String, LocalAudioStats>();
  private Map<String, LocalVideoStats> localVideoStats = new HashMap<String, LocalVideoStats>();
  private Map<String, RemoteAudioStats> remoteAudioStats = new HashMap<String, RemoteAudioStats>();
  private Map<String, RemoteVideoStats> remoteVideoStats = new HashMap<String, RemoteVideoStats>();
  private Map<String, IceCandidateStats> iceCandidateStats = new HashMap<String, IceCandidateStats>();

  private String localId;
  private String remoteId;
  /**
   * Stays 2 until setNetQuality runs, and later values are stored without any range check.
   */
  private int netQuality = 2;

  public StatsReport(final String localId, final String remoteId) {
    this.localId = localId;
    this.remoteId = remoteId;
  }

  void setNetQuality(final int value) {
    netQuality = value;
  }

  void addIceCandidatePairStats(final IceCandidatePairStats iceCandidatePair) {
    iceCandidatePairStats.add(iceCandidatePair);
  }

  void addIceCandidateStats(final IceCandidateStats iceCandidate) {
    // Keyed by transport id, not by candidate id, so two candidates sharing a transport id leave
    // only the later one.
    iceCandidateStats.put(iceCandidate.transportId, iceCandidate);
  }

  void addLocalAudioStats(final LocalAudioStats localAudio) {
    // A second entry with the same id replaces the first, and the same holds for the other stats
    // maps.
    localAudioStats.put(localAudio.id, localAudio);
  }

  void addLocalVideoStats(final LocalVideoStats localVideo) {
    localVideoStats.put(localVideo.id, localVideo);
  }

  void addRemoteAudioStats(final RemoteAudioStats remoteAudio) {
    remoteAudioStats.put(remoteAudio.id, remoteAudio);
  }

  void addRemoteVideoStats(final RemoteVideoStats remoteVideo) {
    remoteVideoStats.put(remoteVideo.id, remoteVideo);
  }

  public List<IceCandidatePairStats> getIceCandidatePairStats() {
    // The live list is returned, so callers can change the report's contents.
    return iceCandidatePairStats;
  }

  public Map<String, IceCandidateStats>getIceCandidateStats() {
    return iceCandidateStats;
  }

  public Map<String, LocalAudioStats> getLocalAudioStats() {
    return localAudioStats;
  }

  public String getLocalId() {
    return localId;
  }

  public Map<String, LocalVideoStats> getLocalVideoStats() {
    return localVideoStats;
  }

  public int getNetQuality() {
    return netQuality;
  }

  public Map<String, RemoteAudioStats> getRemoteAudioStats() {
    return remoteAudioStats;
  }

  public String getRemoteId() {
    return remoteId;
  }

  public Map<String, RemoteVideoStats> getRemoteVideoStats() {
    return remoteVideoStats;
  }

  @Override
  public String toString() {
    // Each group is followed by a newline, and HashMap order is unspecified, so entries within a
    // group may print in any order; an empty report prints only the header and four blank lines.
    final StringBuilder sb = new StringBuilder();
    sb.append("StatsReport ----------\n");
    for(Map.Entry<String, LocalAudioStats> entry : localAudioStats.entrySet()) {
      LocalAudioStats value = entry.getValue();
      sb.append(value.toString());
    }
    sb.append("\n");
    for(Map.Entry<String, LocalVideoStats> entry : localVideoStats.entrySet()) {
      LocalVideoStats value = entry.getValue();
      sb.append(value.toString());
    }
    sb.append("\n");
    for(Map.Entry<String, RemoteAudioStats> entry : remoteAudioStats.entrySet()) {
      RemoteAudioStats value = entry.getValue();
      sb.append(value.toString());
    }
    sb.append("\n");
    for(Map.Entry<String, RemoteVideoStats> entry : remoteVideoStats.entrySet()) {
      RemoteVideoStats value = entry.getValue();
      sb.append(value.toString());
    }
    sb.append("\n");
    return sb.toString();
  }
}
