/*
 * Public mutable bundle of transport figures (candidate types, loss and retransmission rates,
 * bitrates) plus a StatsReport reference, with no logic or defaults.
 */
package com.zendavel.rtc.room;

public class TransportStats {

  public String localType;
  public String remoteType;
  public float packetsRetransmittedRate;
  public float packetsLostRate;
  public double availableOutgoingBitrate;
  public double averageOutgoingBitrate;
  public long currentOutboundBitrate;
  public long averageOutboundBitrate;
  public long currentInboundBitrate;
  public long averageInboundBitrate;

  public StatsReport statsReport;
}
