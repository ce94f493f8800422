package com.zendavel.videocall.ui

import android.widget.ImageView
import com.nostra13.universalimageloader.core.ImageLoader
import com.zendavel.videocall.util.DisplayOptions

/**
 * Loads the image at [url] into [imageView] using the image loader.
 */
fun loadImage(imageView: ImageView, url: String) {
    val imageLoader = ImageLoader.getInstance()
    // The url is passed on unchanged; an empty one is not checked here.
    imageLoader.displayImage(url, imageView, DisplayOptions.options)
}
