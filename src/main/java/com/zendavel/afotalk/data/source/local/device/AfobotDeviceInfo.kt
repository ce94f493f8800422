/*
 * Holds one device record as a mutable value; every field defaults to zero, false or an empty
 * string, so an instance can be built with no arguments.
 */
package com.zendavel.afotalk.data.source.local.device

/**
 * Equality, hashCode and copy cover all fourteen constructor properties, including the
 * backtick-escaped public flag.
 */
data class AfobotDeviceInfo(
    var id: Int = 0,
    var deviceCode: String = "",
    var accessControlMode: String = "",
    var deviceName: String = "",
    var deviceToken: String = "",
    var deviceId: String = "",
    var avatarGlobal: String = "",
    var avatarEtag: String = "",
    var avatarCn: String = "",
    var displayName: String = "",
    var deviceType: String = "",
    var modelName: String = "",
    var locale: String = "",
    var `public`: Boolean = false

)
