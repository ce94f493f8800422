package com.zendavel.videocall.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A device linked to a host device (a robot and its members), as stored in the contacts table.
 * The key is the hash of the host and device ids.
 */
@Entity(tableName = "contacts")
data class Device(
    var hostDeviceId: String = "",
    var deviceId: String = "",
    var deviceCode: String = "",
    var displayName: String = "",
    var deviceType: String = "",
    var modelName: String = "",
    var avatarGlobal: String = "",
    var avatarGlobalETag: String = "",
    var avatarCn: String = "",
    var avatarCnETag: String = "",
    var state: String = "",
    var role: String = "",
    var createdAt: String = "",
    var updatedAt: String = "",
    @PrimaryKey var hash: Int = (hostDeviceId + deviceId).hashCode()
)
