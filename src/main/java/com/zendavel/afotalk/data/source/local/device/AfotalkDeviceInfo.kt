package com.zendavel.afotalk.data.source.local.device

/**
 * equals and hashCode cover every var, including token and online; changing one while the object
 * sits in a hash set or map key breaks lookup.
 */
data class AfotalkDeviceInfo(
    var id: Int = 0,
    var afobotDeviceId: String = "",
    var status: String = "",
    var createdAt: String = "",
    var updatedAt: String = "",
    var displayName: String = "",
    var role: String = "",
    var deviceId: String = "",
    var deviceCode: String = "",
    var avatarEtag: String = "",
    var avatarGlobal: String = "",
    var avatarCn: String = "",
    var deviceType: String = "",
    var modelName: String = "",
    var token: String = "",
    var online: Boolean = false
)
