/*
 * Moshi maps the result, message and attachmentList JSON keys of this response onto properties
 * with the same names.
 */
package com.zendavel.afotalk.data.source.remote.models.feedback

import com.squareup.moshi.Json

data class AttachmentResponse(
    @Json(name= "result")
    var result: String,
    @Json(name= "message")
    var message: String,
    @Json(name= "attachmentList")
    var attachmentList: List<Attachment>

)
