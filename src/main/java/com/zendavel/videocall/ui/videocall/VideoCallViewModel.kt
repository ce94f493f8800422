/*
 * Runs the screen logic of an in-room video call. start() stores the call parameters and contacts,
 * then registers room, remote-peer, data and stats listeners on the RoomManager singleton. Those
 * callbacks and the public entry points build and update PeerView tiles in participantManager,
 * keep invites in pendingInvites, and publish mic, video, control-panel, bot-detection and stats
 * state through LiveData. Timed work (panel auto-hide, invite timeout, empty-room check) is posted
 * to MessageHandler and comes back through dispatchMessage on the handler's thread. The mic is
 * closed automatically at most once, when a peer is judged to be a nearby bot from either ICE
 * stats or the discovered-bot list.
 */
package com.zendavel.videocall.ui.videocall

import timber.log.Timber
import android.app.Application
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.util.Log
import android.view.View
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.peer.CallManager
import app.peer.CallSession
import com.zendavel.rtc.room.Listener.CameraSwitchListener
import com.zendavel.rtc.room.Listener.RemoteDataListener
import com.zendavel.rtc.room.Listener.RemotePeerListener
import com.zendavel.rtc.room.Listener.RoomListener
import com.zendavel.rtc.room.Listener.StatsListener
import com.zendavel.rtc.room.LocalAudioTrack
import com.zendavel.rtc.room.LocalDataTrack
import com.zendavel.rtc.room.LocalPeer
import com.zendavel.rtc.room.LocalVideoTrack
import com.zendavel.rtc.room.RemoteAudioTrack
import com.zendavel.rtc.room.RemoteDataTrack
import com.zendavel.rtc.room.RemotePeer
import com.zendavel.rtc.room.RemoteVideoTrack
import com.zendavel.rtc.room.Room
import com.zendavel.rtc.room.RoomException
import com.zendavel.rtc.room.StatsReport
import com.zendavel.rtc.room.TransportStats
import com.zendavel.videocall.ViewIdConstants
import com.zendavel.videocall.data.Contact
import com.zendavel.videocall.sound.SoundManager
import com.zendavel.videocall.util.AppPreferences
import com.zendavel.videocall.util.AudioDeviceManager
import com.zendavel.videocall.util.CallingState
import com.zendavel.videocall.util.Event
import com.zendavel.videocall.util.RejectState
import com.zendavel.videocall.util.RejectType
import com.zendavel.videocall.util.RoomManager
import com.zendavel.videocall.util.StatsReporter
import org.json.JSONException
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.nio.ByteBuffer

/**
 * Implements OnPeerClickListener so that every PeerView created here, local, remote or invite
 * placeholder, reports clicks back to onPeerClick.
 */
class VideoCallViewModel(context: Application) : AndroidViewModel(context),
    PeerView.OnPeerClickListener {

    private val application = context

    /**
     * This one delay serves three timers: the invite timeout, the empty-room check scheduled by
     * initForRoom, and the control-panel auto-hide in showControlPanel.
     */
    private val INVITE_TIMEOUT_MILLIS = 30000L // 30 seconds

    /**
     * Set to COMPLETE when the room fails to connect or disconnects; nothing else in this class
     * writes it.
     */
    private val connectionState = MutableLiveData<CallingState>()
    fun getConnectionState(): MutableLiveData<CallingState> = connectionState

    /**
     * Holds the tiles by peer id; its focused id decides which peer's stats are published, which
     * peer the joystick targets and which contact the bot flags describe.
     */
    val participantManager = PeerViewRegistry()

    private var localPeer: LocalPeer? = null
    /**
     * Assigned only in initLocalPeer, when the local peer has an id and a "joystick" data track;
     * sendJoystickMessage checks isInitialized before using it.
     */
    private lateinit var dataChannel: JoystickChannel

    /**
     * True once the room reports connected, false after failure, disconnect or hang-up;
     * findInvitableContacts returns nothing while it is false.
     */
    private var connected = false
    private var reporter: StatsReporter? = null

    private var callStartTime = 0L
    /**
     * Wall-clock base for the call timer, captured once in start(); readable from outside but
     * written only here.
     */
    var startElapsedTime = 0L
        private set

    private val micEnabled = MutableLiveData<Boolean>(true)
    val micEnabledValue: MutableLiveData<Boolean>
        get() = micEnabled

    private val videoEnabled = MutableLiveData<Boolean>(true)
    val videoEnabledValue: MutableLiveData<Boolean>
        get() = videoEnabled

    val controlPanelShownState = MutableLiveData<Boolean>(true)

    private val afoBotDetected = MutableLiveData<Boolean>(false)
    val afoBotDetectedValue: MutableLiveData<Boolean>
        get() = afoBotDetected

    private val afoBot2Detected = MutableLiveData<Boolean>(false)
    val afoBot2DetectedValue: MutableLiveData<Boolean>
        get() = afoBot2Detected

    /**
     * Fired alongside the automatic mic close in onTransportStats and initRemotePeer, so the UI
     * can react to a mute the user did not request.
     */
    private val closeMicEvent = MutableLiveData<Event<Unit>>()
    val closeMicEventValue: MutableLiveData<Event<Unit>>
        get() = closeMicEvent

    /**
     * Plain mirror of controlPanelShownState; onPeerClick reads it to decide between hiding and
     * showing the panel.
     */
    private var controlPanelShown = false

    /**
     * The video state the user asked for, seeded by requireStartWithVideo and updated only by the
     * video toggle button; proximity changes switch the camera but leave this flag alone, so video
     * returns when the phone leaves the ear.
     */
    private var videoOn = true

    /**
     * Holds the ViewModel weakly so delayed messages waiting in the queue do not keep it
     * reachable; once it is collected, messages are dropped. The no-argument Handler binds to the
     * looper of the thread that creates the ViewModel.
     */
    class MessageHandler(viewModel: VideoCallViewModel) : Handler() {

        private val viewModelRef = WeakReference(viewModel)

        override fun handleMessage(msg: Message) {

            viewModelRef.get()?.dispatchMessage(msg)
        }
    }

    private var host = ""
    private var selfName = ""
    private var session = ""

    private var started = false

    private lateinit var contactMap: Map<String, Contact>

    /**
     * Maps callee id to the CallSession uid returned by a successful invite. Entries are removed
     * when the callee joins, rejects or times out, and are all cancelled and cleared in
     * disconnect.
     */
    private val pendingInvites = mutableMapOf<String, String>()

    private val handler = MessageHandler(this)

    private val soundManager = SoundManager(application)

    private val elapsedText = MutableLiveData<String>("00:00")

    private val netQualityLive = MutableLiveData<Int>()

    val netQualityLiveValue: MutableLiveData<Int>
        get() = netQualityLive

    val statsLive = MutableLiveData<StatsReport>()

    val transportStatsLive = MutableLiveData<TransportStats>()

    val qualityLimitation = MutableLiveData<String>()

    private val audioDeviceSwitcher = AudioDeviceManager.getInstance(application)

    /**
     * One-shot latch shared by the ICE and discovered-bot checks: the first automatic mic close
     * sets it false, so neither path closes the mic again during this call.
     */
    private var ultrasoundEnabled = true

    /**
     * IDs of the bots that were discovered nearby.
     * */
    private val ultrasoundBotIds = mutableSetOf<String>()

    /**
     * Runs on the handler's looper for every message posted by this class; unknown codes are
     * ignored.
     */
    private fun dispatchMessage(msg: Message) {

        Timber.d("handleMessage ${msg.what}")

        when (msg.what) {
            MESSAGE_HIDE_CONTROL_PANEL -> {
                controlPanelShown = false
                controlPanelShownState.value = false

                toggleBotState()
            }
            MESSAGE_CHECK_CONNECTION -> {
                // Fires INVITE_TIMEOUT_MILLIS after initForRoom unless onPeerConnected removed it
                // first; if nobody has joined by then, the call is hung up.
                if (RoomManager.getInstance(application).getRemotePeers().isNullOrEmpty()) {
                    disconnect()
                }
            }

            MESSAGE_REMOVE_PENDING_INVITE -> {
                // The callee id put into obj by inviteContacts when the invite succeeded.
                val calleeId = msg.obj as String

                val currentRemotePeers = RoomManager.getInstance(application).getRemotePeers()

                // Only a callee who never joined loses its placeholder tile; a callee who joined
                // already had its pending entry removed by initRemotePeer.
                if (currentRemotePeers.isNullOrEmpty() || !currentRemotePeers.containsKey(calleeId)) {
                    Timber.d("invite timeout $calleeId")
                    removeCandidates(calleeId, true)
                }
            }

            MESSAGE_UPDATE_CALL_TIME -> {
                updateElapsedTime()
                // Re-posts itself, so once started the timer text refreshes every second until
                // onCleared removes all messages.
                handler.sendEmptyMessageDelayed(
                    MESSAGE_UPDATE_CALL_TIME, 1000)
            }

        }
    }

    /**
     * Cancels any pending hide and posts a new one after 100 ms, so repeated calls collapse into a
     * single hide.
     */
    private fun hideControlPanel() {
        Timber.d("hideControlPanel")

        handler.removeMessages(MESSAGE_HIDE_CONTROL_PANEL)

        handler.sendEmptyMessageDelayed(MESSAGE_HIDE_CONTROL_PANEL, 100L)
    }

    /**
     * Listeners are registered before isConnected is checked, so the local tile is built either
     * here, when already connected, or later by roomListener.onConnected.
     */
    private fun initForRoom() {
        Timber.d("initForRoom")

        val roomManager = RoomManager.getInstance(application)

        roomManager.setRoomListener(roomListener)
        roomManager.setRemotePeerListener(remotePeerListener)
        roomManager.setRemoteDataListener(remoteDataListener)

        roomManager.registerStatsListener(statsListener)

        val connMsg = handler.obtainMessage(MESSAGE_CHECK_CONNECTION)
        // Empty-room watchdog, cancelled in onPeerConnected.
        handler.sendMessageDelayed(connMsg, INVITE_TIMEOUT_MILLIS)

        Timber.d("isConnected ${roomManager.isConnected()}")

        // Covers a room that connected before this ViewModel started: the local peer and any
        // remote peers already present are set up here instead of through roomListener.
        if (roomManager.isConnected()) {
            connected = true
            initLocalPeer()

            val peers = roomManager.getRemotePeers()
            if (!peers.isNullOrEmpty()) {
                for (remote in peers) {
                    initRemotePeer(remote.value)
                }
            }
        }
    }

    private val roomListener = object : RoomListener {

        override fun onConnected(room: Room) {
            Timber.d("onConnected, room name: ${room.name}, room id: ${room.id}")

            // initLocalPeer runs before connected is set to true.
            initLocalPeer()
            connected = true
        }

        override fun onConnectionFailed(room: Room, ex: RoomException) {
            Timber.d("onConnectionFailed, room name: ${room.name}, room id: ${room.id}, \n$ex")

            connected = false
            connectionState.value = CallingState.COMPLETE
        }

        override fun onDisconnected(room: Room, ex: RoomException?) {
            Timber.d("onDisconnected, name: ${room.name}, id: ${room.id}")

            connected = false
            connectionState.value = CallingState.COMPLETE
        }

        override fun onPeerConnected(room: Room, remotePeer: RemotePeer) {
            Timber.d("onPeerConnected, name: ${room.name}, id: ${remotePeer.id}")

            // A peer arrived, so the empty-room hang-up is no longer needed.
            handler.removeMessages(MESSAGE_CHECK_CONNECTION)

            initRemotePeer(remotePeer)
        }

        override fun onPeerDisconnected(room: Room, remotePeer: RemotePeer) {
            Timber.d("onPeerDisconnected, id:${remotePeer.id}")
            Timber.d("remote peer size: ${room.remotePeers.size}")

            // While the room still lists remote peers, only the leaver's tile is removed; once it
            // lists none, the whole call is ended through disconnect.
            if (!room.remotePeers.isEmpty()) {
                participantManager.removePeer(remotePeer.id)
            } else {
                disconnect()
            }
        }
    }

    /**
     * Mirrors remote track switches onto the peer tiles; video changes also recompute the bot
     * flags, which require the focused peer's video to be on.
     */
    private val remotePeerListener = object : RemotePeerListener {

        override fun onAudioTrackDisabled(
            remotePeer: RemotePeer,
            remoteAudioTrack: RemoteAudioTrack
        ) {
            Timber.d("onAudioTrackDisabled, id: ${remotePeer.id}, track: ${remoteAudioTrack.name}")

            participantManager.setPeerAudio(remotePeer.id, false)
        }

        override fun onAudioTrackEnabled(
            remotePeer: RemotePeer,
            remoteAudioTrack: RemoteAudioTrack
        ) {
            Timber.d("onAudioTrackEnabled, id: ${remotePeer.id}, track: ${remoteAudioTrack.name}")

            participantManager.setPeerAudio(remotePeer.id, true)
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

            participantManager.setPeerVideo(remotePeer.id, false)

            toggleBotState()
        }

        override fun onVideoTrackEnabled(
            remotePeer: RemotePeer,
            remoteVideoTrack: RemoteVideoTrack
        ) {
            Timber.d("onVideoTrackEnabled, id: ${remotePeer.id}, track: ${remoteVideoTrack.name}")

            participantManager.setPeerVideo(remotePeer.id, true)

            toggleBotState()
        }
    }

    /**
     * Text messages are handed to the joystick channel with the sender's id; binary messages are
     * ignored.
     */
    private val remoteDataListener = object : RemoteDataListener {

        override fun onMessage(
            remotePeer: RemotePeer,
            remoteDataTrack: RemoteDataTrack,
            message: String
        ) {

            Timber.d("onMessage, id: ${remotePeer.id}, track: ${remoteDataTrack.name}, message: $message")

            dataChannel.handleMessage(remotePeer.id, message)
        }

        override fun onMessage(
            remotePeer: RemotePeer,
            remoteDataTrack: RemoteDataTrack,
            message: ByteBuffer
        ) {
        }
    }

    private val statsListener = object : StatsListener {

        override fun onStats(report: StatsReport) {

            // Every report reaches the reporter, but only the focused peer's report updates the
            // network-quality and stats LiveData.
            reporter?.processStatsReport(report)

            if (participantManager.getFocusedId() == report.remoteId) {
                netQualityLive.value = report.netQuality
                statsLive.value = report
            }

            report.remoteVideoStats.entries.forEach {

                with(it.value) {

                    // A frame rate of 0 while videoEnabled is true marks the peer suspended, and
                    // any other reading clears it. The bot flags are recomputed only when
                    // updateSuspend returns true.
                    if (frameRate == 0 && videoEnabled.value == true) {
                        if (participantManager.updateSuspend(report.remoteId, true)) {
                            toggleBotState()
                        }
                    } else {
                        if (participantManager.updateSuspend(report.remoteId, false)) {
                            toggleBotState()
                        }
                    }
                }
            }
        }

        // Besides publishing transport stats, this uses ICE candidates as a proximity test while
        // the mic is on and the latch is still set. For each candidate pair, both candidates are
        // looked up. If the remote contact's deviceType is "AFOBOT", the local candidate is a wifi
        // host candidate and the remote candidate is a host candidate, the peer is taken to be
        // nearby and the mic is closed.
        override fun onTransportStats(transportStats: TransportStats) {
            transportStatsLive.value = transportStats

            if (ultrasoundEnabled && micEnabled.value == true) {
                transportStats.statsReport?.iceCandidatePairStats?.forEach {

                    val localProtocolStats = transportStats.statsReport.iceCandidateStats[it.localCandidateId]
                    val remoteProtocolStats = transportStats.statsReport.iceCandidateStats[it.remoteCandidateId]

                    if(localProtocolStats == null || remoteProtocolStats == null) {
                        Timber.e("local or remote ice candidate stats not found.")
                        return@forEach
                    }

                    // Rechecked inside the loop, so once one pair has closed the mic, later pairs
                    // in the same report skip the close.
                    if(ultrasoundEnabled) {
                        val contact = contactMap[transportStats.statsReport.remoteId]

                        if(contact?.deviceType == "AFOBOT") {
                            if (localProtocolStats.candidateType == "host" &&
                                localProtocolStats.networkType == "wifi" &&
                                remoteProtocolStats.candidateType == "host") {

                                Timber.e("Close the mic because we found that there is a bot nearby(ICE).")
                                ultrasoundEnabled = false
                                toggleAudio(false)
                                closeMicEvent.value = Event(Unit)
                            }
                        }
                    }
                }
            }
        }

        override fun onQualityLimitation(reason: String) {
            qualityLimitation.value = reason
        }
    }

    /**
     * Plays a sound for every joystick message the data channel delivers from a remote peer.
     */
    private val joystickListener = object: JoystickChannel.JoystickListener {
        override fun onJoystick(body: JSONObject) {
            Timber.d("onJoystickMessage: $body")
            soundManager.playJoystickSound(application, body)
        }
    }

    /**
     * Only logs the outcome; a new instance is passed for each camera switch.
     */
    class CameraSwitchCallback : CameraSwitchListener {

        override fun onCameraSwitchDone(isFrontCamera: Boolean) {
            Timber.d("onCameraSwitchDone, isFrontCamera:$isFrontCamera")
        }

        override fun onCameraSwitchError(error: String?) {
            Timber.d("onCameraSwitchError, error:$error")
        }
    }

    /**
     * Any control press first shows the panel and restarts its auto-hide timer. The !! reads are
     * safe from null only because both LiveData start with true and are only ever given track
     * states.
     */
    fun onControlClick(view: View) {

        showControlPanel()

        when (view.id) {
            ViewIdConstants.fragment_video_call_toggle_audio -> {
                toggleAudio(!micEnabled.value!!)
            }

            ViewIdConstants.fragment_video_call_hangup -> {
                disconnect()
            }

            ViewIdConstants.fragment_video_call_toggle_video -> {
                toggleVideo(!videoEnabled.value!!)
                // Records the user's choice after the switch, so later proximity events respect
                // it.
                videoOn = videoEnabled.value!!
            }

            ViewIdConstants.fragment_video_call_switch_audio_device -> {
                audioDeviceSwitcher.switchAudioDevice()
            }

            ViewIdConstants.fragment_video_call_switch_camera -> {
                RoomManager.getInstance(application).getCameraCaptureManager().switchCamera(CameraSwitchCallback())
            }
        }
    }

    /**
     * needRemoveRemote is false when the callee has joined, so its tile stays and initRemotePeer
     * reuses it; it is true on timeout or rejection, so the placeholder tile goes away.
     */
    private fun removeCandidates(id: String, needRemoveRemote: Boolean) {
        Timber.d("removeCandidates $id")
        pendingInvites.remove(id)

        if (needRemoveRemote) {
           participantManager.removePeer(id)
        }
    }

    /**
     * localPeer is stored before the id and joystick-track checks, so toggleAudio and toggleVideo
     * work even when those checks stop the method before any local tile is added.
     */
    private fun initLocalPeer() {
        Timber.d("initLocalPeer")

        val local = RoomManager.getInstance(application).getLocalPeer() ?: run {
            Timber.e("Cannot get local peer.")
            return
        }

        localPeer = local

        if(!local.id.isNullOrEmpty()) {
            val voiceTrack =
                local.dataTracks.get("joystick") as LocalDataTrack? ?: run {
                    Timber.e("Cannot get local data track")
                    return
                }

            // Outgoing and incoming joystick messages both go through this channel, and incoming
            // ones are passed on to joystickListener.
            dataChannel = JoystickChannel(local, voiceTrack, joystickListener)

            val localContact = contactMap[local.id]

            val localName: String
            val localAvatar: String

            if (localContact != null) {
                localName = localContact.displayName
                localAvatar = localContact.avatars.global.mediumUrl
            } else {
                localName = ""
                localAvatar = ""

                Timber.e("Contacts list doesn't have the remote peer ${local.id}, this MUST NOT happen.")
            }

            val localPeerView = PeerView(application, local.id, localName, true, localAvatar, this)

            localPeerView.initView()

            val localCameraTrack =
                local.videoTracks.get("camera") as LocalVideoTrack?

            if (localCameraTrack != null) {
                localPeerView.addTrack(localCameraTrack)
            }

            participantManager.addPeer(localPeerView)

            // The camera starts off when the user chose no video or the phone is already held near
            // the ear.
            if(!videoOn || AudioDeviceManager.getInstance(application).isNearEar) {
                toggleVideo(false)
            }
        } else{
            Timber.e("Cannot get local id")
        }


    }

    /**
     * A remote peer needs both a "camera" video track and a "mic" audio track; without either, it
     * gets no tile and the early return leaves its pending invite in place. An existing tile, such
     * as an invite placeholder, is reused: it gets the video track and is moved to the front.
     */
    private fun initRemotePeer(remote: RemotePeer) {
        Timber.d("initRemotePeer ${remote.id}")

        if (remote.videoTracks == null){
            Timber.e("There is no video track.")
            return
        }

        val remoteVideoTrack =
            remote.videoTracks.get("camera") as RemoteVideoTrack? ?: run {
                Timber.e("Camera track not found.")
                return
            }

        val remoteAudioTrack =
            remote.audioTracks.get("mic") as RemoteAudioTrack? ?: run {
                Timber.e("Mic track not found.")
                return
            }

        val remoteId = remote.id

        // The callee has arrived, so the invite timeout will no longer remove its tile.
        removeCandidates(remoteId, false)

        val remoteContact = contactMap[remoteId]

        val remoteName: String
        val remoteAvatar: String

        if (remoteContact != null) {
            remoteName = remoteContact.displayName
            remoteAvatar = remoteContact.avatars.global.mediumUrl

            // Applies to any contact whose deviceType contains "IOS", and to every audio track
            // that peer has, not just the "mic" track.
            if (remoteContact.deviceType.contains("IOS")) {

                Timber.d("The remote peer ${remoteName} is IOS")
                val audioTracks = remote.audioTracks

                audioTracks.forEach(){
                    it.value.setVolume(3.5)
                }
            }
        } else {
            remoteName = ""
            remoteAvatar = ""

            Timber.e("Contacts list doesn't have the remote peer $remoteId, this MUST NOT happen.")
        }

        var remotePeerView = participantManager.getPeer(remoteId)
        if (remotePeerView == null) {

            remotePeerView = PeerView(application, remoteId, remoteName, false, remoteAvatar, this)

            remotePeerView.initView()

            remotePeerView.addTrack(remoteVideoTrack)

            participantManager.addPeer(remotePeerView)

            // Only a disabled state is pushed to the tile; an enabled track leaves the tile as
            // initView or an earlier call left it.
            if (!remoteVideoTrack.isEnabled) {
                remotePeerView.setVideoEnabled(remoteVideoTrack.isEnabled)
            }
            if (!remoteAudioTrack.isEnabled) {
                remotePeerView.setAudioEnabled(remoteAudioTrack.isEnabled)
            }

        } else {
            remotePeerView.addTrack(remoteVideoTrack)

            if (!remoteVideoTrack.isEnabled) {
                remotePeerView.setVideoEnabled(remoteVideoTrack.isEnabled)
            }
            if (!remoteAudioTrack.isEnabled) {
                remotePeerView.setAudioEnabled(remoteAudioTrack.isEnabled)
            }

            participantManager.moveToFront(remoteId)
        }

        // Second proximity path: ids passed to start() as discovered bots close the mic when that
        // peer joins, under the same one-shot latch.
        if (ultrasoundEnabled && ultrasoundBotIds.contains(remoteId) && micEnabled.value == true) {
            Timber.e("Close the mic because we found that there is a bot nearby(Ultrasound). $remoteId")
            ultrasoundEnabled = false
            toggleAudio(false)
            closeMicEvent.value = Event(Unit)
        }
    }

    /**
     * Does nothing without a local peer or "mic" track. enable is called only when the state
     * differs. The tile is told the requested state, while micEnabled is read back from the track.
     */
    private fun toggleAudio(on: Boolean) {
        Timber.d("toggleAudio $on")
        val local = localPeer ?: return
        val audioTrack = local.audioTracks.get("mic") as LocalAudioTrack?

        audioTrack?.let { track ->

            track.takeIf { it.isEnabled != on }?.enable(on)

            val localId = local.id
            participantManager.setPeerAudio(localId, on)

            micEnabled.value = track.isEnabled
        }
    }

    /**
     * Same pattern as toggleAudio, using the "camera" track and videoEnabled.
     */
    private fun toggleVideo(on: Boolean) {
        val local = localPeer ?: return
        val videoTrack = local.videoTracks.get("camera") as LocalVideoTrack?

        videoTrack?.let { track ->

            track.takeIf { it.isEnabled != on }?.enable(on)

            val localId = local.id
            participantManager.setPeerVideo(localId, on)

            videoEnabled.value = track.isEnabled
        }
    }

    /**
     * Minutes wrap at 60 and hours are dropped: 3725000 ms gives 3725 s, seconds 3725 % 60 = 5,
     * minutes 3725 / 60 % 60 = 2, shown as "02:05".
     */
    private fun updateElapsedTime() {
        val elapsedMilliseconds = SystemClock.uptimeMillis() - callStartTime
        val elapsedSeconds = elapsedMilliseconds / 1000
        val seconds = elapsedSeconds % 60
        val minutes = elapsedSeconds / 60 % 60

        val formatted = String.format("%02d:%02d", minutes, seconds)
        elapsedText.value = formatted
    }

    /**
     * Returns a new map of contacts that are not the local peer, not already in the room and not
     * already invited. It stays empty until the call is connected and both the local peer and the
     * remote-peer map exist.
     */
    fun findInvitableContacts(): HashMap<String, Contact> {
        val result = hashMapOf<String, Contact>()

        if(!connected) {
            return result
        }

        val roomManager = RoomManager.getInstance(application)

        // wait until we have a local peer.
        if (roomManager.getLocalPeer() == null) {
            return result
        }

        // wait until we have the remote peers.
        if (roomManager.getRemotePeers() == null) {
            return result
        }

        for (contact in contactMap.entries) {
            if (roomManager.getLocalPeer()!!.id == contact.key) {
                continue
            }

            if (roomManager.getRemotePeers()!!.containsKey(contact.key)) {
                continue
            }

            if (pendingInvites.containsKey(contact.key)) {
                continue
            }

            result[contact.key] = contact.value
        }


        return result
    }

    /**
     * One JSON body is built and sent to every contact; if put throws, the error is logged and the
     * partly filled body is still used. Only a successful invite records the session uid, adds a
     * placeholder tile and schedules its timeout; a failure is just logged.
     */
    fun inviteContacts(contacts: List<Contact>) {
        val myName = AppPreferences.getInstance(application).displayName

        var inviteBody = JSONObject()

        try {
            inviteBody.put("host", host)
            inviteBody.put("caller_name", myName)
            inviteBody.put("extra_host", host)
            inviteBody.put("extra_partner_name", myName)
        } catch (e: JSONException) {
           Timber.e(Log.getStackTraceString(e))
        }

        for (contact in contacts) {
            Timber.d("invite " + contact)

            CallManager.inviteCall(application, contact.id, session, inviteBody,
                object : CallManager.InviteListener {

                    override fun onFailure(e: Throwable) {
                        Timber.e("on Invite failed ${e}")
                    }

                    override fun onSuccess(v: CallSession) {
                        Timber.d("on Invite success ${v}")

                        pendingInvites[contact.id] = v.uid

                        val remoteName = contact.displayName
                        val remoteAvatar = contact.avatars.global.mediumUrl

                        val remotePeerView = PeerView(application,contact.id, remoteName,false,  remoteAvatar, this@VideoCallViewModel)

                        remotePeerView.initView()

                        participantManager.addPeer(remotePeerView)

                        val msg = handler.obtainMessage(MESSAGE_REMOVE_PENDING_INVITE, contact.id)
                        handler.sendMessageDelayed(msg, INVITE_TIMEOUT_MILLIS)
                    }
                }
            )
        }
    }

    /**
     * Only the callee id is used: its pending invite and tile are removed, while the session, type
     * and state arguments are ignored.
     */
    fun onRejectReceived(callee:String, session:String, rejectType: RejectType,  rejectState:RejectState) {
        Timber.d("onRejectReceived ${callee} ${session}")

        removeCandidates(callee, true)
    }

    /**
     * Targets whichever peer is focused and does nothing until initLocalPeer has created the
     * channel.
     */
    fun sendJoystickMessage(body: JSONObject) {
        if (::dataChannel.isInitialized) {
            dataChannel.sendJoystick(participantManager.getFocusedId(), body)
        }
    }

    /**
     * Recomputes the bot flags, because they depend on the panel being visible, and restarts the
     * auto-hide timer with INVITE_TIMEOUT_MILLIS.
     */
    fun showControlPanel() {
        Timber.d("showControlPanel")

        controlPanelShown = true
        controlPanelShownState.value = true

        toggleBotState()

        handler.removeMessages(MESSAGE_HIDE_CONTROL_PANEL)
        handler.sendEmptyMessageDelayed(MESSAGE_HIDE_CONTROL_PANEL, INVITE_TIMEOUT_MILLIS)
    }

    /**
     * Sets at most one of the two flags true. They are cleared unless the panel is shown, the
     * focused id differs from selfName, and the focused tile has video on and is not suspended.
     * modelName "AfoBot" or "AfoBot2" picks a flag; any other model falls back to a deviceType of
     * "AFOBOT". When all checks pass but the focused id has no contact, the early return leaves
     * both flags unchanged.
     */
    private fun toggleBotState() {
        Timber.d("toggleJoystick")

        if (controlPanelShownState.value!! && participantManager.getFocusedId() != selfName) {

            val contact = contactMap[participantManager.getFocusedId()]

            val focusedPeer = participantManager.getPeer(participantManager.getFocusedId())

            if (focusedPeer != null && focusedPeer.isVideoEnabled && !focusedPeer.isSuspended) {

                contact?.let { remoteContact ->

                    when (remoteContact.modelName) {
                        "AfoBot" -> {
                            afoBotDetected.value = true
                            afoBot2Detected.value = false
                        }
                        "AfoBot2" -> {
                            afoBotDetected.value = false
                            afoBot2Detected.value = true
                        }
                        else -> {
                            afoBotDetected.value = remoteContact.deviceType == "AFOBOT"
                            afoBot2Detected.value = false
                        }
                    }
                }
                return
            }
        }

        afoBotDetected.value = false
        afoBot2Detected.value = false
    }

    /**
     * Tapping the focused tile toggles the panel. Tapping another tile focuses it, except for
     * placeholders of callees who have not joined yet.
     */
    override fun onPeerClick(peerId: String) {
        Timber.d("onClick ${peerId} currentMain ${participantManager.getFocusedId()}")

        if (peerId == participantManager.getFocusedId()) {
            if (controlPanelShown) {
                hideControlPanel()
            } else {
                showControlPanel()
            }
        } else {
            if (!pendingInvites.containsKey(peerId)) {
                participantManager.moveToFront(peerId)
            }
        }
    }

    /**
     * Runs only once per ViewModel; later calls return immediately. contactMap is lateinit and is
     * assigned here before initForRoom registers the listeners that read it.
     */
    fun start(
        host: String,
        self: String,
        session: String,
        requireStartWithVideo: Boolean,
        contactMap: Map<String, Contact>,
        discoveredBots: Array<String>,
    ) {

        if (started) {
            return
        }

        started = true

        startElapsedTime = SystemClock.elapsedRealtime()

        Timber.d("start")

        this@VideoCallViewModel.host = host
        this@VideoCallViewModel.selfName = self
        this@VideoCallViewModel.session = session
        this@VideoCallViewModel.videoOn = requireStartWithVideo

        this@VideoCallViewModel.contactMap = contactMap

        ultrasoundBotIds.addAll(discoveredBots)

        contactMap.entries.forEach {
            Timber.d("contact ${it.value.displayName} ${it.value.modelName}")
        }

        reporter = StatsReporter(application, this@VideoCallViewModel.session)

        this@VideoCallViewModel.initForRoom()

        // While the user wants video, the camera follows the proximity sensor: near turns it off
        // and away turns it back on.
        audioDeviceSwitcher.setProximityListener(object : AudioDeviceManager.ProximityListener {

            override fun onProximityChanged(isNear: Boolean) {

                if (videoOn) {
                    toggleVideo(!isNear)
                }
            }
        })
    }

    /**
     * Clears the tiles and every queued message so no timer fires into a cleared ViewModel; the
     * room connection itself is not closed here.
     */
    override fun onCleared() {
        Timber.d("onCleared")

        participantManager.clearPeers()
        handler.removeCallbacksAndMessages(null)
        super.onCleared()
    }

    fun disconnect() {
        Timber.d("disconnect")

        soundManager.stopAll()
        // Posted rather than run directly, so the hide and bot-flag reset run after the tiles are
        // cleared below.
        handler.sendEmptyMessage(MESSAGE_HIDE_CONTROL_PANEL)

        participantManager.clearPeers()

        if(!pendingInvites.isNullOrEmpty()) {
            // Each unanswered invite is cancelled by the session uid stored when it succeeded.
            for (it in pendingInvites.entries) {

                val pendingInviteCallee = it.key
                val pendingInviteSession = it.value

                Timber.d("cancel invite $pendingInviteCallee $pendingInviteSession")
                CallManager.cancelCall(application, pendingInviteSession)
            }
        }

        pendingInvites.clear()

        connected = false

        // Runs last, after local state is reset.
        RoomManager.getInstance(application).disconnect()
    }

    /**
     * Message codes used as Message.what by the handler.
     */
    companion object {
        const val MESSAGE_HIDE_CONTROL_PANEL = 100
        const val MESSAGE_CHECK_CONNECTION = 200
        const val MESSAGE_REMOVE_PENDING_INVITE = 300
        const val MESSAGE_UPDATE_CALL_TIME = 400
    }
}
