/*
 * Drives one outgoing remote-control request to a partner and exposes its outcome as CallingState
 * LiveData. startRemoteDesktop stores the partner, builds JSON metadata and hands it to
 * CallManager.startCall with callback. On success, the callback reads the session uid and room
 * token, saves a history entry, and passes timeoutRunnable with the returned timeout to
 * timeoutHandler. After that, whichever of timeoutRunnable, cancel, onRejectReceived or
 * onAnswerReceived acts first sets its flag and the state. The four flags make every later handler
 * return early. Every outcome except an answer also clears CallStateHolder.ActiveFlag.
 */
package com.zendavel.afotalk.remotedesktop

import android.app.Application
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.peer.ApiException
import app.peer.CallManager
import app.peer.CallManager.InviteListener
import app.peer.CallSession
import com.zendavel.videocall.data.History
import com.zendavel.videocall.data.source.DataRepository
import com.zendavel.videocall.ui.error.ErrorDialogManager
import com.zendavel.videocall.util.CallStateHolder
import com.zendavel.videocall.util.CallingState
import com.zendavel.videocall.util.DataRepositoryProvider
import com.zendavel.videocall.util.RejectState
import com.zendavel.videocall.util.RejectType
import timber.log.Timber
import org.json.JSONException
import org.json.JSONObject

class RemoteDesktopViewModel(private val context: Application) : ViewModel() {
    /**
     * Obtained once per view model and used only to save History entries for this request.
     */
    private val dataRepository: DataRepository =
        DataRepositoryProvider.provideRepository(context)

    // Handlers
    private val timeoutHandler: c.b.a.a.a = c.b.a.a.a()

    // Flags
    @Volatile private var answered: Boolean = false
    /**
     * Together with answered above, these flags mark the terminal outcomes, and each handler
     * checks all of them before acting, so only the first outcome changes state. Volatile makes a
     * flag written on one thread visible to handlers running on another.
     */
    @Volatile private var rejected: Boolean = false
    @Volatile private var timedOut: Boolean = false
    @Volatile private var cancelled: Boolean = false

    // State
    private val state = MutableLiveData<CallingState>()

    // Data
    private var session = ""
    /**
     * Both lateinit values are set by startRemoteDesktop, so reading them in a handler before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var partner: String
    private lateinit var partnerName: String
    /**
     * Both session and token stay empty strings until onSuccess parses them from the response
     * metadata.
     */
    private var token = ""

    // Result of the remote desktop request
    private val callback  = object : InviteListener {
        override fun onSuccess(response: CallSession) {
            Timber.d("Remote desktop request success!")
            // A success that arrives after cancel is ignored, so no history entry or timeout is
            // set up for a request that was already cancelled.
            if (cancelled) {
                return
            }
            val metadata: JSONObject = response.metadata
            // The metadata must hold a string uid and a room object with a string token. A missing
            // key throws JSONException and turns the state to FAILED, though session may already
            // be set by then.
            try {
                session = metadata.getString("uid")
                val room: JSONObject = metadata.getJSONObject("room")
                token = room.getString("token")

                // The request is logged as missed when it is accepted. The answer and reject
                // handlers later save another History entry with the same session and their own
                // status.
                dataRepository.saveHistory(
                    History(
                        session,
                        System.currentTimeMillis().toString(),
                        partner,
                        "remoteControl",
                        "missed",
                        "",
                        "",
                        "",
                        ""
                    )
                )

                // response.timeout is multiplied by 1000L, so a value of 30 becomes 30000 as a
                // Long, and that product goes to timeoutHandler.b together with timeoutRunnable.
                timeoutHandler.b(timeoutRunnable, response.timeout * 1000L)
            } catch (e: JSONException) {
                Timber.e(Log.getStackTraceString(e))
                CallStateHolder.ActiveFlag.setActive(false)
                state.value = CallingState.FAILED
            }
        }

        override fun onFailure(e: Throwable) {
            Timber.e("Failed to make a remote desktop request. " + Log.getStackTraceString(e))

            // Show corresponding error dialog
            val errorDialogManager = ErrorDialogManager.getInstance(context)
            // Only ApiException carries a code. Three codes get their own dialog, and two of those
            // also carry the partner's display name under CALLEE_NAME. Every other error, coded or
            // not, is shown as BACKEND_TIMEOUT.
            if (e is ApiException) {
                val code: Int = e.code
                Timber.e("code $code")
                if (code == ErrorDialogManager.ErrorCode.REMOTE_NEED_UPGRADE.code) {
                    val bundle = Bundle()
                    bundle.putString("CALLEE_NAME", partnerName)
                    errorDialogManager.showErrorDialog(
                        ErrorDialogManager.ErrorCode.REMOTE_NEED_UPGRADE,
                        e,
                        bundle
                    )
                } else if (code == ErrorDialogManager.ErrorCode.LOCAL_NEED_UPGRADE.code) {
                    errorDialogManager.showErrorDialog(
                        ErrorDialogManager.ErrorCode.LOCAL_NEED_UPGRADE,
                        e,
                        null
                    )
                } else if (code == ErrorDialogManager.ErrorCode.TUNNEL_AGENT_NOT_FOUND.code) {
                    val bundle = Bundle()
                    bundle.putString("CALLEE_NAME", partnerName)
                    errorDialogManager.showErrorDialog(
                        ErrorDialogManager.ErrorCode.TUNNEL_AGENT_NOT_FOUND,
                        e,
                        bundle
                    )
                } else {
                    errorDialogManager.showErrorDialog(
                        ErrorDialogManager.ErrorCode.BACKEND_TIMEOUT,
                        e,
                        null
                    )
                }
            } else {
                errorDialogManager.showErrorDialog(
                    ErrorDialogManager.ErrorCode.BACKEND_TIMEOUT,
                    e,
                    null
                )
            }

            // Update UI
            CallStateHolder.ActiveFlag.setActive(false)
            // state.value updates synchronously, which LiveData allows only on the main thread,
            // unlike the postValue calls used by the timeout, reject and answer handlers.
            state.value = CallingState.FAILED
        }
    }

    fun startRemoteDesktop(
        host: String,
        hostName: String,
        partner: String,
        partnerName: String
    ) {
        // These are stored before the call starts so the callback and the answer and reject
        // handlers can match the partner and show its name.
        this.partner = partner
        this.partnerName = partnerName
        val metadata = JSONObject()
        try {
            metadata.put("host", host)
            // hostName is sent both as caller_name and as extra_partner_name, and host is sent
            // both as host and as extra_host. A JSONException here is only logged, and the call
            // still starts.
            metadata.put("caller_name", hostName)
            metadata.put("extra_host", host)
            metadata.put("extra_partner_name", hostName)
            metadata.put("remote_control", true)
        } catch (e : JSONException) {
            Timber.e(Log.getStackTraceString(e))
        }

        // The call is aimed at partner, not host, and its result arrives through callback.
        CallManager.startCall(context, partner, metadata, callback)
    }

    /**
     * Changes no flags or state; it makes the same timeoutHandler.c call with timeoutRunnable that
     * cancel and onCleared make.
     */
    fun cancelTimeout() {
        timeoutHandler.c(timeoutRunnable)
    }

    override fun onCleared() {
        // This ViewModel hook runs once the owner is finished. Only the timeout is handled here,
        // and no call is cancelled.
        Timber.d("onCleared")
        timeoutHandler.c(timeoutRunnable)
        super.onCleared()
    }


    // Call invite timed out, e.g. nobody answered the call
    private val timeoutRunnable = Runnable {
        // timeoutRunnable is declared after callback, but it is only read once callback methods
        // run, after construction has finished. It uses postValue, which may be called from any
        // thread.
        if (timedOut || cancelled || answered || rejected) {
            return@Runnable
        }
        Timber.d("Remote desktop request timeout.")
        timedOut = true
        CallStateHolder.ActiveFlag.setActive(false)
        state.postValue(CallingState.TIMEOUT)
    }

    fun cancel() {
        Timber.d("cancel")
        if (timedOut || cancelled || answered || rejected) {
            return
        }
        // cancelled is set first, so a success response arriving afterwards returns at its first
        // check.
        cancelled = true
        timeoutHandler.c(timeoutRunnable)
        CallManager.cancelCall(context, session)
        CallStateHolder.ActiveFlag.setActive(false)
        state.value = CallingState.CANCELED
    }

    fun onCallerCanceled(caller: String, session: String) {
    }

    fun onRejectReceived(
        callee: String,
        session: String,
        rejectType: RejectType,
        rejectState: RejectState
    ) {
        // A rejection is matched on the callee only, not on the session.
        if (callee != partner) {
            Timber.d("Not the same callee, ignore this reject notification.")
            return
        }
        if (timedOut || rejected || cancelled || answered) {
            return
        }

        rejected = true
        Timber.d("onRejectReceived $callee $session $rejectType $rejectState")

        // Only BUSY and CAMERA_IN_USE show the REJECT_CALL dialog with the partner's name; other
        // reject states go straight to history and state.
        if (rejectState == RejectState.BUSY ||
            rejectState == RejectState.CAMERA_IN_USE
        ) {
            val bundle = Bundle()
            bundle.putString("CALLEE_NAME", partnerName)
            val errorDialogManager = ErrorDialogManager.getInstance(context)
            errorDialogManager.showErrorDialog(ErrorDialogManager.ErrorCode.REJECT_CALL, null, bundle)
        }

        dataRepository.saveHistory(
            History(
                session,
                System.currentTimeMillis().toString(),
                partner,
                "remoteControl",
                "rejected",
                "",
                "",
                "",
                ""
            )
        )

        // Update UI
        CallStateHolder.ActiveFlag.setActive(false)
        state.postValue(CallingState.REJECTED)
    }

    fun onAnswerReceived(callee: String, session: String) {
        Timber.d("onAnswerReceived, partner: $callee, session: $session")
        if (callee != partner) {
           Timber.e("Not the same partner, ignore this answer notification.")
            return
        }
        // Unlike a rejection, an answer must match both the partner and the session parsed in
        // onSuccess.
        if (session != this.session) {
            Timber.e("Not the same session, ignore this answer notification.")
            return
        }
        if (timedOut || answered || cancelled || rejected) {
            return
        }
        answered = true

        dataRepository.saveHistory(
            History(
                session,
                System.currentTimeMillis().toString(),
                partner,
                "remoteControl",
                "answered",
                "",
                "",
                "",
                ""
            )
        )
        // ActiveFlag is left set here, while every other outcome clears it.
        state.postValue(CallingState.ANSWERED)
    }

    /**
     * Returns the mutable LiveData itself, so callers can both observe it and assign it.
     */
    fun getState(): MutableLiveData<CallingState> {
        return state
    }

    fun getSession(): String {
        return session
    }

    /**
     * The room token parsed in onSuccess, returned to callers along with getSession.
     */
    fun getToken(): String {
        return token
    }

}
