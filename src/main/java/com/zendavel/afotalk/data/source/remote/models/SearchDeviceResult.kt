/*
 * Describes one device returned by a search, decoded by Moshi from snake_case JSON keys into
 * camelCase properties.
 */
package com.zendavel.afotalk.data.source.remote.models

import com.squareup.moshi.Json

/**
 * Every field is nullable except avatars, which has no default and must always get a non-null
 * Avatars.
 */
data class SearchDeviceResult(
    @Json(name = "access_control_mode")
    val accessControlMode: String?,
    @Json(name = "avatars")
    val avatars: Avatars,
    @Json(name = "device_code")
    val deviceCode: String?,
    @Json(name = "device_id")
    val deviceId: String?,
    @Json(name = "device_name")
    val deviceName: String?,
    @Json(name = "info")
    val info: Info?,
    @Json(name = "permissions")
    val permissions: Permissions?,
    @Json(name = "remote_access_supported")
    val remoteAccessSupported: Boolean?,
    @Json(name = "token")
    val token: String?
)
