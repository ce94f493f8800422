package com.zendavel.videocall.util

import com.zendavel.rtc.room.Room
import j.a.a

/**
 * Posted by RoomManager 30 seconds after connecting. It disconnects the room when no peer has
 * joined first.
 */
class PeerTimeoutTask internal constructor(private val room: Room) : Runnable {
    override fun run() {
        a.c("No peer connected after 30 seconds, disconnect from room.")

        room.disconnect()
    }
}
