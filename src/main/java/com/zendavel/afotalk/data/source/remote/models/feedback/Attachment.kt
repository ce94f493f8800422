/*
 * Holds one attachment's name, link and id, and is listed inside request and response bodies.
 */
package com.zendavel.afotalk.data.source.remote.models.feedback

data class Attachment(
    var attachmentName: String,
    var attachmentLink: String,
    var attachmentId: String

)
