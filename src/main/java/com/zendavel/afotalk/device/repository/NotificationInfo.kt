/*
 * Holds one notification record with a default for every field, so it can be built with no
 * arguments; only notificationId is read-only, and the rest can be reassigned.
 */
package com.zendavel.afotalk.device.repository

data class NotificationInfo(
    val notificationId: Int = 0,
    var createdAt: String = "",
    var toTargetIds: String = "",
    var message: String = "",
    var messageId: String = "",
    var fromId: String = "",
    var isRead: Boolean = false,
    var deviceCode: String = "",
    var displayName: String = "",
    var targetDisplayName: String = "",
    var targetDeviceId: String = "",
    var deviceId: String = "",
    var event: String = ""
)
