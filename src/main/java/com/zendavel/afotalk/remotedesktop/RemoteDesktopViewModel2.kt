/*
 * Runs one remote desktop session for the UI and reports it through LiveData. connect builds the
 * connection parameters with a microphone track and a "joystick" data track, opens a Room and
 * registers the room, peer, data and stats listeners; those callbacks then move connectionState
 * from CONNECTING to CONNECTED, FAILED or DISCONNECTED and attach the peer's screen track to the
 * renderer. A 20-second timer started in onConnected ends sessions where no peer appears. Two
 * checks, one on peer ids and one on ICE candidate types, mute the local microphone once and emit
 * an event. connect must run before disconnect, getRoom or sendRemoteControl, because room and the
 * renderer are lateinit.
 */
package com.zendavel.afotalk.remotedesktop

import android.app.Application
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zendavel.afotalk.BuildConfig
import com.zendavel.afotalk.remotedesktop.model.RemoteDesktopParameter
import com.zendavel.afotalk.remotedesktop.model.RemoteDesktopState
import com.zendavel.rtc.room.ConnectParameters
import com.zendavel.rtc.room.Listener
import com.zendavel.rtc.room.LocalAudioTrack
import com.zendavel.rtc.room.LocalDataTrack
import com.zendavel.rtc.room.RemoteAudioTrack
import com.zendavel.rtc.room.RemoteDataTrack
import com.zendavel.rtc.room.RemotePeer
import com.zendavel.rtc.room.RemoteVideoTrack
import com.zendavel.rtc.room.Room
import com.zendavel.rtc.room.RoomException
import com.zendavel.rtc.room.StatsReport
import com.zendavel.rtc.room.TransportStats
import com.zendavel.rtc.room.VideoRenderer
import com.zendavel.videocall.util.CallManager
import com.zendavel.videocall.util.CallStateHolder
import com.zendavel.videocall.util.Event
import com.zendavel.videocall.util.StatsReporter
import lib.async.task.handler.TaskExecutor
import org.json.JSONException
import org.json.JSONObject
import org.webrtc.VideoSink
import timber.log.Timber
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

class RemoteDesktopViewModel2(context: Application) : ViewModel() {

    private val application: Application = context
    private lateinit var room: Room

    private val connectionState = MutableLiveData<RemoteDesktopState>()
    /**
     * Guards the room teardown in disconnect so it runs once even when the UI and room callbacks
     * both call disconnect; nothing resets it, so each instance tears down at most one room.
     */
    private val disconnecting = AtomicBoolean(false)
    /**
     * Schedules and cancels timeoutRunnable.
     */
    private val handler = TaskExecutor()
    private lateinit var reporter: StatsReporter
    private val localAudioTrack = LocalAudioTrack(true, "mic")
    /**
     * The name "joystick" is the key sendRemoteControl uses to look this track up on the local
     * peer.
     */
    private val localDataTrack = LocalDataTrack("joystick")
    private var remoteAudioTrack: RemoteAudioTrack? = null
    private var remoteVideoTrack: RemoteVideoTrack? = null
    private lateinit var remoteVideoRenderer: VideoRenderer
    /**
     * Set to false the first time a bot check mutes the mic, which turns both checks off for the
     * rest of this instance; toggleAudio never sets it back.
     */
    private var micEnabled = true
    /**
     * Filled by callers through getRemotePeerIds; onPeerConnected mutes the mic when a connecting
     * peer's id is in this set.
     */
    private val remotePeerIds: MutableSet<String> = LinkedHashSet()
    private val micEnabledLiveData = MutableLiveData(true)
    /**
     * Gets a new Event each time the mic is muted automatically.
     */
    private val eventLiveData = MutableLiveData<Event<Unit>>()

    /**
     * The result always equals enabled, and micEnabledLiveData is updated to match; micEnabled is
     * left unchanged.
     */
    fun toggleAudio(enabled: Boolean): Boolean {
        val isMicEnabled = if (enabled) {
            localAudioTrack.enable(true)
            true
        } else {
            localAudioTrack.enable(false)
            false
        }
        Timber.d("toggleAudio, $isMicEnabled")
        micEnabledLiveData.value = isMicEnabled
        return isMicEnabled
    }

    /**
     * Set remote audio enabled/disabled
     * @param enabled is true remote audio enabled, is false remote audio disabled
     */
    fun setRemoteAudioEnabled(enabled: Boolean): Boolean {
        // With no remote audio track yet, nothing is changed and true is returned; otherwise the
        // track is switched only if its state differs and enabled is returned, e.g. a track that
        // is off with enabled=true is switched on and true is returned.
        remoteAudioTrack?.let {
            if (it.isEnabled != enabled) {
                it.enable(enabled)
            }
        } ?: return true
        return enabled
    }

    fun connect(session: String, token: String, renderView: VideoSink) {
        // The renderer must exist before Room.connect, because onPeerConnected adds it to the
        // peer's screen track.
        remoteVideoRenderer = VideoRenderer()
        remoteVideoRenderer.setTarget(renderView)
        ConnectParameters.Builder(token)
            .audioTracks(listOf(localAudioTrack))
            .dataTracks(listOf(localDataTrack))
            .apply {
                // Only the dev and alpha flavors override the base URL; other flavors keep the
                // builder's default.
                if (BuildConfig.FLAVOR == "dev" || BuildConfig.FLAVOR == "alpha") {
                    baseUrl("https://signaling.api.example")
                }
        }.also {
            // The reporter is created before the stats listener is registered, since onStats uses
            // it straight away.
            reporter = StatsReporter(application, session)
            connectionState.value = RemoteDesktopState.CONNECTING
            room = Room.connect(application, it.build(), roomListener, remotePeerListener, remoteDataListener)
            room.registerStatsListener(statsListener)
            CallStateHolder.setActive(true)
        }
    }

    fun disconnect() {
        if (!disconnecting.get()) {
            disconnecting.set(true)
            Timber.d("disconnect")
            handler.removeCallbacks(timeoutRunnable)
            // The renderer is detached from the view and from the track before the room is
            // disconnected.
            remoteVideoRenderer.setTarget(null)
            remoteVideoTrack?.removeRenderer(remoteVideoRenderer)
            room.unregisterStatsListener()
            room.disconnect()
        }
        // These two calls sit outside the guard, so they run on every disconnect call, including
        // repeats from room callbacks.
        CallStateHolder.setActive(false)
        CallManager.getInstance(application).hangUp()
    }

    fun getRemotePeerIds(): MutableSet<String> {
        // Returns the live set, not a copy, so ids added by callers feed the check in
        // onPeerConnected.
        return remotePeerIds
    }

    fun getRoom(): Room {
        return room
    }

    fun getEventLiveData(): MutableLiveData<Event<Unit>> {
        return eventLiveData
    }

    fun getConnectionState(): MutableLiveData<RemoteDesktopState> {
        return connectionState
    }

    fun getMicEnabledLiveData(): MutableLiveData<Boolean> {
        return micEnabledLiveData
    }

    fun getDisconnecting(): AtomicBoolean {
        return disconnecting
    }

    private val roomListener = object : Listener.RoomListener {
        override fun onConnected(room: Room) {
            Timber.d("onConnected, room name: ${room.name}, room id: ${room.id}")
            // Starts the 20-second no-peer timer; onPeerConnected, onConnectionFailed and
            // disconnect cancel it.
            handler.postDelayed(timeoutRunnable, 20 * 1000)
        }

        override fun onConnectionFailed(room: Room, e: RoomException?) {
            Timber.d("onConnectionFailed, room name: ${room.name}, room id: ${room.id}")
            handler.removeCallbacks(timeoutRunnable)
            Toast.makeText(application, "onConnectionFailed: $e", Toast.LENGTH_LONG).show()
            // disconnect also cancels the timer and hangs up; the FAILED state is posted after it.
            disconnect()
            connectionState.postValue(RemoteDesktopState.FAILED)
        }

        override fun onDisconnected(room: Room, e: RoomException?) {
            Timber.d("onDisconnected, room name: ${room.name}, room id: ${room.id}")
            disconnect()
            connectionState.postValue(RemoteDesktopState.DISCONNECTED)
        }

        override fun onPeerConnected(room: Room, remotePeer: RemotePeer) {
            handler.removeCallbacks(timeoutRunnable)
            val localPeer = room.localPeer
            Timber.d("onPeerConnected, Local id: ${localPeer.id}")
            Timber.d("onPeerConnected, Remote id: ${remotePeer.id}")
            // The peer is expected to publish a video track named "screen"; when it has none, the
            // !! on the next line throws.
            remoteVideoTrack = remotePeer.videoTracks["screen"]
            remoteVideoTrack!!.addRenderer(remoteVideoRenderer)
            connectionState.postValue(RemoteDesktopState.CONNECTED)
            /**
             * Close the mic because we found that there is a bot nearby.
             */
            if (micEnabled && remotePeerIds.contains(remotePeer.id) && localAudioTrack.isEnabled) {
                // Fires only when no earlier auto-mute happened, the peer id was registered and
                // the mic is on; micEnabled is cleared first, so later peers and stats reports do
                // not fire it again.
                Timber.w("Close the mic because we found that there is a bot nearby(Ultrasound). ${remotePeer.id}")
                micEnabled = false
                toggleAudio(micEnabled)
                eventLiveData.value = Event(Unit)
            }
        }

        override fun onPeerDisconnected(room: Room, remotePeer: RemotePeer) {
            Timber.d("onPeerDisconnected, id: ${remotePeer.id}")
            Timber.d("remote peer size: ${room.remotePeers.size}")
            // The session ends only when the last remote peer has left; while others remain, it
            // stays connected.
            if (room.remotePeers.isEmpty()) {
                disconnect()
                connectionState.postValue(RemoteDesktopState.DISCONNECTED)
            }
        }
    }

    private val remotePeerListener = object : Listener.RemotePeerListener {
        override fun onVideoTrackDisabled(
            remotePeer: RemotePeer,
            remoteVideoTrack: RemoteVideoTrack
        ) {
            Timber.d(
                "onVideoTrackDisabled, id: ${remotePeer.id}, track: ${remoteVideoTrack.name}"
            )
        }

        override fun onVideoTrackEnabled(
            remotePeer: RemotePeer,
            remoteVideoTrack: RemoteVideoTrack
        ) {
            Timber.d(
                "onVideoTrackEnabled, id: ${remotePeer.id}, track: ${remoteVideoTrack.name}"
            )
        }

        override fun onAudioTrackDisabled(
            remotePeer: RemotePeer,
            remoteAudioTrack: RemoteAudioTrack
        ) {
            Timber.d(
                "onAudioTrackDisabled, id: ${remotePeer.id}, track: ${remoteAudioTrack.name}"
            )
            // Clearing the reference makes setRemoteAudioEnabled return true until a new track is
            // enabled.
            this@RemoteDesktopViewModel2.remoteAudioTrack = null
        }

        override fun onAudioTrackEnabled(
            remotePeer: RemotePeer,
            remoteAudioTrack: RemoteAudioTrack
        ) {
            Timber.d(
                "onAudioTrackEnabled, id: ${remotePeer.id}, track: ${remoteAudioTrack.name}"
            )
            // The stored track is muted at once, so remote audio is heard only after
            // setRemoteAudioEnabled(true).
            this@RemoteDesktopViewModel2.remoteAudioTrack = remoteAudioTrack
            // Audio track is disabled by default
            this@RemoteDesktopViewModel2.remoteAudioTrack!!.enable(false)
        }

        override fun onDataTrackDisabled(
            remotePeer: RemotePeer,
            remoteDataTrack: RemoteDataTrack
        ) {
            Timber.d(
                "onDataTrackDisabled, id: ${remotePeer.id}, track: ${remoteDataTrack.name}"
            )
        }

        override fun onDataTrackEnabled(remotePeer: RemotePeer, remoteDataTrack: RemoteDataTrack) {
            Timber.d("onDataTrackEnabled, id: ${remotePeer.id}, track: ${remoteDataTrack.name}")
        }
    }

    private val remoteDataListener = RemoteDataMessageListener()

    /**
     * Text messages are only logged and binary messages are dropped; nothing here changes session
     * state.
     */
    private class RemoteDataMessageListener : Listener.RemoteDataListener {
        override fun onMessage(
            remotePeer: RemotePeer,
            remoteDataTrack: RemoteDataTrack,
            message: String
        ) {
            Timber.d("onMessage, id: ${remotePeer.id}, message: $message")
        }

        override fun onMessage(
            remotePeer: RemotePeer,
            remoteDataTrack: RemoteDataTrack,
            byteBuffer: ByteBuffer
        ) {
            // do nothing
        }
    }

    private val statsListener = object : Listener.StatsListener {
        override fun onStats(report: StatsReport) {
            // Uses the reporter made in connect for this session.
            reporter.processStatsReport(report)
        }

        override fun onTransportStats(stats: TransportStats) {
            // Skips the scan when the mic was already auto-muted or the user has it off.
            if (micEnabled && localAudioTrack.isEnabled) {
                stats.statsReport?.let {
                    for (v in it.iceCandidatePairStats) {
                        // Each candidate pair names its two ends by id, and the full candidate
                        // stats are looked up in the report's map; pairs with a missing end are
                        // skipped.
                        val localCandidateStats = it.iceCandidateStats[v.localCandidateId]
                        val remoteCandidateStats = it.iceCandidateStats[v.remoteCandidateId]
                        if (localCandidateStats == null || remoteCandidateStats == null) {
                            Timber.w("local or remote ice candidate stats not found.")
                            continue
                        }
                        /**
                         * Close the mic because we found that there is a bot nearby.
                         */
                        if (micEnabled &&
                            localCandidateStats.candidateType == "host" &&
                            localCandidateStats.networkType == "wifi" &&
                            remoteCandidateStats.candidateType == "host"
                        ) {
                            // A local host candidate on wifi paired with a remote host candidate
                            // triggers this; because micEnabled is rechecked, the mute fires at
                            // most once even when several pairs match.
                            Timber.w("Close the mic because we found that there is a bot nearby(ICE).")
                            micEnabled = false
                            toggleAudio(micEnabled)
                            eventLiveData.value = Event(Unit)
                        }
                    }
                }
            }
        }
    }

    /**
     * Fires 20 * 1000 ms = 20 s after onConnected, unless a peer connects, the connection fails
     * or disconnect() runs first. It does not set disconnecting or hang up the call, so a later disconnect() still
     * tears the room down.
     */
    private val timeoutRunnable: Runnable = object : Runnable {
        override fun run() {
            Timber.w("No peer connected after 30 seconds, disconnect from room.")
            getRoom().unregisterStatsListener()
            getRoom().disconnect()
            connectionState.postValue(RemoteDesktopState.DISCONNECTED)
            CallStateHolder.setActive(false)
        }
    }

    /**
     * Sends a message such as
     * {"from":localId,"to":targetDeviceId,"type":"remote_control","body":{"id":…,"action":…,"xPos":…,"yPos":…}}
     * as one string; a missing local peer, id or data track only logs a warning and sends nothing.
     */
    fun sendRemoteControl(targetDeviceId: String, cmd: RemoteDesktopParameter) {
        val localPeer = room.localPeer ?: run {
            Timber.w("Cannot get local peer.")
            return
        }
        val localId = localPeer.id
        if (!localId.isNullOrEmpty()) {
            // Looks up the same "joystick" track that connect passed in the parameters.
            val dataTrack = localPeer.dataTracks["joystick"] as LocalDataTrack?
            if (dataTrack != null) {
                try {
                    val obj = JSONObject()
                    obj.put("id", cmd.id)
                    obj.put("action", cmd.action)
                    obj.put("xPos", cmd.xPos)
                    obj.put("yPos", cmd.yPos)
                    val message = JSONObject()
                    message.put("from", localPeer.id)
                    message.put("to", targetDeviceId)
                    message.put("type", "remote_control")
                    message.put("body", obj)
                    dataTrack.send(message.toString())
                } catch (ex: JSONException) {
                    // A JSON error is logged and the command is dropped, not rethrown.
                    Timber.w(Log.getStackTraceString(ex))
                }
            } else {
                Timber.w("Cannot get local data track")
            }
        } else {
            Timber.w("Cannot get local id")
        }
    }
}
