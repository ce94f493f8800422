/*
 * Moshi model of one email address on an account, with its primary and verified flags and its
 * timestamps kept as raw strings.
 */
package com.zendavel.afotalk.data.source.remote.models

import com.squareup.moshi.Json

/**
 * Every field is nullable, so missing keys leave the matching properties null.
 */
data class Email(
    @Json(name = "added_on")
    val addedOn: String?,
    @Json(name = "email")
    val email: String?,
    @Json(name = "is_primary")
    val isPrimary: Boolean?,
    @Json(name = "is_verified")
    val isVerified: Boolean?,
    @Json(name = "mail_sent_at")
    val mailSentAt: String?,
    @Json(name = "updated_at")
    val updatedAt: String?
)
