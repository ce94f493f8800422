/*
 * Drives a one-to-one peek video session on top of the shared RoomManager: start() stores ids and
 * contacts, builds the stats reporter and snapshot renderer, then registers room, peer, data and
 * optional stats listeners. Room callbacks feed the partner's PeerView in PeerViewRegistry and
 * push connection state, network quality, stats, audio and AfoBot overlay flags into LiveData for
 * the UI. Control-panel visibility runs through a Handler message with what 100: showing posts it
 * 30 s out and hiding posts it after 100 ms, and onHideTimeout does the actual hiding. start()
 * must run before any callback, because contactMap and snapshotVideoRenderer are lateinit and are
 * read by addRemotePeer and onPeerDisconnected.
 */
package com.zendavel.videocall.ui.peek

import timber.log.Timber
import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.view.View

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.zendavel.rtc.room.Listener
import com.zendavel.rtc.room.LocalDataTrack
import com.zendavel.rtc.room.RemoteAudioTrack
import com.zendavel.rtc.room.RemoteDataTrack
import com.zendavel.rtc.room.RemotePeer
import com.zendavel.rtc.room.RemoteVideoTrack
import com.zendavel.rtc.room.Room
import com.zendavel.rtc.room.RoomException
import com.zendavel.rtc.room.StatsReport
import com.zendavel.videocall.ApiConfig
import com.zendavel.videocall.ViewIdConstants
import com.zendavel.videocall.data.Contact
import com.zendavel.videocall.ui.videocall.JoystickChannel
import com.zendavel.videocall.ui.videocall.PeerView
import com.zendavel.videocall.ui.videocall.PeerViewRegistry
import com.zendavel.videocall.util.CallManager
import com.zendavel.videocall.util.CallingState
import com.zendavel.videocall.util.RejectState
import com.zendavel.videocall.util.RejectType
import com.zendavel.videocall.util.RoomManager
import com.zendavel.videocall.util.StatsReporter

import java.lang.ref.WeakReference
import java.nio.ByteBuffer

import org.json.JSONObject

/**
 * Implements OnPeerClickListener so that clicks on the focused PeerView toggle the control panel.
 */
class PeekViewModel(private val context: Application) : AndroidViewModel(context), PeerView.OnPeerClickListener {
    interface MenuListener {
        fun onScreenshotRequested()
    }

    /**
     * Logs joystick messages arriving on the data channel and takes no other action.
     */
    class PeekJoystickListener : JoystickChannel.JoystickListener {
        override fun onJoystick(body: JSONObject) {
            Timber.d("onJoystickMessage: $body")
        }
    }

    /**
     * Both a failed connection and a disconnect push COMPLETE into connectionState. A successful
     * connect sets up the joystick channel before marking the room connected.
     */
    private val roomListener = object : Listener.RoomListener {
        override fun onConnected(room: Room) {
            Timber.d("onConnected, room name: ${room.name}, room id: ${room.id}")
            initLocalPeer()
            connected = true
        }

        override fun onConnectionFailed(room: Room, ex: RoomException) {
            Timber.d("onConnectionFailed, room name: ${room.name}, room id: ${room.id}, \n$ex")
            connected = false
            connectionState.setValue(CallingState.COMPLETE)
        }

        override fun onDisconnected(room: Room, ex: RoomException?) {
            Timber.d("onDisconnected, name: ${room.name}, id: ${room.id}")
            connected = false
            connectionState.setValue(CallingState.COMPLETE)
        }

        override fun onPeerConnected(room: Room, remotePeer: RemotePeer) {
            Timber.d("onPeerConnected, name: ${room.name}, id: ${remotePeer.id}")

            // Peers other than the partner get no view.
            if (partnerId == remotePeer.id) {
                addRemotePeer(remotePeer)
            }
        }

        override fun onPeerDisconnected(room: Room, remotePeer: RemotePeer) {
            Timber.d("onPeerDisconnected, id:${remotePeer.id}")
            if (partnerId == remotePeer.id) {
                // The snapshot renderer is detached from the partner's camera track before
                // disconnecting. If the camera track is missing, an error is logged and the
                // disconnect still runs.
                val videoTrack = remotePeer.videoTracks["camera"] as RemoteVideoTrack?
                if (videoTrack == null) {
                    Timber.e("Camera track not found.")
                }
                videoTrack?.removeRenderer(snapshotVideoRenderer)
                disconnect()
            }
        }
    }

    private val remotePeerListener = object : Listener.RemotePeerListener {
        override fun onAudioTrackDisabled(
            remotePeer: RemotePeer,
            remoteAudioTrack: RemoteAudioTrack
        ) {
            Timber.d("onAudioTrackDisabled, id: ${remotePeer.id}, track: ${remoteAudioTrack.name}")
            // Clearing the reference makes toggleAudio a no-op until the track is enabled again.
            audioTrack = null
            videoViews.setPeerAudio(remotePeer.id, false)
        }

        override fun onAudioTrackEnabled(
            remotePeer: RemotePeer,
            remoteAudioTrack: RemoteAudioTrack
        ) {
            Timber.d("onAudioTrackEnabled, id: ${remotePeer.id}, track: ${remoteAudioTrack.name}")
            // A newly enabled remote track is muted locally at once, so the user hears nothing
            // until toggling audio on.
            remoteAudioTrack.run {
                enable(false)
                audioTrack = this
                videoViews.setPeerAudio(remotePeer.id, false)
            }
        }

        override fun onDataTrackDisabled(
            remotePeer: RemotePeer,
            remoteDataTrack: RemoteDataTrack
        ) {
            Timber.d("onDataTrackDisabled, id: ${remotePeer.id}, track: ${remoteDataTrack.name}")
        }

        override fun onDataTrackEnabled(
            remotePeer: RemotePeer,
            remoteDataTrack: RemoteDataTrack
        ) {
            Timber.d("onDataTrackEnabled, id: ${remotePeer.id}, track: ${remoteDataTrack.name}")
        }

        override fun onVideoTrackDisabled(
            remotePeer: RemotePeer,
            remoteVideoTrack: RemoteVideoTrack
        ) {
            Timber.d("onVideoTrackDisabled, id: ${remotePeer.id}, track: ${remoteVideoTrack.name}")

            // toggleJoystick requires the focused peer's video to be enabled, so the overlay flags
            // are re-derived whenever video changes.
            videoViews.setPeerVideo(remotePeer.id, false)
            toggleJoystick()
        }

        override fun onVideoTrackEnabled(
            remotePeer: RemotePeer,
            remoteVideoTrack: RemoteVideoTrack
        ) {
            Timber.d("onVideoTrackEnabled, id: ${remotePeer.id}, track: ${remoteVideoTrack.name}")
            videoViews.setPeerVideo(remotePeer.id, true)
            toggleJoystick()
        }
    }

    private val remoteDataListener = object : Listener.RemoteDataListener {
        override fun onMessage(
            remotePeer: RemotePeer,
            remoteDataTrack: RemoteDataTrack,
            message: String
        ) {
            Timber.d("onMessage, id: ${remotePeer.id}, track: ${remoteDataTrack.name}, message: $message")
            // Messages that arrive before initLocalPeer has built the channel are dropped.
            if (::dataChannel.isInitialized) {
                dataChannel.handleMessage(remotePeer.id, message)
            }
        }

        // Binary messages are ignored.
        override fun onMessage(
            remotePeer: RemotePeer,
            remoteDataTrack: RemoteDataTrack,
            byteBuffer: ByteBuffer
        ) {
        }

    }

    private val statsListener = object : Listener.StatsListener {
        override fun onStats(report: StatsReport) {
            reporter?.processStatsReport(report)
            // The reporter receives every report, but only reports for the focused peer reach the
            // LiveData.
            if (videoViews.getFocusedId() == report.remoteId) {
                netQuality.setValue(report.netQuality)
                statsReport.setValue(report)
            }
        }
    }

    init {
        CallManager.init(context)
    }

    /**
     * Holds the view model weakly so that pending delayed messages do not keep it alive; once it
     * is collected, messages are ignored. The no-arg Handler binds to the Looper of the
     * constructing thread.
     */
    class ViewModelHandler(viewModel: PeekViewModel) : Handler() {
        private val viewModelRef: WeakReference<PeekViewModel?> = WeakReference(viewModel)
        override fun handleMessage(msg: Message) {
            viewModelRef.get()?.onHideTimeout(msg)
        }
    }

    private var startTime = 0L
    private var selfId = ""
    private var partnerId = ""
    private var sessionId = ""
    private var started = false
    private var connected = false
    private val handler = ViewModelHandler(this)
    /**
     * Auto-hide delay for the control panel: 30 000 ms.
     */
    private val hideDelayMillis = 30 * 1000L
    private var controlsVisible = false

    private val netQuality = MutableLiveData<Int?>()
    private lateinit var snapshotVideoRenderer: SnapshotRenderer
    private val audioEnabled = MutableLiveData(false)
    val isAudioEnable: MutableLiveData<Boolean> get() = audioEnabled

    private val joystickVisible = MutableLiveData(true)
    fun getJoystickVisible(): MutableLiveData<Boolean> = joystickVisible

    private val afoBotVisible = MutableLiveData(false)
    fun getAfoBotVisible(): MutableLiveData<Boolean> = afoBotVisible

    private val afoBot2Visible = MutableLiveData(false)
    fun getAfoBot2Visible(): MutableLiveData<Boolean> = afoBot2Visible

    /**
     * Assigned in start(). addRemotePeer and toggleJoystick read it.
     */
    private lateinit var contactMap: Map<String, Contact>
    private val videoViews = PeerViewRegistry()
    private var audioTrack: RemoteAudioTrack? = null
    private val connectionState = MutableLiveData<CallingState>()
    private lateinit var dataChannel: JoystickChannel
    private val statsReport = MutableLiveData<StatsReport?>()
    private var reporter: StatsReporter? = null
    private val joystickListener = PeekJoystickListener()

    /**
     * Builds a JoystickChannel from the local peer's "joystick" data track. Any missing piece logs
     * an error and leaves dataChannel uninitialized, so sending and receiving joystick messages
     * both skip.
     */
    private fun initLocalPeer() {
        Timber.d("initLocalPeer")
        val localPeer = RoomManager.getInstance(context).getLocalPeer()
        if (localPeer == null) {
            Timber.e("Cannot get local peer.")
            return
        }

        if (localPeer.id.isNullOrEmpty()) {
            Timber.e("Cannot get local id")
            return
        }

        val dataTrack = localPeer.dataTracks["joystick"] as LocalDataTrack?
        if (dataTrack == null) {
            Timber.e("Cannot get local data track")
            return
        }

        dataChannel = JoystickChannel(localPeer, dataTrack, joystickListener)

    }

    private fun addRemotePeer(remotePeer: RemotePeer) {
        if (remotePeer.videoTracks == null) {
            Timber.e("There is no video track.")
            return
        }
        val videoTrack = remotePeer.videoTracks["camera"] as RemoteVideoTrack?
        if (videoTrack == null) {
            Timber.e("Camera track not found.")
            return
        }

        val remoteId = remotePeer.id
        // The partner id must be a key in contactMap, because casting a missing entry to Contact
        // throws.
        val contact = contactMap[remoteId] as Contact
        var peerView = videoViews.getPeer(remoteId)
        // On first connect a view is created and registered. On reconnect the existing view gets
        // the new track and is brought to the front.
        if (peerView == null) {
            peerView = PeerView(context,
                remoteId,
                contact.displayName,
                false,
                contact.avatars.global.mediumUrl,
                this)
            peerView.initView()
            peerView.addTrack(videoTrack)
            // the video is not available at the beginning
            if (!videoTrack.isEnabled) {
                peerView.setVideoEnabled(videoTrack.isEnabled)
            }
            videoViews.addPeer(peerView)
        } else {
            peerView.addTrack(videoTrack)
            videoViews.moveToFront(remoteId)
        }

        videoTrack.addRenderer(snapshotVideoRenderer)

        // If the mic track is missing, the method returns after video setup, and the previous
        // audioTrack value stays.
        val audioTrack = remotePeer.audioTracks["mic"] as RemoteAudioTrack?
        if (audioTrack == null) {
            Timber.e("Mic track not found.")
            return
        }

        // Starts muted, matching onAudioTrackEnabled.
        audioTrack.enable(false)
        this.audioTrack = audioTrack
    }

    /**
     * With no audio track held, neither the track nor audioEnabled changes. The track is only
     * touched when its state differs from the request.
     */
    private fun toggleAudio(enable: Boolean) {
        Timber.d("toggleAudio $enable")
        audioTrack?.run {
            if (isEnabled != enable) {
                enable(enable)
            }
            audioEnabled.setValue(enable)
        }
    }

    /**
     * Derives the AfoBot overlay flags. Example: joystick visible, focused partner with video on
     * and modelName "AfoBot2" gives afoBot false and afoBot2 true. Any other model name with
     * deviceType "AFOBOT" gives afoBot true. If the focused peer lacks video or a contact, the
     * method returns and both flags keep their prior values.
     */
    private fun toggleJoystick() {
        Timber.d("toggleJoystick")
        // joystickVisible starts true and is only ever set to booleans here, so the null branch is
        // not reached by this code.
        val enable = getJoystickVisible().getValue() ?: throw NullPointerException("null cannot be cast to non-null type kotlin.Boolean")
        if (enable) {
            // When the local user is focused, both overlays are hidden.
            if (videoViews.getFocusedId() == selfId) {
                afoBotVisible.setValue(false)
                afoBot2Visible.setValue(false)
                return
            }

            val contact = contactMap[videoViews.getFocusedId()]
            val peerView = videoViews.getPeer(videoViews.getFocusedId())
            if (peerView?.isVideoEnabled != true || contact == null) {
                return
            }

            when (contact.modelName) {
                "AfoBot" -> {
                    afoBotVisible.setValue(true)
                    afoBot2Visible.setValue(false)
                }
                "AfoBot2" -> {
                    afoBotVisible.setValue(false)
                    afoBot2Visible.setValue(true)
                }
                else -> {
                    afoBotVisible.setValue(contact.deviceType == "AFOBOT")
                    afoBot2Visible.setValue(false)
                }
            }
        } else {
            afoBotVisible.setValue(false)
            afoBot2Visible.setValue(false)
        }
    }

    fun showControlPanel() {
        Timber.d("showControlPanel")
        controlsVisible = true
        getJoystickVisible().setValue(true)
        toggleJoystick()
        // Removing any pending message first restarts the 30 s timer instead of stacking timers.
        handler.removeMessages(100)
        handler.sendEmptyMessageDelayed(100, hideDelayMillis)
    }

    private fun hideControlPanel() {
        Timber.d("hideControlPanel")
        handler.removeMessages(100)
        // Hiding reuses the same message, so any pending 30 s timer is dropped and onHideTimeout
        // hides the panel after 100 ms.
        handler.sendEmptyMessageDelayed(100, 100L)
    }

    private fun onHideTimeout(msg: Message?) {
        if (msg?.what == 100) {
            controlsVisible = false
            getJoystickVisible().setValue(false)
            toggleJoystick()
        }
    }

    /**
     * Runs once per view model. Later calls return immediately, even with different arguments.
     * startTime uses elapsedRealtime, which is unaffected by wall-clock changes.
     */
    fun start(activity: Activity, host: String, self: String, partner: String, session: String, contactMap: Map<String, Contact>) {
        if (started) {
            return
        }
        started = true
        startTime = SystemClock.elapsedRealtime()
        Timber.d("start")
        this.selfId = self
        this.partnerId = partner
        this.sessionId = session
        this.contactMap = contactMap
        contactMap.forEach {
            val contact = it.value
            Timber.d("contact ${contact.displayName}")
        }
        reporter = StatsReporter(context, sessionId)
        // must before initForRoom
        snapshotVideoRenderer = SnapshotRenderer(activity)

        initForRoom()
    }

    private fun initForRoom() {
        Timber.d("initForRoom")
        val roomManager = RoomManager.getInstance(context)
        roomManager.setRoomListener(roomListener)
        roomManager.setRemotePeerListener(remotePeerListener)
        roomManager.setRemoteDataListener(remoteDataListener)
        // Stats are collected only when the site type is not "prod". Otherwise netQuality and
        // statsReport never receive values.
        if (ApiConfig.getSiteType() != "prod") {
            roomManager.registerStatsListener(statsListener)
        }
        Timber.d("isConnected ${roomManager.isConnected()}")
        // When the room is already connected, the local channel and the partner's view are set up
        // here instead of waiting for onConnected and onPeerConnected.
        if (roomManager.isConnected()) {
            initLocalPeer()
            val peers = roomManager.getRemotePeers()
            if (peers != null && peers.isNotEmpty()) {
                for ((_, remotePeer) in peers) {
                    if (partnerId == remotePeer.id) {
                        addRemotePeer(remotePeer)
                    }
                }
            }
        }
    }

    fun getVideoViews(): PeerViewRegistry = videoViews

    fun getStartTime(): Long = startTime

    fun disconnect() {
        Timber.d("disconnect")
        // Posts the hide message immediately, so controls are hidden before the views are cleared
        // and the room is disconnected.
        handler.sendEmptyMessage(100)
        videoViews.clearPeers()
        val roomManager = RoomManager.getInstance(context)
        roomManager.disconnect()
    }

    fun getNetQuality(): MutableLiveData<Int?> = netQuality

    fun takeScreenshot() {
        snapshotVideoRenderer.takeSnapshot()
    }

    override fun onPeerClick(id: String) {
        Timber.d("onClick $id currentMain ${videoViews.getFocusedId()}")
        // Clicks on any view other than the focused one are ignored.
        if (id != videoViews.getFocusedId()) {
            return
        }
        if (controlsVisible) {
            hideControlPanel();
        } else {
            showControlPanel();
        }
    }

    fun sendJoystickMessage(body: JSONObject) {
        // Joystick commands go to the currently focused peer, and only once the channel exists.
        if (::dataChannel.isInitialized) {
            dataChannel.sendJoystick(videoViews.getFocusedId(), body)
        }
    }

    fun getConnectionState(): MutableLiveData<CallingState> = connectionState

    fun getStatsReport(): MutableLiveData<StatsReport?> = statsReport

    /**
     * Only logs the reject.
     */
    fun onRejectReceived(
        callee: String,
        session: String,
        rejectType: RejectType,
        rejectState: RejectState
    ) {
        Timber.d("onRejectReceived $callee $session")
    }

    /**
     * Releases the peer views when the view model is destroyed.
     */
    override fun onCleared() {
        Timber.d("onCleared")
        videoViews.clearPeers()
        super.onCleared()
    }

    /**
     * Must be assigned before the screenshot control is clicked, or this lateinit access throws.
     */
    lateinit var menuListener: MenuListener

    /**
     * Every control click first re-shows the panel and restarts the 30 s timer, then acts by view
     * id. For hangup, disconnect's immediate hide message overrides that timer. The audio control
     * flips the current audioEnabled value.
     */
    fun onControlClick(view: View) {
        showControlPanel()
        if (view.id == ViewIdConstants.fragment_video_call_screenshot) {
            menuListener.onScreenshotRequested()
        } else if (view.id == ViewIdConstants.fragment_video_call_hangup) {
            disconnect()
        } else if (view.id == ViewIdConstants.fragment_video_call_toggle_audio) {
            val enable = isAudioEnable.getValue() ?: throw NullPointerException("null cannot be cast to non-null type kotlin.Boolean")
            toggleAudio(!enable)
        }
    }
}
