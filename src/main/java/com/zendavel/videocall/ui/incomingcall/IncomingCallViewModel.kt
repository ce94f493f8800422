/*
 * Drives the receiving side of a call. start records the call as missed, arms a ring timeout and
 * may schedule an automatic video answer; after that the user answers with audio or video or
 * rejects, or the caller cancels. Delayed handler messages carry the timers: 100 ends an
 * unanswered ring and 200 answers a partner found among the linked devices. Each action returns
 * early while hasActiveState() is true and ends by setting connectionState, which the UI observes.
 * answer() sends the chosen answerType to the call backend and, on a matching reply, connects to
 * the room with the returned token.
 */
package com.zendavel.videocall.ui.incomingcall

import android.app.Application
import android.os.Message
import android.util.Log
import app.log.Logger
import app.peer.CallInfo
import app.peer.CallManager
import com.zendavel.videocall.data.Contact
import com.zendavel.videocall.data.Device
import com.zendavel.videocall.data.History
import com.zendavel.videocall.data.source.DataRepository
import com.zendavel.videocall.data.source.DataSource
import com.zendavel.videocall.ui.BaseVideoCallViewModel
import com.zendavel.videocall.ui.error.ErrorDialogManager
import com.zendavel.videocall.util.AppPreferences
import com.zendavel.videocall.util.CallFunctionType
import com.zendavel.videocall.util.CallType
import com.zendavel.videocall.util.CallingState
import com.zendavel.videocall.util.DataRepositoryProvider
import com.zendavel.videocall.util.ErrorWithCode
import com.zendavel.videocall.util.RejectState
import com.zendavel.videocall.util.RejectType
import com.zendavel.videocall.util.RoomManager
import com.zendavel.videocall.util.SettingsPreferences
import org.json.JSONException
import org.json.JSONObject

class IncomingCallViewModel(context: Application) : BaseVideoCallViewModel(context) {
    private val application: Application = context
    private val dataRepository: DataRepository = DataRepositoryProvider.provideRepository(context)

    /**
     * Does nothing unless the auto-answer setting is on. Otherwise it looks up the linked devices
     * and, for the first whose deviceId equals partnerId, schedules message 200 three seconds out,
     * so the ring plays briefly before answerVideo runs. A failed lookup is ignored, and the call
     * keeps ringing until the user acts or the timeout fires.
     */
    private fun autoAnswerIfPartnerKnown() {
        if (!SettingsPreferences.getInstance(application).isVideoCallAutoAnswer()) return
        dataRepository.getLinkedDevices(object : DataSource.Callback<List<Device>> {
            override fun onSuccess(devices: List<Device>) {
                devices.forEach { d ->
                    if (d.deviceId == partnerId) {
                        Logger.debug("Partner is in db. Auto answer it.")
                        handler?.sendEmptyMessageDelayed(200, 3000L)
                        // Returns from onSuccess, not only from the forEach lambda, so a partner
                        // listed twice schedules just one message.
                        return
                    }
                }
            }

            override fun onFailed(error: ErrorWithCode) {
            }
        })
    }

    /**
     * Sends the answer for this session. Removing message 100 first keeps the ring timeout from
     * firing while the backend request is in flight.
     */
    fun answer() {
        if (hasActiveState()) return
        Logger.debug("answer")
        handler?.removeMessages(100)
        roomConnecting = true
        val metadata = JSONObject()
        try {
            metadata.put("function_type", CallFunctionType.VIDEO_CALL_INCOMING)
            // Sent in lower case, so CallType.VIDEO goes out as "video". answerType stays VIDEO
            // unless answerAudio ran last.
            metadata.put("answer_type", answerType.name.lowercase())
        } catch (e: JSONException) {
            Logger.error(Log.getStackTraceString(e))
        }
        CallManager.answerCall(application, localCode, metadata,
            object : CallManager.AnswerListener {
                override fun onFailure(caught: Throwable) {
                    Logger.error("Failed to answer a call." + Log.getStackTraceString(caught))
                    connectionFailed = true
                    ErrorDialogManager.getInstance(application).showErrorDialog(
                        ErrorDialogManager.ErrorCode.BACKEND_TIMEOUT, caught
                    )
                    connectionState.setValue(CallingState.FAILED)
                }

                override fun onSuccess(response: CallInfo) {
                    Logger.debug("on answerCall success")
                    // A reply for another call id is treated as a failure, so a late reply from an
                    // earlier session cannot connect this one.
                    if (response.callId == localCode) {
                        val callMetadata = response.metadata
                        Logger.debug("answerCall $callMetadata")
                        try {
                            // The token is read from metadata.room.token. If either key is
                            // missing, the JSONException path marks the connection failed and the
                            // method falls through to FAILED.
                            val jRoom = callMetadata.getJSONObject("room")
                            val token = jRoom.getString("token")
                            // Video is enabled in the room only when the answer was a video
                            // answer.
                            connectToRoom(token, answerType === CallType.VIDEO)
                            // Records the same session id that start() stored, now with the
                            // outcome "answered" instead of "missed".
                            dataRepository.saveHistory(
                                History(
                                    localCode,
                                    System.currentTimeMillis().toString(),
                                    partnerId,
                                    "receiveCall",
                                    "answered",
                                    "",
                                    "",
                                    "",
                                    ""
                                )
                            )
                            connectionState.setValue(CallingState.COMPLETE)
                            return
                        } catch (e: JSONException) {
                            connectionFailed = true
                            Logger.error(Log.getStackTraceString(e))
                        }
                    } else Logger.error("Not the same session.")
                    connectionState.setValue(CallingState.FAILED)
                }
            })
    }

    /**
     * Only selects the answer type and reports ANSWERED; the answer itself is sent to the backend
     * by answer().
     */
    fun answerAudio() {
        if (hasActiveState()) return
        Logger.debug("answerAudio")
        answerType = CallType.AUDIO
        connectionState.setValue(CallingState.ANSWERED)
    }

    fun answerVideo() {
        if (hasActiveState()) return
        Logger.debug("answerVideo")
        answerType = CallType.VIDEO
        // postValue hands the update to the main thread, so this method can also be reached from
        // message 200 without running on that thread.
        connectionState.postValue(CallingState.ANSWERED)
    }

    /**
     * Sets callRinging, drops the ring timeout and leaves the room before telling the backend,
     * then reports REJECTED without waiting for any reply.
     */
    fun reject() {
        if (hasActiveState()) return
        callRinging = true
        handler?.removeMessages(100)
        RoomManager.getInstance(application).disconnect()
        val metadata = JSONObject()
        try {
            metadata.put(
                "reject_type",
                RejectType.VIDEO_CALL
            )
            metadata.put("reject_state", RejectState.USER_REJECT)
            metadata.put("requestType", 1)
            metadata.put("state", 1)
        } catch (e: JSONException) {
            Logger.error(Log.getStackTraceString(e))
        }
        CallManager.rejectCall(application, localCode, metadata)
        connectionState.setValue(CallingState.REJECTED)
    }

    /**
     * Defaults to VIDEO, so an answer() with no earlier answerAudio or answerVideo call answers
     * with video.
     */
    var answerType: CallType = CallType.VIDEO
        private set
    /**
     * Must run before the other actions, because it fills in the session fields and creates the
     * handler that every timer and removeMessages call uses; those calls are skipped while handler
     * is null. The call is stored as missed at once. Message 100 fires after timeout seconds, so
     * 30 gives 30000 ms.
     */
    fun start(host: String, partner: String, partnerName: String, session: String,
              timeout: Int, contacts: Map<String, Contact>) {
        Logger.debug("start, partner: " + partner + ", name: " + partnerName + ", callType: "
                + mediaType)
        this.roomId = host
        this.partnerId = partner
        this.localCode = session
        this.contactMap = contacts
        handler = ViewModelHandler(this)
        localName = AppPreferences.getInstance(application).deviceId
        // A partner missing from contacts passes null to updatePartnerInfo.
        updatePartnerInfo(contactMap!![partnerId])
        // An empty name keeps whatever partnerName already holds.
        if (partnerName.isNotEmpty()) {
            this.partnerName.setValue(partnerName)
        }
        dataRepository.saveHistory(
            History(
                session,
                System.currentTimeMillis().toString(),
                partner,
                "receiveCall",
                "missed",
                "",
                "",
                "",
                ""
            )
        )
        handler?.sendEmptyMessageDelayed(
            100,
            (timeout * 1000).toLong()
        )
        autoAnswerIfPartnerKnown()
    }

    override fun onCleared() {
        Logger.debug("onCleared")
        clear()
        super.onCleared()
    }

    /**
     * Both messages check hasActiveState() again, because either can arrive after the call was
     * already answered, rejected or cancelled.
     */
    override fun dispatchMessage(msg: Message) {
        Logger.debug("handleMessage " + msg.what)
        // 200 auto-answers a known partner, 100 ends an unanswered ring
        when (msg.what) {
            200 -> {
                if (hasActiveState()) return
                answerVideo()
            }

            100 -> {
                if (hasActiveState()) return
                Logger.debug("Incoming call timeout.")
                // Sets callPending and leaves the room before posting TIMEOUT.
                callPending = true
                RoomManager.getInstance(application).disconnect()
                connectionState.postValue(CallingState.TIMEOUT)
            }
        }
    }

    override fun startCall(callee: String, session: String, answerType: CallType) {
    }

    /**
     * Only a cancel from the current partner for the current session is acted on; any other is
     * logged and dropped.
     */
    override fun cancelCall(caller: String, session: String) {
        if (caller != partnerId || session != localCode) {
            Logger.debug("Not the same caller or not the same session, ignore this cancel notification.")
            return
        }
        if (hasActiveState()) return
        roomConnected = true
        handler?.removeMessages(100)
        RoomManager.getInstance(application).disconnect()
        connectionState.setValue(CallingState.CANCELED)
    }

    override fun acceptCall(
        callee: String,
        session: String,
        rejectType: RejectType,
        rejectState: RejectState
    ) {
    }
}
