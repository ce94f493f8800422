/*
 * Describes an app and device (identifiers, firmware, serial numbers, locale, MAC address and
 * model) as one JSON object, with each property mapped to its snake_case key through Moshi's
 * @Json.
 */
package com.zendavel.afotalk.data.source.remote.models

import com.squareup.moshi.Json

/**
 * All thirteen properties are nullable and default to null, so an instance can be built with any
 * subset set; the backticks let the word public serve as a property name.
 */
data class DeviceInfo(
    @Json(name = "app_id") var appId: String?  = null,
    @Json(name = "app_version") var appVersion: String?  = null,
    @Json(name = "device_type") var deviceType: String?  = null,
    @Json(name = "display_name") var displayName: String?  = null,
    @Json(name = "firmware_type") var firmwareType: String?  = null,
    @Json(name = "firmware_version") var firmwareVersion: String?  = null,
    @Json(name = "fw_serial_number") var fwSerialNumber: String?  = null,
    @Json(name = "hw_serial_number") var hwSerialNumber: String?  = null,
    @Json(name = "locale") var locale: String?  = null,
    @Json(name = "mac_address") var macAddress: String?  = null,
    @Json(name = "model_name") var modelName: String?  = null,
    @Json(name = "public") var `public`: String?  = null,
    @Json(name = "reg_id") var regId: String?  = null
)
