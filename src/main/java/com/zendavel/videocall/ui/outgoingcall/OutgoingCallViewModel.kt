/*
 * Drives the caller side of an outgoing call. startCall sends an invite carrying caller metadata
 * through CallManager, and the invite listener then does one of two things: on success it joins
 * the returned room and arms a timeout, and on failure it maps the error to a dialog. After that,
 * a cancel, a timeout, an answer or a reject settles the call, and each of these returns early
 * when hasActiveState() reports true. Outcomes are published through connectionState and saved as
 * History entries keyed by localCode, the session id that a successful invite assigns and that
 * answer and reject notifications must match.
 */
package com.zendavel.videocall.ui.outgoingcall

import timber.log.Timber
import android.app.Application
import android.os.Bundle
import android.os.Message
import android.util.Log
import app.peer.ApiException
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

class OutgoingCallViewModel(context: Application) : BaseVideoCallViewModel(context) {

    private val application = context
    private val repository: DataRepository = DataRepositoryProvider.provideRepository(context)

    /**
     * Receives the result of CallManager.startCall, and both callbacks do nothing when
     * hasActiveState() is true.
     */
    private val callListener = object : CallManager.InviteListener {
        override fun onSuccess(response: CallSession) {
            if (hasActiveState()) return
            val metadata = response.metadata
            try {
                // The session id comes from the "uid" field and is stored first, because
                // cancelCall and the answer and reject checks all compare against localCode. Any
                // missing key throws JSONException, which marks the call FAILED.
                localCode = metadata.getString("uid")
                val room = metadata.getJSONObject("room")
                val token = room.getString("token")
                connectToRoom(token)
                // The call is logged as "missed" right away. An answer or reject later saves
                // another entry with the same session, so an unanswered call keeps only this one.
                repository.saveHistory(History(localCode, System.currentTimeMillis().toString(), partnerId, "makeCall", "missed", "", "", "", ""))

                // Message 100 signals that the callee did not answer in time
                handler?.sendEmptyMessageDelayed(100, response.timeout * 1000L)
            } catch (e: JSONException) {
                Timber.e(Log.getStackTraceString(e))
                connectionFailed = true
                connectionState.value = CallingState.FAILED
            }
        }

        override fun onFailure(caught: Throwable) {
            // This log line comes before the guard, so a failure still reaches the log when the
            // call has already settled.
            Timber.e("Failed to make a call. ${Log.getStackTraceString(caught)}")
            if (hasActiveState()) return
            connectionFailed = true
            val errorHandler = ErrorDialogManager.getInstance(application)
            // Only ApiException carries a code. The INVALID_REG_ID, REMOTE_NEED_UPGRADE and
            // TUNNEL_AGENT_NOT_FOUND dialogs get the callee name in args, LOCAL_NEED_UPGRADE gets
            // none, and any other exception type shows BACKEND_TIMEOUT.
            if (caught is ApiException) {
                val code = caught.getCode()
                Timber.e("code $code")
                if (ErrorDialogManager.ErrorCode.INVALID_REG_ID.code == code) {
                    val args = Bundle()
                    args.putString("CALLEE_NAME", partnerName.value)
                    errorHandler.showErrorDialog(ErrorDialogManager.ErrorCode.INVALID_REG_ID, caught, args)
                } else if (ErrorDialogManager.ErrorCode.REMOTE_NEED_UPGRADE.code == code) {
                    val args = Bundle()
                    args.putString("CALLEE_NAME", partnerName.value)
                    errorHandler.showErrorDialog(ErrorDialogManager.ErrorCode.REMOTE_NEED_UPGRADE, caught, args)
                } else if (ErrorDialogManager.ErrorCode.LOCAL_NEED_UPGRADE.code == code) {
                    errorHandler.showErrorDialog(ErrorDialogManager.ErrorCode.LOCAL_NEED_UPGRADE, caught, null)
                } else if (ErrorDialogManager.ErrorCode.TUNNEL_AGENT_NOT_FOUND.code == code) {
                    val args = Bundle()
                    args.putString("CALLEE_NAME", partnerName.value)
                    errorHandler.showErrorDialog(ErrorDialogManager.ErrorCode.TUNNEL_AGENT_NOT_FOUND, caught, args)
                } else {
                    // Any unmatched code falls back to BACKEND_TIMEOUT, and only CALLEE_NOT_EXIST
                    // keeps its own dialog.
                    val errorCode = if (ErrorDialogManager.ErrorCode.CALLEE_NOT_EXIST.code == code) {
                        ErrorDialogManager.ErrorCode.CALLEE_NOT_EXIST
                    } else {
                        ErrorDialogManager.ErrorCode.BACKEND_TIMEOUT
                    }
                    errorHandler.showErrorDialog(errorCode, caught, null)
                }
            } else {
                errorHandler.showErrorDialog(ErrorDialogManager.ErrorCode.BACKEND_TIMEOUT, caught, null)
            }
            connectionState.value = CallingState.FAILED
        }
    }

    fun cancelCall() {
        Timber.d("cancel")

        if (hasActiveState()) return
        disconnecting = true

        // Removing the pending timeout keeps dispatchMessage from posting TIMEOUT after the state
        // has already become CANCELED.
        handler?.removeMessages(100)
        RoomManager.getInstance(application).disconnect()
        // Cancels by localCode, which is only assigned once the invite has succeeded.
        CallManager.cancelCall(application, localCode)
        connectionState.value = CallingState.CANCELED
    }

    /**
     * Must run before anything else on this view model. It creates the handler that the timeout
     * message needs and sets partnerId and mediaType, which the answer and reject paths check.
     */
    fun startCall(host: String, partner: String, partnerName: String?, url: String?, contacts: Map<String, Contact>, callType: CallType) {
        Timber.d("start, partner: $partner, name: $partnerName, url: $url, callType: $callType")
        handler = BaseVideoCallViewModel.ViewModelHandler(this)
        roomId = host
        partnerId = partner
        this.contactMap = contacts
        mediaType = callType
        partnerName?.let { this.partnerName.value = it }
        url?.let { this.partnerAvatarUrl.value = it }

        // The device id also serves as the key for the caller's own entry in contacts.
        localName = AppPreferences.getInstance(application).deviceId
        updatePartnerInfo(contacts[partner])

        val metadata = JSONObject()
        try {
            metadata.put("host", host)
            // If contacts has no entry for the device id, these values are null, and org.json's
            // put with a null value removes the key instead of storing it.
            metadata.put("caller_name", contacts[localName]?.displayName)

            metadata.put("extra_host", host)
            metadata.put("extra_partner_name", contacts[localName]?.displayName)
            metadata.put("extra_partner_code", contacts[localName]?.code)
        } catch (e: JSONException) {
            // The error is only logged, and the invite below still goes out with whatever keys
            // were put before the exception.
            Timber.e(Log.getStackTraceString(e))
        }
        CallManager.startCall(application, partner, metadata, callListener)
    }

    override fun onCleared() {
        Timber.d("onCleared")
        clear()
        super.onCleared()
    }

    /**
     * Only what == 100, the no-answer timeout, is handled here.
     */
    override fun dispatchMessage(msg: Message) {
        Timber.d("handleMessage ${msg.what}")
        when (msg.what) {
            100 -> {
                if (hasActiveState()) return

                Timber.d("Outgoing call timeout.")
                callPending = true
                RoomManager.getInstance(application).disconnect()
                // postValue queues the update for the main thread, so it works whichever thread
                // delivers the message.
                connectionState.postValue(CallingState.TIMEOUT)
            }
        }
    }

    override fun cancelCall(caller: String, session: String) {
        TODO("not implemented")
    }

    /**
     * Handles the callee's answer notification.
     */
    override fun startCall(callee: String, session: String, answerType: CallType) {
        Timber.d("onAnswerReceived, partner: $callee, session: $session, answerType: $answerType")
        // Notifications for another partner or another session are ignored, so a stale answer from
        // an earlier call cannot start this one.
        if (callee != partnerId) {
            Timber.e("Not the same partner, ignore this answer notification.")
            return
        }

        if (session != localCode) {
            Timber.e("Not the same session, ignore this answer notification.")
            return
        }

        if (hasActiveState()) return

        callEnded = true
        repository.saveHistory(History(session, System.currentTimeMillis().toString(), partnerId, "makeCall", "answered", "", "", "", ""))

        // Video is used when either side asked for it. For example, an AUDIO answer to a VIDEO
        // call gives startVideoCall(true), and only AUDIO on both sides gives false.
        startVideoCall((answerType == CallType.VIDEO) || (mediaType == CallType.VIDEO))
    }

    /**
     * Handles the callee's reject notification, using the same partner, session and active-state
     * checks as the answer path.
     */
    override fun acceptCall(callee: String, session: String, rejectType: RejectType, rejectState: RejectState) {
        if (callee != partnerId) {
            Timber.e("Not the same partner, ignore this reject notification.")
            return
        }

        if (session != localCode) {
            Timber.e("Not the same session, ignore this reject notification.")
            return
        }

        if (hasActiveState()) return

        callRejected = true
        Timber.d("onRejectReceived $callee $session $rejectType $rejectState")
        // Only BUSY and CAMERA_IN_USE show the REJECT_CALL dialog. Other reject states end the
        // call without one.
        if ((rejectState == RejectState.BUSY) || (rejectState == RejectState.CAMERA_IN_USE)) {
            val args = Bundle()
            args.putString("CALLEE_NAME", partnerName.value)
            ErrorDialogManager.getInstance(application).showErrorDialog(ErrorDialogManager.ErrorCode.REJECT_CALL, null, args)
        }
        repository.saveHistory(History(session, System.currentTimeMillis().toString(), partnerId, "makeCall", "rejected", "", "", "", ""))

        RoomManager.getInstance(application).disconnect()
        connectionState.postValue(CallingState.REJECTED)
    }
}
