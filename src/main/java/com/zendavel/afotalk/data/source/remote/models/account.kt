/*
 * Holds a user account decoded by Moshi from snake_case JSON keys, with the emails, phones, social
 * sign-in and timezone fields parsed into the nested Email, Phone, SocialSignin and Timezone
 * models.
 */
package com.zendavel.afotalk.data.source.remote.models

import com.squareup.moshi.Json

/**
 * Every property is nullable, so a missing key decodes to null; birthday and both name fields are
 * typed Any?, so Moshi passes on whatever JSON value appears, such as a string or a map.
 */
data class account(
    @Json(name = "birthday")
    val birthday: Any?,
    @Json(name = "created_at")
    val createdAt: String?,
    @Json(name = "display_name")
    val displayName: String?,
    @Json(name = "emails")
    val emails: List<Email>?,
    @Json(name = "first_name")
    val firstName: Any?,
    @Json(name = "is_2step_auth")
    val is2stepAuth: Boolean?,
    @Json(name = "language")
    val language: String?,
    @Json(name = "last_name")
    val lastName: Any?,
    @Json(name = "phones")
    val phones: List<Phone>?,
    @Json(name = "portal_notify")
    val portalNotify: Boolean?,
    @Json(name = "social_signin")
    val socialSignin: SocialSignin?,
    @Json(name = "subscribed")
    val subscribed: Boolean?,
    @Json(name = "timezone")
    val timezone: Timezone?,
    @Json(name = "updated_at")
    val updatedAt: String?,
    @Json(name = "user_id")
    val userId: String?
)
