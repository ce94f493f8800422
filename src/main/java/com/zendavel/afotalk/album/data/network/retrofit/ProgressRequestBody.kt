/*
 * Wraps a byte array as an OkHttp request body that reports upload progress. writeTo copies the
 * bytes to the sink in chunks of at most 8192 and after each chunk calls the listener with bytes
 * written so far and the full length.
 */
package com.zendavel.afotalk.album.data.network.retrofit

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.BufferedSink

import java.io.ByteArrayInputStream
import java.io.IOException

class ProgressRequestBody(
    private val contentType: MediaType,
    private var content: ByteArray,
    private val listener: ProgressListener
) : RequestBody() {
    private val bufferSize = 8192
    override fun contentType(): MediaType? {
        return contentType
    }

    override fun contentLength(): Long {
        return content.size.toLong()
    }

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        val buffer = ByteArray(bufferSize)
        var bytesRead: Int
        var totalBytesWritten: Long = 0
        ByteArrayInputStream(content).use { `in` ->
            while (`in`.read(buffer).also { bytesRead = it } != -1) {
                totalBytesWritten += bytesRead.toLong()
                sink.write(buffer, 0, bytesRead)
                listener.onProgress(totalBytesWritten, contentLength())
            }
        }
    }

    interface ProgressListener {
        fun onProgress(hasWritten: Long, total: Long)
    }
}
