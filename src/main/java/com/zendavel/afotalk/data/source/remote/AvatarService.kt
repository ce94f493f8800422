package com.zendavel.afotalk.data.source.remote

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * Asks an avatar's server whether the picture changed since the ETag the app holds. The result is
 * {"code": the HTTP status (304 when unchanged), "ETag": the picture's current ETag}, delivered on
 * a network thread.
 */
class AvatarService private constructor() {

    interface Callback<T> {
        fun onError(caught: Throwable)

        fun onResult(result: T)
    }

    private val client = OkHttpClient()

    fun getEtag(url: String, etag: String, callback: Callback<JSONObject>) {
        val request = Request.Builder().url(url).head()
        if (etag.isNotEmpty()) {
            request.header("If-None-Match", etag)
        }
        client.newCall(request.build()).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    callback.onResult(JSONObject()
                            .put("code", it.code())
                            .put("ETag", it.header("ETag") ?: etag))
                }
            }
        })
    }

    companion object {
        private val instance = AvatarService()

        @JvmStatic
        fun get(): AvatarService = instance
    }
}
