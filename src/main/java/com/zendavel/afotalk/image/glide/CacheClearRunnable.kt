/*
 * Clears Glide's disk cache, which Glide requires to run off the main thread.
 */
package com.zendavel.afotalk.image.glide

import android.content.Context
import com.bumptech.glide.Glide

class CacheClearRunnable(
    private val context: Context
) : Runnable {

    override fun run() {
        Glide.get(context).clearDiskCache()
    }
}
