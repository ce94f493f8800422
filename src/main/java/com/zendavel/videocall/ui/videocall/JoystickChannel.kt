/*
 * Wraps joystick commands in a JSON envelope with from, to, type and body fields and sends them
 * over a local data track, and unpacks incoming envelopes for the listener. An incoming message
 * reaches the listener only if its from matches the sender id given by the caller, its to matches
 * the local peer id and its type is joystick; any other message is logged or dropped.
 */
package com.zendavel.videocall.ui.videocall

import android.util.Log
import com.zendavel.rtc.room.LocalDataTrack
import com.zendavel.rtc.room.LocalPeer
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

class JoystickChannel(private val localPeer: LocalPeer, private val dataTrack: LocalDataTrack, private val listener: JoystickListener?) {
    interface JoystickListener {
        fun onJoystick(body: JSONObject)
    }

    /**
     * If building the envelope throws a JSONException, it is logged and nothing is sent.
     */
    private fun sendMessage(to: String, type: String, body: JSONObject) {
        try {
            val messageObj = JSONObject()
            messageObj.put("from", localPeer.getId())
            messageObj.put("to", to)
            messageObj.put("type", type)
            messageObj.put("body", body)
            dataTrack.send(messageObj.toString())
        } catch (e: JSONException) {
            Timber.e(Log.getStackTraceString(e))
        }
    }

    /**
     * A missing key or malformed JSON throws JSONException, which is logged, so such messages
     * never reach the listener.
     */
    fun handleMessage(remoteMemberId: String, message: String) {
        Timber.d("onMessage $remoteMemberId $message")
        try {
            val messageObj = JSONObject(message)
            val from = messageObj.getString("from")
            if (remoteMemberId != from) {
                Timber.e("Message is weird, this must NOT happen.")
                return
            }
            val to = messageObj.getString("to")
            if (localPeer.getId() != to) {
                Timber.d("This message is not for me.")
                return
            }
            val type = messageObj.getString("type")
            val body = messageObj.getJSONObject("body")

            // Messages of any other type pass both id checks but are ignored without a log entry.
            if ("joystick" == type) {
                if (listener != null) {
                    listener.onJoystick(body)
                }
            }
        } catch (e: JSONException) {
            Timber.e(Log.getStackTraceString(e))
        }
    }

    fun sendJoystick(to: String, body: JSONObject) {
        Timber.d("sendJoystick to: $to body: $body")
        sendMessage(to, "joystick", body)
    }
}
