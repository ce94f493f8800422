/*
 * Runs the caller side of an outgoing peek. start() stores the room, partner and contacts and asks
 * CallManager.peekCall for a session. On success it joins the room with the returned token, saves
 * a "missed" history entry and schedules a timeout message on the handler. The answer path
 * (startCall), the reject path (acceptCall), the timeout message and cancel() each return early
 * when hasActiveState() is true; otherwise each sets its own flag and then a connectionState
 * value. Answers and rejects count only when both partner and session match partnerId and
 * localCode.
 */
package com.zendavel.videocall.ui.outgoingpeek

import timber.log.Timber
import android.app.Application
import android.os.Bundle
import android.os.Message
import android.util.Log
import app.peer.ApiException
import app.peer.CallException
import app.peer.CallManager
import app.peer.CallSession
import com.zendavel.videocall.data.Contact
import com.zendavel.videocall.data.History
import com.zendavel.videocall.data.source.DataRepository
import com.zendavel.videocall.ui.BaseVideoCallViewModel
import com.zendavel.videocall.ui.error.ErrorDialogManager
import com.zendavel.videocall.util.AppPreferences
import com.zendavel.videocall.util.CallType
import com.zendavel.videocall.util.CallingState
import com.zendavel.videocall.util.DataRepositoryProvider
import com.zendavel.videocall.util.RejectState
import com.zendavel.videocall.util.RejectType
import com.zendavel.videocall.util.RoomManager
import org.json.JSONException
import org.json.JSONObject

class OutgoingPeekViewModel(context: Application) : BaseVideoCallViewModel(context) {

    private val appContext: Application = context
    private val repository: DataRepository = DataRepositoryProvider.provideRepository(context)

    /**
     * Sets disconnecting before any teardown, then stops the pending timeout, leaves the room and
     * cancels the call identified by localCode.
     */
    fun cancel() {
        Timber.d("cancel")
        if (hasActiveState()) return

        disconnecting = true
        // Dropping the queued timeout stops dispatchMessage from later posting TIMEOUT over the
        // CANCELED state.
        handler?.removeMessages(MESSAGE_TIMEOUT_PEEK)
        RoomManager.getInstance(appContext).disconnect()
        CallManager.cancelCall(appContext, localCode)
        connectionState.setValue(CallingState.CANCELED)
    }

    /**
     * Must run before the other entry points, since it creates the handler and sets partnerId,
     * which the answer and reject checks compare against.
     */
    fun start(host: String, partner: String, userName: String?, userAvatar: String?, contacts: Map<String, Contact>) {
        Timber.d("start, partner: $partner, name: $userName, url: $userAvatar")

        roomId = host
        partnerId = partner
        this.contactMap = contacts

        // Until this line the handler is null, so the handler?. calls in cancel() and onSuccess do
        // nothing.
        handler = BaseVideoCallViewModel.ViewModelHandler(this)

        if (userName != null) {
            partnerName.setValue(userName)
        }

        if (userAvatar != null) {
            partnerAvatarUrl.setValue(userAvatar)
        }

        // The device id is the key for the caller's own entry in contacts. If that entry is
        // missing, the name and code below are null, and JSONObject.put with a null value leaves
        // those keys out of the option.
        localName = AppPreferences.getInstance(appContext).deviceId
        updatePartnerInfo(this.contactMap[partner])

        val option = JSONObject()
        try {
            option.put("host", host)
            option.put("caller_name", contacts[localName]?.displayName)
            option.put("extra_host", host)
            option.put("extra_partner_name", contacts[localName]?.displayName)
            option.put("extra_partner_code", contacts[localName]?.code)
        } catch (e: JSONException) {
            Timber.e(Log.getStackTraceString(e))
        }

        CallManager.peekCall(appContext, partner, option, callListener)
    }

    /**
     * Called when the ViewModel is no longer used and will be destroyed.
     */
    override fun onCleared() {
        Timber.d("onCleared")
        clear()
        super.onCleared()
    }

    override fun dispatchMessage(msg: Message) {
        Timber.d("handleMessage " + msg.what)
        when (msg.what) {
            MESSAGE_TIMEOUT_PEEK -> {
                if (hasActiveState()) return
                Timber.d("Peek timeout.")

                // Before posting TIMEOUT, flags the call as pending and leaves the room joined in
                // onSuccess.
                callPending = true
                RoomManager.getInstance(appContext).disconnect()
                connectionState.postValue(CallingState.TIMEOUT)
            }
        }
    }

    /**
     * Receives the single result of peekCall. Both callbacks return early when hasActiveState() is
     * true, so a late result does not override an outcome that is already set.
     */
    private val callListener: CallManager.PeekListener = object : CallManager.PeekListener {
        override fun onFailure(caught: Throwable) {
            Timber.e("Failed to make a call. " + Log.getStackTraceString(caught))

            if (hasActiveState()) return

            connectionFailed = true
            val errorDialogManager:ErrorDialogManager = ErrorDialogManager.getInstance(appContext)
            // The API error code chooses the dialog. The invalid registration, remote upgrade and
            // tunnel agent cases pass the callee name in a bundle; the local upgrade case passes
            // none.
            if (caught is ApiException) {
                val apiException: CallException = caught
                Timber.e("code ${apiException.code}")
                when {

                    ErrorDialogManager.ErrorCode.INVALID_REG_ID.code == apiException.code -> {
                        val bundle = Bundle().apply { this.putString("CALLEE_NAME", partnerName.getValue()) }
                        errorDialogManager.showErrorDialog(ErrorDialogManager.ErrorCode.INVALID_REG_ID, caught, bundle)
                    }
                    ErrorDialogManager.ErrorCode.REMOTE_NEED_UPGRADE.code == apiException.code -> {
                        val bundle = Bundle().apply { this.putString("CALLEE_NAME", partnerName.getValue()) }
                        errorDialogManager.showErrorDialog(ErrorDialogManager.ErrorCode.REMOTE_NEED_UPGRADE, caught, bundle)
                    }
                    ErrorDialogManager.ErrorCode.LOCAL_NEED_UPGRADE.code == apiException.code -> {
                        errorDialogManager.showErrorDialog(ErrorDialogManager.ErrorCode.LOCAL_NEED_UPGRADE, caught, null)
                    }
                    ErrorDialogManager.ErrorCode.TUNNEL_AGENT_NOT_FOUND.code == apiException.code -> {
                        val bundle = Bundle().apply { this.putString("CALLEE_NAME", partnerName.getValue()) }
                        errorDialogManager.showErrorDialog(ErrorDialogManager.ErrorCode.TUNNEL_AGENT_NOT_FOUND, caught, bundle)
                    }
                    else -> {
                        // For example, a code equal to CALLEE_NOT_EXIST shows that dialog, while
                        // any other unlisted API code falls back to BACKEND_TIMEOUT.
                        val otherException: ErrorDialogManager.ErrorCode =
                                if (ErrorDialogManager.ErrorCode.CALLEE_NOT_EXIST.code == apiException.code)
                                    ErrorDialogManager.ErrorCode.CALLEE_NOT_EXIST
                                else
                                    ErrorDialogManager.ErrorCode.BACKEND_TIMEOUT
                        errorDialogManager.showErrorDialog(otherException, caught, null)
                    }
                }
            } else {
                errorDialogManager.showErrorDialog(ErrorDialogManager.ErrorCode.BACKEND_TIMEOUT, caught, null)
            }
            // Every failure path ends here with FAILED, after its dialog has been requested.
            connectionState.setValue(CallingState.FAILED)
        }

        override fun onSuccess(response: CallSession) {
            if (hasActiveState()) return
            // The metadata must hold a "uid" string and a "room" object with a "token". A missing
            // key throws JSONException, which is handled below as a failure.
            val result = response.getMetadata()
            try {
                localCode = result.getString("uid")
                Timber.d("onSuccess, session: $localCode")
                val jsonRoom = result.getJSONObject("room")
                val token: String = jsonRoom.getString("token")

                connectToRoom(token, true, true)

                // The attempt is logged as "missed" as soon as it is placed. The answer and reject
                // paths later save another entry under the same session id.
                val history = History(localCode, System.currentTimeMillis().toString(), partnerId,
                        "peek", "missed", "", "", "", "")
                repository.saveHistory(history)

                // Give up on the peek if it is not answered within the timeout (seconds).
                handler?.sendEmptyMessageDelayed(MESSAGE_TIMEOUT_PEEK, (response.getTimeout() * 1000).toLong())

            } catch (e: JSONException) {
                Timber.e(Log.getStackTraceString(e))
                connectionFailed = true
                connectionState.setValue(CallingState.FAILED)
            }
        }
    }

    /**
     * Handles an answer notification. Answers for a different partner or session are dropped
     * before any state changes.
     */
    override fun startCall(callee: String, session: String, answerType: CallType) {
        Timber.d("onAnswerReceived, partner: $callee, session: $session, answerType: $answerType")
        if(callee != partnerId) {
            Timber.e("Not the same partner, ignore this answer notification.")

            return
        }

        if (session != localCode) {
            Timber.e("Not the same session, ignore this answer notification.")
            return
        }

        if (hasActiveState()) return
        // Sets callEnded after the hasActiveState() check, so a later timeout, cancel or reject
        // that checks hasActiveState() returns early.
        callEnded = true

        val history = History(session, System.currentTimeMillis().toString(), partnerId,
                "peek", "answered", "", "", "", "")
        repository.saveHistory(history)
        // The call joins with video only when the answer is VIDEO and the local mediaType is not
        // AUDIO. For example, answer VIDEO with mediaType VIDEO gives true; answer VIDEO with
        // mediaType AUDIO gives false.
        val joinVideoCall = answerType === CallType.VIDEO
        val joinAudioCall = mediaType === CallType.AUDIO

        startVideoCall(joinVideoCall && !joinAudioCall)
    }

    override fun cancelCall(caller: String, session: String) {
       TODO("not implemented")
    }

    /**
     * Handles a reject notification, using the same partner and session checks as startCall before
     * setting callRejected.
     */
    override fun acceptCall(callee: String, session: String, rejectType: RejectType, rejectState: RejectState) {
        if(callee != partnerId) {
            Timber.d("Not the same callee, ignore this reject notification.")

            return
        }

        if (session != localCode) {
            Timber.e("Not the same session, ignore this reject notification.")

            return
        }

        if (hasActiveState()) return
        callRejected = true

        Timber.d("onRejectReceived $callee $session $rejectType $rejectState")

        // Only busy, camera-in-use and mic-in-use rejects show a dialog. Any other reject state
        // ends with REJECTED and no dialog.
        if (rejectState === RejectState.BUSY || rejectState === RejectState.CAMERA_IN_USE || rejectState === RejectState.MIC_IN_USE) {
            val bundle = Bundle().apply { this.putString("CALLEE_NAME", partnerName.getValue()) }
            ErrorDialogManager.getInstance(appContext).showErrorDialog(ErrorDialogManager.ErrorCode.REJECT_CALL, null, bundle)
        }

        val history = History(session, System.currentTimeMillis().toString(), partnerId,
                "peek", "rejected", "", "", "", "")
        repository.saveHistory(history)
        // Leaves the room joined in onSuccess before publishing REJECTED.
        RoomManager.getInstance(appContext).disconnect()
        connectionState.postValue(CallingState.REJECTED)
    }

    companion object {
        /**
         * The what value of the delayed message that onSuccess schedules and that cancel()
         * removes.
         */
        private const val MESSAGE_TIMEOUT_PEEK = 100
    }
}
