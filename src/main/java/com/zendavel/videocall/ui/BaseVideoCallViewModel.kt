/*
 * Abstract call ViewModel that keeps the call's state flags and exposes the partner's name, code,
 * avatar and connection state as LiveData. Subclasses implement starting, cancelling and accepting
 * calls, and handle messages that ViewModelHandler forwards to dispatchMessage. connectToRoom
 * registers roomListener on the RoomManager singleton before it connects. When the expected
 * partner joins, the listener calls startVideoCall, which sets the local video track, detaches the
 * listener and posts COMPLETE. A connection failure resets the manager and posts FAILED instead.
 */
package com.zendavel.videocall.ui

import timber.log.Timber
import android.app.Application
import android.os.Handler
import android.os.Message
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.zendavel.rtc.room.Listener
import com.zendavel.rtc.room.RemotePeer
import com.zendavel.rtc.room.RemoteVideoTrack
import com.zendavel.rtc.room.Room
import com.zendavel.rtc.room.RoomException
import com.zendavel.videocall.StringResources
import com.zendavel.videocall.data.Contact
import com.zendavel.videocall.util.CallType
import com.zendavel.videocall.util.CallingState
import com.zendavel.videocall.util.RejectState
import com.zendavel.videocall.util.RejectType
import com.zendavel.videocall.util.RoomManager
import java.lang.ref.WeakReference

abstract class BaseVideoCallViewModel(context: Application) : AndroidViewModel(context) {
    lateinit var contactMap: Map<String, Contact>
        protected set

    @Volatile
    protected var callRinging = false
    @Volatile
    protected var callRejected = false
    @Volatile
    protected var callEnded = false
    @Volatile
    protected var roomConnecting = false
    @Volatile
    protected var roomConnected = false
    @Volatile
    protected var disconnecting = false
    @Volatile
    protected var callPending = false
    @Volatile
    protected var connectionFailed = false
    /**
     * Written only by startVideoCall, and only when no call is pending, so it holds the video
     * setting the call actually started with.
     */
    var initialVideoEnabled = false
        protected set
    protected var mediaType: CallType = CallType.VIDEO
    protected var handler: ViewModelHandler? = null
    private val application: Application = context
    var roomId: String = ""
        protected set
    var partnerId: String = ""
        protected set
    var localName: String = ""
        protected set
    var localCode: String = ""
        protected set

    val partnerName: MutableLiveData<String> = MutableLiveData()
    val partnerCode: MutableLiveData<String> = MutableLiveData()
    val partnerAvatarUrl = MutableLiveData<String>()
    val connectionState = MutableLiveData<CallingState>()
    /**
     * Once true, every later startVideoCall returns early, so only the first partner connection
     * configures the call; nothing in this class sets it back.
     */
    @Volatile
    private var videoCallStarting = false

    private val roomListener = object : Listener.RoomListener {
        override fun onConnected(room: Room) {
            Timber.d("onConnected: ${room.id}")
            // setValue must run on the main thread, unlike the postValue in startVideoCall.
            connectionState.value = CallingState.SUCCESS
        }

        override fun onPeerConnected(room: Room, remotePeer: RemotePeer) {
            Timber.d("onPeerConnected ${room.id} ${room.name} ${remotePeer.id}")
            // Only the expected partner can complete the call; any other peer is logged and
            // ignored.
            if (remotePeer.id != partnerId) {
                Timber.e("Someone is connected, NOT partner!!")
                return
            }
            if (mediaType === CallType.VIDEO) {
                // The remote "camera" track's enabled flag decides whether local video starts on.
                // A missing track map or track counts as false, and audio calls always pass false.
                val remoteVideoTrack: RemoteVideoTrack? = remotePeer.videoTracks?.get("camera") as RemoteVideoTrack?
                startVideoCall(remoteVideoTrack?.isEnabled ?: false)
            } else {
                startVideoCall(false)
            }
        }

        override fun onPeerDisconnected(room: Room, remotePeer: RemotePeer) {
            Timber.d("onPeerDisconnected " + room.id + " " + remotePeer.id)
        }

        override fun onConnectionFailed(room: Room, exception: RoomException) {
            Timber.e("onConnectionFailed " + exception)
            // Setting this makes hasActiveState report true from now on.
            connectionFailed = true
            RoomManager.getInstance(this@BaseVideoCallViewModel.application).reset()
            connectionState.value = CallingState.FAILED
        }

        override fun onDisconnected(room: Room, roomException: RoomException?) {
            Timber.d("onDisconnected")
            RoomManager.getInstance(this@BaseVideoCallViewModel.application).reset()
        }
    }

    init {
        partnerName.value = ""
        partnerAvatarUrl.value = ""
    }

    abstract fun startCall(contactId: String, mediaSetting: String, callType: CallType)

    abstract fun cancelCall( contactId: String,  reason: String)

    abstract fun acceptCall(callId: String, code: String, type: RejectType, callType: RejectState)

    /**
     * Returns true if any one of the eight state flags is set and logs all of them; returns false
     * only when every flag is clear.
     */
    protected fun hasActiveState(): Boolean {
        if (callPending || connectionFailed || disconnecting || roomConnected || roomConnecting || callEnded || callRinging || callRejected) {
            Timber.d("cur state: $callPending $connectionFailed $disconnecting $roomConnected $roomConnecting $callEnded $callRinging $callRejected")
            return true
        }
        return false
    }

    protected fun startVideoCall(videoEnabled: Boolean) {
        if (videoCallStarting) {
            return
        }
        videoCallStarting = true
        Timber.d("startVideoCall " + videoEnabled)
        val roomMgr = RoomManager.getInstance(this@BaseVideoCallViewModel.application)
        if (roomMgr.hasLocalVideoTrack()) {
            roomMgr.getLocalVideoTrack().enable(videoEnabled)
        }
        // After this, later disconnect or failure callbacks from the room no longer reach this
        // ViewModel.
        roomMgr.setRoomListener(null)
        // While a call is pending, the local track is still enabled or disabled, but COMPLETE is
        // not posted and initialVideoEnabled keeps its old value.
        if (!callPending) {
            initialVideoEnabled = videoEnabled
            connectionState.postValue(CallingState.COMPLETE)
        }
    }

    protected fun updatePartnerInfo( contact: Contact?) {
        Timber.d("updatePartnerInfo")
        if (contact != null) {
            partnerName.value = contact.displayName
            partnerCode.value = contact.code
            // The avatar is replaced only by a non-null URL; otherwise the previous value,
            // initially "", stays.
            if (contact.avatars.global.mediumUrl != null) {
                partnerAvatarUrl.value = contact.avatars.global.mediumUrl
            }
        } else {
            // For a null contact only the name changes; partnerCode and partnerAvatarUrl keep
            // their previous values.
            partnerName.value = application.getString(StringResources.dialing_name_unknown)
        }
    }

    /**
     * Holds the ViewModel through a WeakReference, so queued messages don't keep it reachable.
     * Once it has been collected, messages are silently dropped.
     */
    class ViewModelHandler(viewModel: BaseVideoCallViewModel) : Handler() {
        private val viewModelRef = WeakReference<BaseVideoCallViewModel>(viewModel)

        override fun handleMessage(msg: Message) {
            val viewModel = viewModelRef.get()
            viewModel?.dispatchMessage(msg)
        }
    }

    /**
     * Passing null to removeCallbacksAndMessages drops every queued message and callback. The
     * state flags and partner LiveData are left unchanged.
     */
    fun clear() {
        Timber.d("clear")
        partnerId = ""
        localCode = ""
        handler?.removeCallbacksAndMessages(null)
        handler = null
    }

    abstract fun dispatchMessage(msg: Message)

    /**
     * The listener is set before connect so early callbacks reach it. By default the connection
     * has audio on and video off.
     */
    protected fun connectToRoom(token: String, audio: Boolean = true, video: Boolean = false) {
        val roomMgr = RoomManager.getInstance(application)
        roomMgr.setRoomListener(roomListener)
        roomMgr.connect(token, audio, video)
    }
}
