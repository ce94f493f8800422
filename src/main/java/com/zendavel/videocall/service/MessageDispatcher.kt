/*
 * Turns incoming signalling messages, given as JSON objects, into local broadcasts inside the app.
 * A single instance is made on demand and keeps only the application context. handleMessage reads
 * the "event" key and sends "reject", "cancel" and "answer" to their own handlers. Each handler
 * reads the partner and session id and turns any metadata into enum values. It then broadcasts an
 * Intent whose action string and extras are read back by BaseCallFragment's receiver.
 */
package com.zendavel.videocall.service

import timber.log.Timber
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import android.content.Context
import android.content.Intent
import com.zendavel.videocall.util.CallType
import com.zendavel.videocall.util.RejectState
import com.zendavel.videocall.util.RejectType
import org.json.JSONException
import org.json.JSONObject

class MessageDispatcher private constructor(context: Context) {
    companion object {
        /**
         * The first call creates the instance. Later calls ignore their context argument and
         * return that same object.
         */
        fun getInstance(context: Context): MessageDispatcher? {
            if (instance == null) {
                instance = MessageDispatcher(context)
            }
            return instance
        }

        private var instance: MessageDispatcher? = null
    }

    /**
     * Holds the application context rather than the one passed in, so the long-lived instance does
     * not keep an Activity.
     */
    private val appContext: Context = context.applicationContext

    /**
     * getString throws JSONException when "event" is absent. Events other than the three listed
     * are logged and dropped.
     */
    @Throws(JSONException::class)
    fun handleMessage(body: JSONObject) {
        val event = body.getString("event")
        Timber.w("handleMessage $event")
        val intent = Intent()
        intent.setPackage(appContext.packageName)
        when (event) {
            "reject" -> handleReject(body)
            "cancel" -> handleCancel(body)
            "answer" -> handleAnswer(body)
        }
    }

    /**
     * Accepts two metadata formats: enum names under reject_type/reject_state, or numeric
     * requestType/state codes. For example, {"requestType":2,"state":4} gives REMOTE_VIEW and
     * MIC_IN_USE. A missing metadata object, or numbers outside the cases, leave NONE.
     */
    private fun handleReject(jsoMessage: JSONObject) {
        val partner = jsoMessage.getString("callee")
        val sessionId = jsoMessage.getString("uid")
        var type = RejectType.NONE
        var state = RejectState.NONE
        val metadata = jsoMessage.optJSONObject("metadata")
        if (null != metadata) {
            if (null != metadata.opt("reject_type")) {
                // valueOf throws IllegalArgumentException for a name that is not an enum constant.
                // A missing reject_state falls back to "NONE".
                type = RejectType.valueOf(metadata.optString("reject_type", "NONE"))
                state = RejectState.valueOf(metadata.optString("reject_state", "NONE"))
            } else if (metadata.optInt("requestType", -1) != -1) {
                when (metadata.optInt("requestType")) {
                    1 -> type = RejectType.VIDEO_CALL
                    2 -> type = RejectType.REMOTE_VIEW
                    3 -> type = RejectType.REMOTE_DESKTOP
                }
                when (metadata.optInt("state")) {
                    1 -> state = RejectState.USER_REJECT
                    2 -> state = RejectState.BUSY
                    3 -> state = RejectState.CAMERA_IN_USE
                    4 -> state = RejectState.MIC_IN_USE
                }
            }
        }
        val intent = Intent("com.zendavel.videocall.service.MessageDispatcher.REJECT_RECEIVED")
        intent.putExtra("extra_partner", partner)
        intent.putExtra("extra_session", sessionId)
        // The enums travel as Serializable extras, and the receiver casts them back to the same
        // types.
        intent.putExtra("reject_type", type)
        intent.putExtra("reject_state", state)
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent)
    }


    private fun handleCancel(jsoMessage: JSONObject) {
        // For a cancel the partner comes from "caller", unlike reject and answer, which use
        // "callee".
        val partner = jsoMessage.getString("caller")
        val sessionId = jsoMessage.getString("uid")
        val intent = Intent("com.zendavel.videocall.service.MessageDispatcher.CANCEL_RECEIVED")
        intent.putExtra("extra_partner", partner)
        intent.putExtra("extra_session", sessionId)
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent)
    }

    private fun handleAnswer(jsoMessage: JSONObject) {
        val partner = jsoMessage.getString("callee")
        val sessionId = jsoMessage.getString("uid")
        val metadata = jsoMessage.optJSONObject("metadata")
        // The call type defaults to VIDEO. answer_type is matched without regard to case, so
        // "Audio" gives AUDIO, and any other or missing value keeps VIDEO.
        var type = CallType.VIDEO
        if (null != metadata) {
            val answerType = metadata.optString("answer_type")
            when (answerType.lowercase()) {
                "video" -> type = CallType.VIDEO
                "audio" -> type = CallType.AUDIO
            }
        }
        val intent = Intent("com.zendavel.videocall.service.MessageDispatcher.ANSWER_RECEIVED")
        intent.putExtra("extra_partner", partner)
        intent.putExtra("extra_session", sessionId)
        intent.putExtra("answer_type", type)
        // The raw metadata JSON is passed along as a string, or as null when the message had none.
        intent.putExtra("extra_metadata", metadata?.toString())
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent)
    }
}
