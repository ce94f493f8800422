package com.zendavel.videocall.ui

import android.widget.ImageView
import c.g.a.b.d_2
import com.zendavel.videocall.util.DisplayOptions

/**
 * Loads the image at [url] into [imageView] using the image loader.
 */
fun loadImage(imageView: ImageView, url: String) {
    val imageLoader = d_2.g()
    // The url is passed on unchanged; an empty one is not checked here.
    imageLoader.c(url, imageView, DisplayOptions.create())
}
