package com.zendavel.afotalk.fcm

/***
 * Data payload of an FCM message
 */



data class FcmMessageData(
        var event: String? = "",
        var deviceId: String? = "",
        var deviceCode: String? = "",
        var displayName: String? = "",
        var targetDisplayName: String? = "",
        var targetDeviceId: String? = "",
        var messageId: String? = "")
