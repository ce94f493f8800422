/*
 * On the UI thread, disconnects the peek view model when VideoCallActivity shows a PeekFragment; a
 * null or other fragment is ignored.
 */
package com.zendavel.afotalk.receiver

import android.app.Activity

import com.zendavel.videocall.VideoCallActivity
import com.zendavel.videocall.ui.peek.PeekFragment

internal class PeekRunnable(private val activity: Activity) : Runnable {
    override fun run() {
        (activity as VideoCallActivity).getCurrentFragment()?.let {
            if (it is PeekFragment) it.viewModel.disconnect()
        }
    }
}
