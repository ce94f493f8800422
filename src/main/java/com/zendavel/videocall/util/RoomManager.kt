/*
 * Keeps one shared manager that builds connection parameters from SharedPreferences and string
 * resources, creates the local camera, mic and data tracks, and starts Room.connect with its own
 * internal listeners. Those internal listeners update the connected flag and the peer timeout on
 * the handler, then pass each callback on to the external listeners given through the setters, if
 * any are set. After onConnected, a PeerTimeoutTask is posted and is cancelled when a peer joins,
 * the room disconnects or the connection fails. On disconnect or failure, reset clears the
 * external listeners and the static instance, so the next getInstance call builds a fresh manager
 * that needs its listeners set again before connect. When event logging is on, rtcEventLogListener
 * adds metadata to metadataList until clearMetadataList drops the list.
 */
package com.zendavel.videocall.util

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import com.zendavel.rtc.room.AudioCodec
import com.zendavel.rtc.room.CameraCaptureManager
import com.zendavel.rtc.room.ConnectParameters
import com.zendavel.rtc.room.DegradationPreference
import com.zendavel.rtc.room.Listener.RemoteDataListener
import com.zendavel.rtc.room.Listener.RemotePeerListener
import com.zendavel.rtc.room.Listener.RoomListener
import com.zendavel.rtc.room.Listener.RtcEventLogListener
import com.zendavel.rtc.room.Listener.StatsListener
import com.zendavel.rtc.room.LocalAudioTrack
import com.zendavel.rtc.room.LocalDataTrack
import com.zendavel.rtc.room.LocalPeer
import com.zendavel.rtc.room.LocalVideoTrack
import com.zendavel.rtc.room.RemoteAudioTrack
import com.zendavel.rtc.room.RemoteDataTrack
import com.zendavel.rtc.room.RemotePeer
import com.zendavel.rtc.room.RemoteVideoTrack
import com.zendavel.rtc.room.Resolution
import com.zendavel.rtc.room.Room
import com.zendavel.rtc.room.RoomException
import com.zendavel.rtc.room.RtcEventLogData
import com.zendavel.rtc.room.RtcEventLogOption
import com.zendavel.rtc.room.VideoCodec
import com.zendavel.rtc.room.VideoConstraints
import com.zendavel.videocall.R
import com.zendavel.videocall.ApiConfig
import com.zendavel.videocall.data.RtcEventLogMetadata
import timber.log.Timber
import java.nio.ByteBuffer
import java.util.Locale
import java.util.UUID

// Singleton that manages the video call room connection and the local media tracks
class RoomManager private constructor(private val context: Context) {

    // Internal listener for room events that forwards to external listener
    private val internalRoomListener = object : RoomListener {
        override fun onConnected(room: Room) {
            Timber.d("onConnected " + room.name)
            connected = true
            // Arms the no-peer timeout with a 30000 ms delay. PeerTimeoutTask calls disconnect on
            // the Room directly rather than through disconnect() here.
            handler.postDelayed(PeerTimeoutTask(room), 30000L)
            if (roomListener != null) {
                roomListener!!.onConnected(room)
            }
        }

        override fun onDisconnected(room: Room, e: RoomException?) {
            Timber.d("onDisconnected " + room.name)
            connected = false
            // Passing null removes every pending callback on this handler, including an unfired
            // peer timeout.
            handler.removeCallbacksAndMessages(null)
            if (roomListener != null) {
                roomListener!!.onDisconnected(room, e)
            }
            // reset runs after the callback is passed on, so the external listener still gets this
            // event before the listener fields and the singleton are cleared.
            this@RoomManager.reset()
        }

        override fun onPeerConnected(room: Room, peer: RemotePeer) {
            Timber.d("onPeerConnected " + peer.id)
            // The first peer cancels the pending timeout. onPeerDisconnected does not arm it
            // again, so a room that empties later stays connected.
            handler.removeCallbacksAndMessages(null)
            if (roomListener != null) {
                roomListener!!.onPeerConnected(room, peer)
            }
        }

        override fun onPeerDisconnected(room: Room, peer: RemotePeer) {
            Timber.d("onPeerDisconnected " + peer.id)
            if (roomListener != null) {
                roomListener!!.onPeerDisconnected(room, peer)
            }
        }

        // Handled like onDisconnected: the flag is cleared, the timeout is cancelled, the external
        // listener is told, and then reset runs.
        override fun onConnectionFailed(room: Room, e: RoomException) {
            Timber.d("onConnectionFailed " + room.name + " " + e)
            connected = false
            handler.removeCallbacksAndMessages(null)
            if (roomListener != null) {
                roomListener!!.onConnectionFailed(room, e)
            }
            this@RoomManager.reset()
        }
    }

    /**
     * Passes each remote track enable or disable event to remotePeerListener. Events that arrive
     * while no listener is set are dropped.
     */
    private val internalRemotePeerListener = object : RemotePeerListener {
        override fun onAudioTrackEnabled(peer: RemotePeer, track: RemoteAudioTrack) {
            if (remotePeerListener != null) {
                remotePeerListener!!.onAudioTrackEnabled(peer, track)
            }
        }

        override fun onAudioTrackDisabled(peer: RemotePeer, track: RemoteAudioTrack) {
            if (remotePeerListener != null) {
                remotePeerListener!!.onAudioTrackDisabled(peer, track)
            }
        }

        override fun onVideoTrackEnabled(peer: RemotePeer, track: RemoteVideoTrack) {
            if (remotePeerListener != null) {
                remotePeerListener!!.onVideoTrackEnabled(peer, track)
            }
        }

        override fun onVideoTrackDisabled(peer: RemotePeer, track: RemoteVideoTrack) {
            if (remotePeerListener != null) {
                remotePeerListener!!.onVideoTrackDisabled(peer, track)
            }
        }

        override fun onDataTrackEnabled(peer: RemotePeer, track: RemoteDataTrack) {
            if (remotePeerListener != null) {
                remotePeerListener!!.onDataTrackEnabled(peer, track)
            }
        }

        override fun onDataTrackDisabled(peer: RemotePeer, track: RemoteDataTrack) {
            if (remotePeerListener != null) {
                remotePeerListener!!.onDataTrackDisabled(peer, track)
            }
        }
    }

    // Internal data channel listener that forwards messages to external listener
    private val internalRemoteDataListener = object : RemoteDataListener {
        override fun onMessage(peer: RemotePeer, track: RemoteDataTrack, message: String) {
            if (remoteDataListener != null) {
                remoteDataListener!!.onMessage(peer, track, message)
            }
        }

        // Binary counterpart of the text overload. The ByteBuffer is passed on as received.
        override fun onMessage(peer: RemotePeer, track: RemoteDataTrack, buffer: ByteBuffer) {
            if (remoteDataListener != null) {
                remoteDataListener!!.onMessage(peer, track, buffer)
            }
        }
    }

    /**
     * Private preferences file read by the getters below. Each getter reads it again on every
     * access, so a changed setting takes effect at the next connect.
     */
    private val preferences: SharedPreferences =
        context.getSharedPreferences("com.zendavel.videocall.room.prefs", Context.MODE_PRIVATE)

    private var roomListener: RoomListener? = null
    private var remotePeerListener: RemotePeerListener? = null
    private var remoteDataListener: RemoteDataListener? = null

    /**
     * Non-null only between a connect that turns event logging on and the next clearMetadataList.
     * Readable from outside but assigned only here.
     */
    var metadataList: ArrayList<RtcEventLogMetadata>? = null
        private set
    /**
     * Set true only by onConnected and false only by onDisconnected or onConnectionFailed.
     * disconnect() itself leaves it unchanged.
     */
    private var connected: Boolean = false
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the manager, which
     * is the first getInstance caller, so timeouts run on that thread.
     */
    private val handler = Handler()
    private val rtcEventLogListener = object : RtcEventLogListener {
        override fun onDispatch(rtcEventLogDataList: List<RtcEventLogData>) {
            // One report id is shared by every entry in this batch, so entries from the same
            // dispatch can be grouped.
            val reportId = UUID.randomUUID().toString()
            for (data in rtcEventLogDataList) {
                val metadata = RtcEventLogMetadata()
                metadata.reportId = reportId
                val applicationInfo = context.applicationInfo
                val stringId = applicationInfo.labelRes
                // A labelRes of 0 means there is no label resource, so the non-localized label is
                // used; otherwise the resource string is looked up.
                metadata.app =
                    if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else context.getString(
                        stringId
                    )
                try {
                    val packageInfo =
                        context.packageManager.getPackageInfo(context.packageName, 0)
                    metadata.version = packageInfo.versionName
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }
                metadata.env = ApiConfig.getSiteType()
                metadata.device = Build.MANUFACTURER + " " + Build.MODEL
                metadata.osVersion = Build.VERSION.RELEASE
                metadata.setLocalID(data.localID)
                metadata.setLocalIP(data.localIP)
                metadata.setRemoteID(data.remoteID)
                metadata.setRemoteIP(data.remoteIP)
                metadata.iceServers = data.iceServers
                metadata.roomServer = data.roomServer
                // The RTC version is a fixed literal and is not read from the library.
                metadata.rtcVersion = "2.2.22"
                metadata.rtcLogTimeMillis = data.rtcLogTimeMillis
                metadata.logFilePath = data.logFilePath
                // Depends on connect having created metadataList before it passed this listener to
                // the event log option.
                metadataList!!.add(metadata)
            }
        }
    }
    /**
     * These lateinit fields are set only on the non-lite connect path, except localDataTrack,
     * which both paths set. Reading an unset one throws UninitializedPropertyAccessException.
     */
    private lateinit var cameraCaptureManager: CameraCaptureManager
    /**
     * Non-null from connect until disconnect. connect checks it to refuse a second room.
     */
    private var room: Room? = null
    private lateinit var localVideoTrack: LocalVideoTrack
    private lateinit var localAudioTrack: LocalAudioTrack
    private lateinit var localDataTrack: LocalDataTrack

    fun setRoomListener(listener: RoomListener?) {
        this.roomListener = listener
    }

    fun setRemotePeerListener(listener: RemotePeerListener?) {
        this.remotePeerListener = listener
    }

    fun setRemoteDataListener(listener: RemoteDataListener?) {
        this.remoteDataListener = listener
    }

    /**
     * Has no effect while no room exists. The listener is not stored for a room created later.
     */
    fun registerStatsListener(listener: StatsListener?) {
        room?.registerStatsListener(listener)
    }

    private fun unregisterStatsListener() {
        room?.unregisterStatsListener()
    }

    /**
     * Returns 0 while the mode preference equals its default. Otherwise it parses the value
     * preference; for example, a non-default mode with value "32" gives 32.
     */
    private val startAudioBitrate: Int
        // Retrieves custom audio bitrate preference
        get() {
            var bitrate = 0

            val defaultMode = context.getString(R.string.pref_start_audio_bitrate_default)

            val mode = preferences.getString(
                context.getString(R.string.pref_start_audio_bitrate_key), defaultMode
            )

            if (mode != defaultMode) {
                val defaultBitrateValue =
                    context.getString(R.string.pref_start_audio_bitrate_value_default)

                val bitrateKey = context.getString(R.string.pref_start_audio_bitrate_value_key)

                val bitrateVal = preferences.getString(bitrateKey, defaultBitrateValue)!!

                // Non-numeric text throws NumberFormatException, which is not caught here and
                // propagates out of connect.
                bitrate = bitrateVal.toInt()
            }

            return bitrate
        }

    private val preferredAudioCodec: AudioCodec
        get() {
            val defaultAudioCodecId = context.getString(R.string.pref_audio_codec_default)

            val audioCodecId = preferences.getString(
                context.getString(R.string.pref_audio_codec_key),
                defaultAudioCodecId
            )

            // Only the exact string "OPUS" selects OPUS. Any other id, including a missing one,
            // gives ISAC.
            if (audioCodecId == "OPUS") {
                return AudioCodec.OPUS
            }

            return AudioCodec.ISAC
        }

    private val degradationPreference: DegradationPreference
        get() {
            val defaultMode =
                context.getString(R.string.pref_degradation_preference_default)

            val mode = preferences.getString(
                context.getString(R.string.pref_degradation_preference_key),
                defaultMode
            )

            if (mode != defaultMode) {
                // Reads the same key as mode, so value holds the mode string. Matching ignores
                // case, so "Maintain Framerate" gives MAINTAIN_FRAMERATE, and text that matches no
                // case falls through to BALANCED.
                val value = preferences.getString(
                    context.getString(R.string.pref_degradation_preference_key),
                    context.getString(R.string.pref_degradation_preference_default)
                )
                when (value!!.lowercase(Locale.ROOT)) {
                    "disable" -> return DegradationPreference.DISABLE
                    "maintain resolution" -> return DegradationPreference.MAINTAIN_RESOLUTION
                    "maintain framerate" -> return DegradationPreference.MAINTAIN_FRAMERATE
                }
            }

            return DegradationPreference.BALANCED
        }

    private val videoFps: Int
        // Retrieves custom video FPS preference
        get() {
            // Starts from the default resource parsed as an int. A stored value that fails to
            // parse is logged, and the default is kept.
            var fps = Integer.valueOf(context.getString(R.string.pref_video_fps_default))
            try {
                fps = Integer.valueOf(
                    preferences.getString(
                        context.getString(R.string.pref_video_fps_key),
                        context.getString(R.string.pref_video_fps_default)
                    )
                )
            } catch (e: NumberFormatException) {
                Timber.e(e.toString())
            }

            return fps
        }

    private val videoResolution: Resolution
        get() {
            val resolutionStr = preferences.getString(
                context.getString(R.string.pref_video_resolution_key),
                context.getString(R.string.pref_video_resolution_default)
            )!!
            // The order of checks matters, because any string containing "FHD" also contains "HD".
            // FHD must be tested first, or it would map to HD. A string matching none of the
            // checks gives VGA.
            if (resolutionStr.contains("FHD"))
                return Resolution.FHD
            if (resolutionStr.contains("HD"))
                return Resolution.HD
            if (resolutionStr.contains("QVGA"))
                return Resolution.QVGA
            return Resolution.VGA
        }

    private val maxVideoBitrate: Int
        // Retrieves custom video bitrate preference
        get() {
            var bitrate = 0

            val defaultMode = context.getString(R.string.pref_max_video_bitrate_default)

            val mode = preferences.getString(
                context.getString(R.string.pref_max_video_bitrate_key),
                defaultMode
            )

            // Same scheme as startAudioBitrate: 0 while the mode is the default, otherwise the
            // parsed value, and a parse failure propagates to the caller.
            if (mode != defaultMode) {
                val defaultBitrateValue = context
                    .getString(R.string.pref_max_video_bitrate_value_default)

                val bitrateKey =
                    context.getString(R.string.pref_max_video_bitrate_value_key)

                val bitrateVal = preferences.getString(
                    bitrateKey,
                    defaultBitrateValue
                )

                bitrate = bitrateVal!!.toInt()
            }

            return bitrate
        }

    private val videoCodec: VideoCodec
        // Retrieves user preference for video codec
        get() {
            val defaultVideoCodec = context.getString(R.string.pref_video_codec_default)

            val videoCodecId =
                preferences.getString(
                    context.getString(R.string.pref_video_codec_key),
                    defaultVideoCodec
                )

            // Exact matches only. Any other id, including null, selects H264.
            if (videoCodecId == "VP8") {
                return VideoCodec.VP8
            }

            if (videoCodecId == "VP9") {
                return VideoCodec.VP9
            }

            return VideoCodec.H264
        }

    /**
     * Builds ConnectParameters from the token and the preference getters, creates the local tracks
     * and stores the Room that Room.connect returns. The connection result arrives later through
     * internalRoomListener.
     */
    fun connect(token: String, videoEnabled: Boolean, joystickLite: Boolean) {
        // A manager holds only one Room. disconnect() clears the field, which lets a later connect
        // proceed.
        if (room != null) {
            Timber.e("Room is already exist.")
            return
        }
        val connectParameterBuilder = ConnectParameters.Builder(token)

        if (!joystickLite) {
            val videoConstraints = VideoConstraints.Builder()
                .fps(videoFps)
                .resolution(videoResolution)
                .build()

            // Every non-lite connect creates a new CameraCaptureManager, replacing any earlier one
            // held by this manager.
            cameraCaptureManager = CameraCaptureManager(context)
            val videoCapturerSource = cameraCaptureManager.videoCapturer

            localVideoTrack = LocalVideoTrack(
                videoEnabled, videoCapturerSource, "camera", videoConstraints
            )

            localAudioTrack = LocalAudioTrack(true, "mic")
            localDataTrack = LocalDataTrack("joystick")

            connectParameterBuilder
                .preferredAudioCodec(preferredAudioCodec)
                .preferredVideoCodec(videoCodec)
                .maxVideoBitrate(maxVideoBitrate)
                .startAudioBitrate(startAudioBitrate)
                .degradationPreference(degradationPreference)
                .videoTracks(listOf(localVideoTrack))
                .audioTracks(listOf(localAudioTrack))
                .dataTracks(listOf(localDataTrack))
        } else {   // Joystick-lite has no video and audio track
            // The lite path sets codecs and bitrates but no degradation preference, and it leaves
            // the camera and video and audio track fields as they were.
            localDataTrack = LocalDataTrack("joystick")

            connectParameterBuilder
                .preferredAudioCodec(preferredAudioCodec)
                .preferredVideoCodec(videoCodec)
                .maxVideoBitrate(maxVideoBitrate)
                .startAudioBitrate(startAudioBitrate)
                .dataTracks(listOf(localDataTrack))
        }

        // The base URL is applied on both paths, after the track setup.
        connectParameterBuilder.baseUrl(ApiConfig.getBaseUrl())

        // Enable event log when the rating page is enabled
        if (SettingsPreferences.getInstance(context).isRatingPageEnabled() && !joystickLite) {
            val outputDir = RatingLauncher.getEventLogDir(context)
            // The event log is set up only on the non-lite path. maxRecordingTime receives 60000 *
            // 10 = 600000, and batches are sent to rtcEventLogListener.
            val rtcEventLogOption = RtcEventLogOption.Builder()
                .apply { rtcEventLogOutputDir(outputDir) }
                .apply { maxRecordingTime(60000 * 10L) }
                .apply { rtcEventLogListener(this@RoomManager.rtcEventLogListener) }
                .build()
            connectParameterBuilder.rtcEventLogOption(rtcEventLogOption)
            // A fresh list replaces any earlier one, discarding metadata not yet read. It must
            // exist before any dispatch appends to it.
            metadataList = ArrayList()
        }

        //Room Connect
        room = Room.connect(
            context,
            connectParameterBuilder.build(),
            internalRoomListener,
            internalRemotePeerListener,
            internalRemoteDataListener
        )
    }

    /**
     * Empties and then drops the list. A later connect with logging on creates a new one.
     */
    fun clearMetadataList() {
        metadataList?.clear()
        metadataList = null
    }

    /**
     * Clears the external listeners and the static instance, but leaves room, the tracks and the
     * connected flag on this object. The next getInstance returns a new manager.
     */
    fun reset() {
        unregisterStatsListener()
        roomListener = null
        remotePeerListener = null
        remoteDataListener = null
        instance = null
    }

    /**
     * Cancels the timeout, asks the room to disconnect and forgets it at once, so a new connect is
     * allowed right away. connected changes only when the room listener reports the disconnect.
     */
    fun disconnect() {
        Timber.d("disconnect")
        handler.removeCallbacksAndMessages(null)
        room?.disconnect()
        room = null
    }

    fun getCameraCaptureManager(): CameraCaptureManager {
        return cameraCaptureManager
    }

    fun getLocalPeer(): LocalPeer? {
        return room?.localPeer
    }

    fun getLocalVideoTrack(): LocalVideoTrack {
        return localVideoTrack
    }

    fun getRemotePeers(): Map<String, RemotePeer>? {
        return room?.remotePeers
    }

    /**
     * Lets callers avoid the exception from getLocalVideoTrack on a lite or not-yet-connected
     * manager.
     */
    fun hasLocalVideoTrack(): Boolean {
        return ::localVideoTrack.isInitialized
    }

    fun isConnected(): Boolean {
        return connected
    }

    companion object {
        @Volatile
        private var instance: RoomManager? = null

        fun getInstance(context: Context): RoomManager {
            if (instance == null) {
                synchronized(RoomManager::class.java) {
                    if (instance == null) {
                        instance = RoomManager(context)
                    }
                }
            }
            return instance!!
        }
    }
}
