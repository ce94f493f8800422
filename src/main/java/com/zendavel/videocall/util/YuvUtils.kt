package com.zendavel.videocall.util

import android.graphics.ImageFormat
import android.graphics.YuvImage
import java.nio.ByteBuffer

/**
 * Turns a frame's I420 planes into a YuvImage, which can be compressed to JPEG.
 */
object YuvUtils {
    /**
     * YuvImage takes NV21: the Y plane, then V and U interleaved at half resolution.
     */
    @JvmStatic
    fun toYuvImage(planes: Array<ByteBuffer?>, strides: IntArray, width: Int, height: Int): YuvImage {
        val nv21 = ByteArray(width * height * 3 / 2)
        val chromaWidth = (width + 1) / 2
        for (row in 0 until height) {
            for (col in 0 until width) {
                nv21[row * width + col] = planes[0]!!.get(row * strides[0] + col)
            }
        }
        var out = width * height
        for (row in 0 until (height + 1) / 2) {
            for (col in 0 until chromaWidth) {
                if (out + 1 >= nv21.size) break
                nv21[out++] = planes[2]!!.get(row * strides[2] + col)
                nv21[out++] = planes[1]!!.get(row * strides[1] + col)
            }
        }
        return YuvImage(nv21, ImageFormat.NV21, width, height, intArrayOf(width, width))
    }
}
