/*
 * Holds width and height scale factors, each defaulting to 1f, a factor that leaves a size
 * unchanged.
 */
package com.zendavel.afotalk.remotedesktop.model

data class ScaleParameter(
    val widthScale: Float = 1f,
    val heightScale: Float = 1f
)
