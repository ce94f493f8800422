package com.zendavel.videocall.util

import android.content.Context
import java.io.File

/**
 * Where a call's RTC event logs are written for the rating page to upload, and what happens when
 * no rating page follows a call.
 */
object RatingLauncher {
    @JvmStatic
    fun getEventLogDir(context: Context): File {
        val dir = File(context.filesDir, "rtc_event_log")
        dir.mkdirs()
        return dir
    }

    /**
     * No rating page follows this call: its event logs will not be uploaded, so they are removed.
     */
    @JvmStatic
    fun launch(context: Context) {
        getEventLogDir(context).listFiles()?.forEach { it.delete() }
    }
}
