/*
 * Reloads the listener's URL into the same ImageView with the same placeholder.
 */
package com.zendavel.afotalk.image.glide

class RetryRunnable(
    private val listener: ImageLoadListener
) : Runnable {

    override fun run() {
        listener.loader.loadImage(
            listener.image,
            listener.url,
            listener.resourceId
        )
    }
}
