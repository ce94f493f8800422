package com.zendavel.afotalk.core.common.event

/**
 * The names of the events that UploadService posts to the album screen, and the intent extra key
 * under which a message for MainActivity travels. The upload names pair up: getUploadStartMessage()
 * is what uploadStart() matches, and so on.
 */
object EventMessages {
    private const val MESSAGE_KEY = "com.zendavel.afotalk.extra.MESSAGE"

    private const val UPLOAD_START = "upload_start"
    private const val UPLOAD_PROGRESS = "upload_progress"
    private const val UPLOAD_UPDATE = "upload_update"
    private const val UPLOAD_FINISH = "upload_finish"
    private const val UPLOAD_EXCEPTION = "upload_exception"
    private const val UPLOAD_CANCELED = "upload_canceled"
    private const val UNKNOWN_HOST = "unknown_host"
    private const val SOCKET_TIMEOUT = "socket_timeout"
    private const val FORMAT_NOT_SUPPORTED = "format_not_supported"
    private const val EXCEED_SIZE = "exceed_size"
    private const val EXCEED_QUOTA = "exceed_quota"

    // BaseActivity puts the member-left text under this key and MainActivity reads it back under
    // getMessageKey, so both are the one key.
    @JvmStatic fun getMessageKey() = MESSAGE_KEY
    @JvmStatic fun getMemberLeftMessageKey() = MESSAGE_KEY

    @JvmStatic fun getUploadStartMessage() = UPLOAD_START
    @JvmStatic fun getUploadProgressMessage() = UPLOAD_PROGRESS
    // One file is done and the next one in the queue starts.
    @JvmStatic fun getNextUploadMessage() = UPLOAD_UPDATE
    @JvmStatic fun getUploadDoneMessage() = UPLOAD_FINISH
    @JvmStatic fun getTimeoutMessage() = SOCKET_TIMEOUT
    @JvmStatic fun getNetworkErrorMessage() = UNKNOWN_HOST
    // Carries the HTTP status (502, 503) as its extra message.
    @JvmStatic fun getServiceUnavailableMessage() = UPLOAD_EXCEPTION
    // The server refused the request: the upload is given up.
    @JvmStatic fun getRequestErrorMessage() = UPLOAD_CANCELED
    @JvmStatic fun getQuotaExceededMessage() = EXCEED_QUOTA
    // No metadata extractor knows the file, so its format is not supported.
    @JvmStatic fun getFileNotFoundMessage() = FORMAT_NOT_SUPPORTED

    @JvmStatic fun uploadStart() = UPLOAD_START
    @JvmStatic fun uploadProgress() = UPLOAD_PROGRESS
    @JvmStatic fun uploadUpdate() = UPLOAD_UPDATE
    @JvmStatic fun uploadFinish() = UPLOAD_FINISH
    @JvmStatic fun uploadException() = UPLOAD_EXCEPTION
    @JvmStatic fun uploadCanceled() = UPLOAD_CANCELED
    @JvmStatic fun unknownHost() = UNKNOWN_HOST
    @JvmStatic fun socketTimeout() = SOCKET_TIMEOUT
    @JvmStatic fun formatNotSupported() = FORMAT_NOT_SUPPORTED
    @JvmStatic fun exceedSize() = EXCEED_SIZE
    @JvmStatic fun exceedQuota() = EXCEED_QUOTA
}
