/*
 * Turns the system's close-system-dialogs broadcast into home and recent-apps callbacks by reading
 * the broadcast's reason extra. start stores the listener and registers the receiver. stop
 * unregisters the receiver and drops the listener, so stop must follow a matching start.
 */
package com.zendavel.videocall.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import timber.log.Timber
import java.lang.ref.WeakReference

class HomeButtonMonitor(private val context: Context) {

    interface HomeButtonListener {
        fun onRecentAppsPressed()
        fun onHomePressed()
    }

    class HomeKeyReceiver(homeButtonMonitor: HomeButtonMonitor) : BroadcastReceiver() {
        /**
         * Held weakly so the registered receiver does not keep the monitor alive; once the monitor
         * is collected, broadcasts are ignored.
         */
        private val monitorRef: WeakReference<HomeButtonMonitor>

        init {
            monitorRef = WeakReference(homeButtonMonitor)
        }

        override fun onReceive(context: Context, intent: Intent) {
            val monitor = monitorRef.get()

            monitor?.handleSystemDialog(context, intent)
        }
    }

    private val filter: IntentFilter = IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS")
    private val homeKeyReceiver: HomeKeyReceiver = HomeKeyReceiver(this)
    private var listener: HomeButtonListener? = null

    fun handleSystemDialog(context: Context, intent: Intent) {
        // The method is public, so the action is checked here again rather than relying only on
        // the filter.
        if (intent.action != Intent.ACTION_CLOSE_SYSTEM_DIALOGS) return

        val reason = intent.getStringExtra("reason")
        Timber.d("reason $reason")

        // Any other reason, or a missing extra, calls nothing.
        when (reason) {
            "recentapps" -> listener?.onRecentAppsPressed()
            "homekey" -> listener?.onHomePressed()
        }
    }

    fun start(listener: HomeButtonListener) {
        this.listener = listener

        context.registerReceiver(homeKeyReceiver, filter)
    }

    fun stop() {
        context.unregisterReceiver(homeKeyReceiver)

        listener = null
    }
}
