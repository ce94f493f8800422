/*
 * Loads URLs into ImageViews through one Glide RequestManager and a shared RequestOptions. Each
 * load attaches an ImageLoadListener. On failure, that listener replaces requestOptions, bumps the
 * per-URL count in retryCounts and schedules a RetryRunnable, which calls loadImage again. Because
 * requestOptions is shared state, a replacement affects every later load made through this loader.
 */
package com.zendavel.afotalk.image.glide

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

class GlideImageLoader(internal val context: Context) : ImageLoader {
    private var requestOptions: RequestOptions
    /**
     * Maps each URL to how many failed loads it has had; ImageLoadListener reads and increments
     * it.
     */
    private val retryCounts: HashMap<String, Int> = HashMap()
    /**
     * Glide.with(context) ties these requests to that context's lifecycle.
     */
    private val requestManager : RequestManager

    override fun loadImage(image: ImageView, url: String, resourceId: Int?) {
        loadImageWithCallback(image, url, resourceId, null)
    }

    override fun loadImageWithCallback(image: ImageView, url: String, resourceId: Int?, callback: ((Boolean) -> Unit)?) {

        // Clears any earlier request on this view so a stale load cannot land in it. A null
        // resourceId loads without a placeholder.
        requestManager.clear(image)
        val requestBuilder = requestManager
            .load(url)
            .apply(if (resourceId != null) requestOptions.placeholder(resourceId) else requestOptions)

        // The listener does the callback reporting and the retry scheduling for this request.
        requestBuilder.listener(ImageLoadListener(
            this,
            image,
            url,
            resourceId,
            callback
        ))

        requestBuilder.into(image)
    }

    fun clearDiskCache(cxt: Context) {
        // Runs on a new thread because Glide throws when the disk cache is cleared on the main
        // thread.
        val thread = Thread(CacheClearRunnable(cxt))
        thread.start()
    }

    fun getRetryCounts(): HashMap<String, Int> = retryCounts

    /**
     * ImageLoadListener calls this after a failure, so later loads use its retry options.
     */
    fun setRequestOptions(options: RequestOptions) {
        requestOptions = options
    }

    init {
        // The timeout is 300000 ms, which is five minutes. RGB_565 uses 2 bytes per pixel instead
        // of the 4 of ARGB_8888.
        requestOptions = RequestOptions()
            .dontAnimate()
            .format(DecodeFormat.PREFER_RGB_565)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .timeout(300000)
        requestManager = Glide.with(context)
    }
}
