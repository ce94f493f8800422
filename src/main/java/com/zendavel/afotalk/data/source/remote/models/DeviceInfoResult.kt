/*
 * Moshi model of one device record from a remote JSON response, with each @Json name binding a
 * snake_case key to a camelCase property. Every property is nullable, so a key that is absent or
 * null leaves that property null. Nested objects are parsed by the Avatars, AfoTalkDeviceInfo,
 * ModelInfo and Permissions types.
 */
package com.zendavel.afotalk.data.source.remote.models

import com.squareup.moshi.Json

/**
 * accessCode is typed Any? and the three lists hold Any, so Moshi keeps whatever JSON shape
 * arrives, such as maps, strings, booleans or numbers read as Double. The timestamps stay as raw
 * strings.
 */
data class DeviceInfoResult(
    @Json(name = "access_code")
    val accessCode: Any?,

    @Json(name = "access_control_mode")
    val accessControlMode: String?,

    @Json(name = "avatars")
    val avatars: Avatars?,

    @Json(name = "created_at")
    val createdAt: String?,

    @Json(name = "device_code")
    val deviceCode: String?,

    @Json(name = "device_id")
    val deviceId: String?,

    @Json(name = "device_name")
    val deviceName: String?,

    @Json(name = "has_avatar")
    val hasAvatar: Boolean?,

    @Json(name = "info")
    val info: AfoTalkDeviceInfo?,

    @Json(name = "local_services")
    val localServices: List<Any>?,

    @Json(name = "local_users")
    val localUsers: List<Any>?,

    @Json(name = "model_info")
    val modelInfo: ModelInfo?,

    @Json(name = "packages")
    val packages: List<Any>?,

    @Json(name = "permissions")
    val permissions: Permissions?,

    @Json(name = "rebind_by_device_code")
    val rebindByDeviceCode: Boolean?,

    @Json(name = "remote_access_supported")
    val remoteAccessSupported: Boolean?,

    @Json(name = "starred")
    val starred: Boolean?,

    @Json(name = "token")
    val token: String?,

    @Json(name = "updated_at")
    val updatedAt: String?,

    @Json(name = "user_id")
    val userId: String?
)
