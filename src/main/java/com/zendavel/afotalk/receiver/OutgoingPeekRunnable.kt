/*
 * Run on the UI thread when a call arrives during another call; it cancels CallingActivity's
 * outgoing peek view model if that fragment is showing.
 */
package com.zendavel.afotalk.receiver

import android.app.Activity

import com.zendavel.videocall.CallingActivity
import com.zendavel.videocall.ui.outgoingpeek.OutgoingPeekFragment
import com.zendavel.videocall.ui.outgoingpeek.OutgoingPeekViewModel

internal class OutgoingPeekRunnable(private val activity: Activity) : Runnable {
    override fun run() {
        // The cast relies on the receiver passing only a CallingActivity here.
        val currentFragment = (activity as CallingActivity).getCurrentFragment()
        if (currentFragment is OutgoingPeekFragment) {
            (currentFragment.baseViewModel as OutgoingPeekViewModel).cancel()
        }
    }
}
