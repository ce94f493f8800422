/*
 * Request body with a rebind flag, device info, and a device code that defaults to null.
 */
package com.zendavel.afotalk.data.source.remote.models

import com.squareup.moshi.Json

data class AfocodeReqBody(

        @Json(name = "rebind_by_device_code")
        var rebindByDeviceCode: Boolean,

        @Json(name = "device_code")
        var deviceCode: String? = null,

        @Json(name = "info")
        var info: DeviceInfo
)
