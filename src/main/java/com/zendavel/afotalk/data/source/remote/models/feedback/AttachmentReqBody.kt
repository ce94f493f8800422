/*
 * Request body sent with Moshi names that ties a mutable list of Attachment entries to one reply
 * record id.
 */
package com.zendavel.afotalk.data.source.remote.models.feedback

import com.squareup.moshi.Json

data class AttachmentReqBody(
    @Json(name = "replyRecordId")
    var replyRecordId: String,
    @Json(name = "attachmentList")
    var attachmentList: MutableList<Attachment>
)
