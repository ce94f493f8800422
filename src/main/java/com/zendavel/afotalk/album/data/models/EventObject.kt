package com.zendavel.afotalk.album.data.models

/**
 * What UploadService posts on the event bus: the event name from EventMessages, an extra text
 * (such as an HTTP status) and the upload progress from 0 to 1.
 */
class EventObject {
    var message: String? = null
    var extraMessage: String? = null
    var progress: Float = 0f
}
