/*
 * Shows live call statistics as text: per-track media stats, transport types, bitrates, Wi-Fi
 * signal level and packet loss. Callers push a StatsReport into updateMediaStats and a
 * TransportStats into updateTransportStats whenever new figures arrive. Both methods format the
 * values into labelled strings and write them into the text views found in onCreateView. Pushes
 * that arrive while there is no view are dropped, not stored.
 */
package com.zendavel.videocall.ui.videocall

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zendavel.rtc.room.LocalAudioStats
import com.zendavel.rtc.room.LocalVideoStats
import com.zendavel.rtc.room.RemoteAudioStats
import com.zendavel.rtc.room.RemoteVideoStats
import com.zendavel.rtc.room.StatsReport
import com.zendavel.rtc.room.TransportStats
import com.zendavel.videocall.LayoutIds
import com.zendavel.videocall.ViewIdConstants
import timber.log.Timber

/**
 * All text views are bound in onCreateView and unbound in onDestroyView. The update methods skip
 * calls made without a view; setQualityLimit dereferences them with !!, so it may not be called before the view exists.
 */
class StatsFragment : Fragment() {
    private var localAudioText: TextView? = null
    private var localVideoText: TextView? = null
    private var remoteAudioText: TextView? = null
    private var remoteVideoText: TextView? = null
    private var networkQualityText: TextView? = null
    /**
     * Written only by setQualityLimit, not by either update method.
     */
    private var qualityLimitText: TextView? = null
    private var localTransportText: TextView? = null
    private var remoteTransportText: TextView? = null
    private var bandwidthText: TextView? = null
    private var inboundBitrateText: TextView? = null
    private var outboundBitrateText: TextView? = null
    private var wifiStrengthText: TextView? = null
    private var packetsLostText: TextView? = null
    /**
     * The fragment can outlive its view, so the references are dropped here to release the old
     * hierarchy; after this, view is null and the update methods return before touching them.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        localAudioText = null
        localVideoText = null
        remoteAudioText = null
        remoteVideoText = null
        networkQualityText = null
        qualityLimitText = null
        localTransportText = null
        remoteTransportText = null
        bandwidthText = null
        inboundBitrateText = null
        outboundBitrateText = null
        wifiStrengthText = null
        packetsLostText = null
    }

    fun setQualityLimit(reason: String) {
        qualityLimitText!!.text = "Quality Limit: $reason"
    }

    fun updateMediaStats(report: StatsReport) {
        // Updates are skipped when detached or when the views from onCreateView are not present.
        if (isDetached || view == null || context == null) {
            return
        }
        var text: String
        // The stats maps are keyed by track name, and local audio and video are read only under
        // "mic" and "camera"; a track with any other name leaves its text unchanged.
        val stats: LocalAudioStats? = report.localAudioStats["mic"]
        if (stats != null) {
            text = "Codec: " + stats.codec + "\nSent: " + stats.packetsSent + "\nRtt: " + stats.roundTripTime + "\nJitter: " + stats.jitter
            localAudioText!!.text = text
        }
        val vstats: LocalVideoStats? = report.localVideoStats["camera"]
        if (vstats != null) {
            text = "Codec: " + vstats.codec + "\nInput: " + vstats.captureResolution + "@" + vstats.captureFrameRate + "\nSent: " + vstats.resolution + "@" + vstats.frameRate + "\nRtt:" + vstats.roundTripTime
            localVideoText!!.text = text
        }
        // Remote audio falls back to the first entry when there is no "mic" key; with an empty map
        // the text keeps its previous value.
        var remoteStats: RemoteAudioStats? = report.remoteAudioStats["mic"]
        if (remoteStats == null) {
            for (entry in report.remoteAudioStats!!.entries) {
                remoteStats = entry.value
                break
            }
        }
        if (remoteStats != null) {
            text = "Codec: " + remoteStats.codec + "\n" + "Received: " + remoteStats.packetsReceived + "\n" + "Jitter: " + remoteStats.jitter
            remoteAudioText!!.text = text
        }
        val remoteVstats: RemoteVideoStats? = report.remoteVideoStats["camera"]
        if (remoteVstats != null) {
            text = "Codec: " + remoteVstats.codec + "\n" + remoteVstats.resolution + "@" + remoteVstats.frameRate
            remoteVideoText!!.text = text
        } else {
            // Without a "camera" entry, each remote video entry is written in turn, so the last
            // one iterated is what stays on screen.
            for (entry in report.remoteVideoStats!!.entries) {
                val vs: RemoteVideoStats = entry.value
                text = "Codec: " + vs.codec + "\n" + vs.resolution + "@" + vs.frameRate
                remoteVideoText!!.text = text
            }
        }
        // Written on every call, even when no track stats were found.
        networkQualityText!!.text = "Network Quality: " + report.netQuality
    }

    fun updateTransportStats(stats: TransportStats) {
        if (isDetached || view == null || context == null) {
            return
        }
        localTransportText!!.text = "Local: " + stats.localType
        remoteTransportText!!.text = "Remote: " + stats.remoteType
        // The outgoing estimates are divided by 1024 and rounded to the nearest whole number, so
        // 1,536,000 becomes 1500 Kbps.
        bandwidthText!!.text = "BWE: now=" + Math.round(stats.availableOutgoingBitrate.toDouble() / 1024) + ", avg=" + Math.round(stats.averageOutgoingBitrate.toDouble() / 1024) + " Kbps"
        // The inbound and outbound rates are divided by 1024 without the rounding used for the
        // estimate above.
        inboundBitrateText!!.text = "Bitrate In: now=" + stats.currentInboundBitrate / 1024 + ", avg=" + stats.averageInboundBitrate / 1024 + " Kbps"
        outboundBitrateText!!.text = "Bitrate Out: now=" + stats.currentOutboundBitrate / 1024 + ", avg=" + stats.averageOutboundBitrate / 1024 + " Kbps"
        val wifiManager = context!!.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        // With five levels the result runs from 0 to 4, hence the /4 label; the Wi-Fi reading is
        // taken on every transport update, whatever network the call is using.
        val wifiStrength: Int = WifiManager.calculateSignalLevel(wifiInfo.rssi, 5)
        wifiStrengthText!!.text = "WiFi Strength: $wifiStrength/4"
        // packetsLostRate is treated as a fraction, so 0.034 is shown as 3%.
        packetsLostText!!.text = "Packet Lost In: " + Math.round(stats.packetsLostRate * 100) + "%"
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Timber.d("onCreateView")
        val view: View = inflater.inflate(LayoutIds.fragment_stats, container, false)!!
        localAudioText = view.findViewById<TextView>(ViewIdConstants.fragment_stats_local_audio)
        localVideoText = view.findViewById<TextView>(ViewIdConstants.fragment_stats_local_video)
        remoteAudioText = view.findViewById<TextView>(ViewIdConstants.fragment_stats_remote_audio)
        remoteVideoText = view.findViewById<TextView>(ViewIdConstants.fragment_stats_remote_video)
        networkQualityText = view.findViewById<TextView>(ViewIdConstants.fragment_stats_network_quality)
        qualityLimitText = view.findViewById<TextView>(ViewIdConstants.fragment_stats_quality_limit)
        localTransportText = view.findViewById<TextView>(ViewIdConstants.fragment_stats_local_transport)
        remoteTransportText = view.findViewById<TextView>(ViewIdConstants.fragment_stats_remote_transport)
        bandwidthText = view.findViewById<TextView>(ViewIdConstants.fragment_stats_bandwidth)
        inboundBitrateText = view.findViewById<TextView>(ViewIdConstants.fragment_stats_inbound_bitrate)
        outboundBitrateText = view.findViewById<TextView>(ViewIdConstants.fragment_stats_outbound_bitrate)
        wifiStrengthText = view.findViewById<TextView>(ViewIdConstants.fragment_stats_wifi_strength)
        packetsLostText = view.findViewById<TextView>(ViewIdConstants.fragment_stats_packets_lost)
        val packetsResendText = view.findViewById<TextView>(ViewIdConstants.fragment_stats_packets_resend)
        return view
    }
}
