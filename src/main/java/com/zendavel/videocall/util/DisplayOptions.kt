/*
 * Holds one image-display configuration built on first use: a default round user picture for empty
 * or failed URIs, memory and disk caching, EXIF orientation, and RGB_565 decoding at two bytes per
 * pixel without alpha.
 */
package com.zendavel.videocall.util

import android.graphics.Bitmap
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.zendavel.videocall.R

object DisplayOptions {
    val options: DisplayImageOptions

    init {
        options = DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_user_defaultpic_round_96)
                .showImageOnFail(R.drawable.ic_user_defaultpic_round_96)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build()
    }
}
