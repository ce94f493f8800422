/*
 * Reacts to the outcome of a Glide request started by GlideImageLoader. On failure it reports
 * false to the callback. It also schedules a RetryRunnable, up to ten times per URL, and switches
 * the loader to options whose signature comes from getToday, which changes the cache key. On
 * success it reports true and clears the disk cache if that URL had failed before.
 */
package com.zendavel.afotalk.image.glide

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey
import com.zendavel.afotalk.util.getToday
import lib.async.task.handler.TaskExecutor
import java.util.Date

class ImageLoadListener(
    internal val loader: GlideImageLoader,
    internal val image: ImageView,
    internal val url: String,
    internal val resourceId: Int?,
    internal val callback: ((Boolean) -> Unit)?
) : RequestListener<Drawable> {

    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>?,
        isFirstResource: Boolean
    ): Boolean {

        val taskExecutor = TaskExecutor()
        val runnable = RetryRunnable(this)
        // Runs on every failure, including ones that will be retried, so a caller can get false
        // and later true.
        callback?.invoke(false)

        // retry 10 times
        val retryCount = loader.getRetryCounts()[model] ?: 0
        // A count of 0 schedules a retry and stores 1. Once the stored count is 10, no retry
        // follows, so at most 11 attempts are made per URL.
        if (retryCount < 10) {
            // TaskExecutor runs the reload after a delay of 1000.
            taskExecutor.postDelayed(runnable, 1000)
            val cur = Date()
            val retryOptions = RequestOptions().dontAnimate().signature(ObjectKey(cur.getToday()))
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            // These options hold no format or timeout setting, so later loads from this loader
            // drop the RGB_565 and 300000 settings.
            loader.setRequestOptions(retryOptions)
            // The model is the String url passed to load.
            loader.getRetryCounts()[model as String] = retryCount+1
        }
        // Returning true stops Glide from passing the failure to the target.
        return true
    }

    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {

        callback?.invoke(true)

        // this url failed at least once before, so the disk cache is cleared
        if (loader.getRetryCounts()[model] != null) {
            loader.clearDiskCache(loader.context)
        }
        // Returning false lets Glide set the drawable into the ImageView.
        return false
    }
}
