/*
 * Handles two broadcast actions: a plain message, whose JSON body goes to MessageDispatcher, and
 * an incoming call. For a call it reads caller, session and room data from the JSON body and
 * rejects the call as busy while a video call or remote desktop runs. Otherwise it winds down any
 * peek screen, closes a rating screen and builds an intent for CallingActivity. Contacts then load
 * asynchronously, and their callback adds the user's own contact and a cached avatar before
 * sendNotification shows the call. goAsync keeps the broadcast alive until one of those paths
 * finishes it.
 */
package com.zendavel.afotalk.receiver

import timber.log.Timber
import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import app.peer.CallManager

import com.zendavel.afotalk.MainApplication
import com.zendavel.afotalk.R
import com.zendavel.afotalk.rating.RatingActivity
import com.zendavel.afotalk.utils.AppPreferences
import com.zendavel.afotalk.utils.ContactLoader
import com.zendavel.afotalk.utils.ImageLoaderHelper
import com.zendavel.videocall.CallingActivity
import com.zendavel.videocall.VideoCallActivity
import com.zendavel.videocall.data.Contact
import com.zendavel.videocall.service.MessageDispatcher
import com.zendavel.videocall.util.CallFunctionType
import com.zendavel.videocall.util.CallStateHolder
import com.zendavel.videocall.util.RejectState
import com.zendavel.videocall.util.RejectType
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.utils.DiskCacheUtils

import org.json.JSONException
import org.json.JSONObject

class MessageHandleReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val actionStr = intent.action
        // Null and empty actions are both dropped before anything is initialised.
        if (actionStr == null || actionStr.isEmpty()) {
            Timber.e("Invalid action")
            return
        }
        val applicationContext = context.applicationContext
        // Runs on every broadcast, before the call branch reads ImageLoader's disk cache for the
        // caller's avatar.
        ImageLoaderHelper.initialize(applicationContext)

        Timber.d("onReceive: $actionStr")

        when (actionStr) {
            MESSAGE_RECEIVED -> {
                // The "body" extra is parsed as JSON directly, and the dispatcher instance is
                // asserted non-null.
                MessageDispatcher.getInstance(context)!!.handleMessage(JSONObject(intent.getStringExtra("body")))

                // From Android 10 (Q) on, sendNotification may post the incoming call under
                // NOTIFICATION_ID, so a later message removes that notification; below Q it never
                // posts one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Timber.d("fcm: MESSAGE_RECEIVED")

                    val notificationManager = context.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.cancel(NOTIFICATION_ID)
                }
                return
            }

            MESSAGE_CALL_RECEIVED -> {
                // goAsync lets onReceive return while the broadcast stays alive; finish is called
                // in both busy branches and at the end of the contacts callback.
                val pendingResult = goAsync()

                // incoming call
                val json_body = intent.getStringExtra("body")

                // room, caller, uid, timeout and createtime are read with throwing getters, unlike
                // the optional metadata below.
                val jsonObj = JSONObject(json_body)

                val jsonRoom = jsonObj.getJSONObject("room")
                val caller = jsonObj.getString("caller")
                val uid = jsonObj.getString("uid")
                val timeout = jsonObj.getInt("timeout")
                val createTime = jsonRoom.getInt("createtime")
                var host: String = ""
                var callerName: String = ""

                // host falls back from "host" to "extra_host", and the name falls back from
                // "extra_partner_name" to "caller_name".
                val metadata = jsonObj.optJSONObject("metadata")
                if (metadata != null) {
                    try {
                        host = metadata.optString("host")
                        // optString yields "" for a missing key, so an empty result triggers the
                        // fallback. If "extra_host" is missing too, getString throws, and the
                        // catch leaves both host and callerName "", since the name lookups after
                        // it are skipped.
                        if (host.isEmpty()) {
                            host = metadata.getString("extra_host")
                        }

                        callerName = metadata.optString("extra_partner_name")

                        if (callerName.isEmpty()) {
                            callerName = metadata.optString("caller_name")
                        }
                    } catch (e: JSONException) {
                        Timber.e(Log.getStackTraceString(e))
                    }
                }

                // The busy checks run in order, video call first and then remote desktop. The
                // first match rejects the call through CallManager with the session uid and ends
                // the broadcast, so no screen or notification appears. The two rejections differ
                // only in reject_type and requestType.
                if (CallStateHolder.ActiveFlag.isVideoCallActive()) {
                    Timber.d("VideoCall is running, ignore this call received.")
                    val bodyRejectCall = JSONObject()
                    try {
                        bodyRejectCall.put("reject_type", RejectType.VIDEO_CALL)
                        bodyRejectCall.put("reject_state", RejectState.BUSY)
                        bodyRejectCall.put("requestType", 1)
                        bodyRejectCall.put("state", 2)
                    } catch (e: JSONException) {
                        Timber.e(Log.getStackTraceString(e))
                    }
                    CallManager.rejectCall(context, uid, bodyRejectCall)
                    pendingResult.finish()
                    return
                } else if (CallStateHolder.ActiveFlag.isRemoteDesktopActive()) {
                    Timber.d("Remote desktop is running, ignore this call received.")
                    val bodyRejectCall = JSONObject()
                    try {
                        bodyRejectCall.put("reject_type", RejectType.REMOTE_DESKTOP)
                        bodyRejectCall.put("reject_state", RejectState.BUSY)
                        bodyRejectCall.put("requestType", 3)
                        bodyRejectCall.put("state", 2)
                    } catch (e: JSONException) {
                        Timber.e(Log.getStackTraceString(e))
                    }
                    CallManager.rejectCall(context, uid, bodyRejectCall)
                    pendingResult.finish()
                    return
                } else if (CallStateHolder.ActiveFlag.isCallActive()) {

                    // Another call is in progress, but unlike the busy cases this branch does not
                    // return, so the new call is still shown below. The runnables touch fragments
                    // and view models, so they run on the UI thread.
                    val activity = (context.applicationContext as MainApplication).getForegroundActivity()

                    if (activity is CallingActivity) {
                        // CallingActivity gets OutgoingPeekRunnable and VideoCallActivity gets
                        // PeekRunnable; any other foreground activity, or null, gets nothing.
                        activity.runOnUiThread(OutgoingPeekRunnable(activity as Activity))
                    } else if (activity is VideoCallActivity) {
                        activity.runOnUiThread(PeekRunnable(activity as Activity))
                    }
                }

                // Looked up again because the earlier lookup happens only while a call is active.
                val foregroundActivity = (context.applicationContext as MainApplication).getForegroundActivity()
                // An open rating screen is closed so the incoming call screen takes its place.
                if (foregroundActivity is RatingActivity) {
                    Timber.d("foreground is RatingActivity")
                    foregroundActivity.finish()
                }

                // All call data travels as extras. FLAG_ACTIVITY_NEW_TASK is needed because the
                // start comes from a receiver context, not from an activity.
                val startIntent = Intent(context, CallingActivity::class.java)
                startIntent.putExtra("function_type", CallFunctionType.VIDEO_CALL_INCOMING)
                startIntent.putExtra("extra_host", host)
                startIntent.putExtra("extra_partner", caller)
                startIntent.putExtra("extra_partner_name", callerName)
                startIntent.putExtra("extra_session", uid)
                startIntent.putExtra("extra_timeout", timeout)
                startIntent.putExtra("extra_create_time", createTime)
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                val contactLoader = ContactLoader.getInstance(context)
                // The normal path finishes pendingResult only inside this callback.
                contactLoader.loadContacts(host, caller, object : ContactLoader.ContactsCallback {
                    override fun onContactsLoaded(contacts: Map<String, Contact>) {
                        val prefs = AppPreferences.obtain(context)
                        val userDeviceId = prefs.userDeviceId
                        // A new map, so adding the user's own contact under userDeviceId leaves
                        // the loader's map untouched.
                        val callingActivityContacts = HashMap<String, Contact>()
                        callingActivityContacts.putAll(contacts)

                        val self = contactLoader.getSelfContact(context)
                        callingActivityContacts[userDeviceId] = self
                        startIntent.putExtra("extra_contacts", callingActivityContacts)

                        var bitmap: Bitmap? = null
                        // The avatar is read only from the disk cache, with no download. If the
                        // caller id from the JSON is not in the map, or its image is not cached,
                        // bitmap stays null and sendNotification uses the default picture.
                        if (callingActivityContacts[caller] != null) {
                            val imageUrl = callingActivityContacts[caller]!!.avatars.global.smallUrl
                            // look up the caller's avatar in the image loader's disk cache
                            val file = DiskCacheUtils.findInCache(imageUrl, ImageLoader.getInstance().getDiskCache())
                            if (file != null && file.exists()) {
                                bitmap = BitmapFactory.decodeFile(file.absolutePath)
                            }
                        }
                        sendNotification(context, startIntent, callingActivityContacts[caller], bitmap)
                        // Finished only after sendNotification has posted the notification or
                        // started the activity.
                        pendingResult.finish()
                    }
                })
                return
            }
        }
    }

    /**
     * Chooses how to show the call. When the app is not in the foreground on Android 10 (Q) or
     * later, it posts a high-priority call notification with a full-screen intent. Otherwise,
     * including on every older version, it starts the activity directly.
     */
    fun sendNotification(context: Context, intent: Intent, caller: Contact?, bitmap: Bitmap?) {
        Timber.d("fcm: sendNotification")

        if (!isAppInForeground(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.waiting)
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val audioAttributes = AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build()
            // The channel is created only when missing, and Android keeps a channel's sound and
            // vibration once it exists, so the settings here take effect only when the channel is
            // first made.
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                val channel = NotificationChannel(CHANNEL_ID, "talk_notification_name",
                        NotificationManager.IMPORTANCE_HIGH)
                channel.setSound(soundUri, audioAttributes)
                channel.enableVibration(true)
                notificationManager.createNotificationChannel(channel)
            }

            // Android reads a vibration pattern as a start delay followed by alternating on and
            // off times in ms. Even slots get 1000 and odd slots 2000, then slot 0 becomes 0. So
            // it vibrates at once for 2 s and pauses 1 s: 15 vibrations and 14 pauses, 44 000 ms
            // in all.
            val pattern = LongArray(30)
            for (i in 0 until 30) {
                pattern[i] = if (i % 2 == 0) 1000 else 2000
            }
            pattern[0] = 0

            val notificationBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
                    .apply {
                        setCategory(NotificationCompat.CATEGORY_CALL)
                        setPriority(NotificationCompat.PRIORITY_HIGH)
                        setSmallIcon(R.drawable.ic_afotalk)
                    }.apply {
                        setContentTitle(caller?.displayName)
                        setContentText(context.getString(R.string.videocall_msg_incomingcall))
                        setTicker("" + caller?.displayName + " " + context.getString(R.string.videocall_msg_incomingcall))
                        // Request code 0 with FLAG_UPDATE_CURRENT makes each new call replace the
                        // extras of the same pending intent, so the full-screen intent carries the
                        // latest call.
                        setFullScreenIntent(PendingIntent.getActivity(context, 0, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT), true)
                        setLargeIcon(bitmap ?: BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.ic_user_defaultpic_96))

                        setVibrate(pattern)
                        // Removed after 30 000 ms or when tapped. Posting under the fixed
                        // NOTIFICATION_ID replaces any earlier call notification.
                        setTimeoutAfter(30000)
                        setAutoCancel(true)
                    }

            var notification = notificationBuilder.build()

            notificationManager.notify(NOTIFICATION_ID, notification)

        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /**
     * True only when a process named exactly like the package has foreground importance. A null
     * process list counts as background, and processes whose names carry a suffix after the
     * package name do not match.
     */
    private fun isAppInForeground(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val appProcesses = activityManager.runningAppProcesses ?: return false
        val packageName = context.packageName
        for (appProcess in appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName == packageName) {
                return true
            }
        }
        return false
    }

    companion object {
        /**
         * NOTIFICATION_ID is shared by the post in sendNotification and the cancel on
         * MESSAGE_RECEIVED.
         */
        internal const val CHANNEL_ID = "talk_channel_id"
        internal const val NOTIFICATION_ID = 1000
        internal const val MESSAGE_RECEIVED = "com.zendavel.afotalk.MessageHandleReceiver.MESSAGE_RECEIVED"
        const val MESSAGE_CALL_RECEIVED = "com.zendavel.afotalk.MessageHandleReceiver.MESSAGE_CALL_RECEIVED"
    }
}
