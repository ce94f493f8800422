/*
 * Runnable that, when run, logs an error and disconnects the Room it was built with.
 */
package com.zendavel.videocall.util

import com.zendavel.rtc.room.Room
import timber.log.Timber

class PeerTimeoutTask internal constructor(private val room: Room) : Runnable {
    override fun run() {
        Timber.e("No peer connected after 30 seconds, disconnect from room.")

        room.disconnect()
    }
}
