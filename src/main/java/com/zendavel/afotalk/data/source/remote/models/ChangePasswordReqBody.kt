/*
 * A request body that Moshi writes as the old_password and new_password JSON fields, both mutable.
 */
package com.zendavel.afotalk.data.source.remote.models

import com.squareup.moshi.Json

data class ChangePasswordReqBody(
    @Json(name = "old_password")
    var oldPassword: String,
    @Json(name = "new_password")
    var newPassword: String
)
