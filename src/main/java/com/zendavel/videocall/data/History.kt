package com.zendavel.videocall.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One call in the history: its session, when, with whom, what was done ("makeCall",
 * "receiveCall") and how it went ("missed", "answered", "rejected"), with a copy of the
 * partner's contact details where known.
 */
@Entity(tableName = "history")
data class History(
    @PrimaryKey var session: String,
    var time: String,
    var partner: String,
    var action: String,
    var status: String,
    var hostDeviceId: String?,
    var displayName: String?,
    var deviceCode: String?,
    var avatarGlobal: String?
)
