/*
 * Holds one message record decoded from JSON by Moshi, with each @Json name mapping a snake_case
 * key onto a camelCase property.
 */
package com.zendavel.afotalk.data.source.remote.models

import com.squareup.moshi.Json

/**
 * Each string field defaults to empty and contentAvailable to false; data and toTargetIds have no
 * default, so callers must supply them.
 */
data class Result(
    @Json(name = "body_loc_key")
    val bodyLocKey: String = "",
    @Json(name = "collapse_key")
    val collapseKey: String = "",
    @Json(name = "content_available")
    val contentAvailable: Boolean = false,
    @Json(name = "created_at")
    val createdAt: String = "",
    @Json(name = "data")
    val data: Data,
    @Json(name = "from_id")
    val fromId: String = "",
    @Json(name = "message")
    val message: String = "",
    @Json(name = "message_id")
    val messageId: String = "",
    @Json(name = "priority")
    val priority: String = "",
    @Json(name = "sound")
    val sound: String = "",
    @Json(name = "title")
    val title: String = "",
    @Json(name = "to_target_ids")
    val toTargetIds: List<String>
)
