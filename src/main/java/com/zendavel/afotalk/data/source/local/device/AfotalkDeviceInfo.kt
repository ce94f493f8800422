/*
 * Holds one device row in sixteen mutable properties that default to zero, false or empty, plus a
 * single-letter getter and a single-letter setter for each property. Neither adds checks or
 * conversion, so reading through a method or through the property gives the same value.
 */
package com.zendavel.afotalk.data.source.local.device

/**
 * Only constructor properties count toward equals, hashCode, toString and copy, so these cover all
 * sixteen fields, and the accessor methods add nothing to them.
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
    var isOnline: Boolean = false
) {
    // The accessor names ContactDaoImpl reads and writes the row through.
    fun j(): Int = id
    /**
     * Getter letters do not follow field order: a returns afobotDeviceId and j returns id, so
     * match each letter by its body.
     */
    fun a(): String = afobotDeviceId
    fun n(): String = status
    fun e(): String = createdAt
    fun p(): String = updatedAt
    fun i(): String = displayName
    fun m(): String = role
    fun g(): String = deviceId
    fun f(): String = deviceCode
    fun c(): String = avatarEtag
    fun d(): String = avatarGlobal
    fun b(): String = avatarCn
    fun h(): String = deviceType
    fun k(): String = modelName
    fun o(): String = token
    fun l(): Boolean = isOnline
    /**
     * Setters use different letters from their getters, so z writes the value j reads; each
     * assigns directly, with no check on empty strings or negative ids.
     */
    fun z(value: Int) {
        id = value
    }
    fun q(value: String) {
        afobotDeviceId = value
    }
    fun D(value: String) {
        status = value
    }
    fun u(value: String) {
        createdAt = value
    }
    fun F(value: String) {
        updatedAt = value
    }
    fun y(value: String) {
        displayName = value
    }
    fun C(value: String) {
        role = value
    }
    fun w(value: String) {
        deviceId = value
    }
    fun v(value: String) {
        deviceCode = value
    }
    fun s(value: String) {
        avatarEtag = value
    }
    fun t(value: String) {
        avatarGlobal = value
    }
    fun r(value: String) {
        avatarCn = value
    }
    fun x(value: String) {
        deviceType = value
    }
    fun A(value: String) {
        modelName = value
    }
    fun E(value: String) {
        token = value
    }
    /**
     * B is the only setter taking a Boolean and pairs with getter l over isOnline.
     */
    fun B(value: Boolean) {
        isOnline = value
    }
}
