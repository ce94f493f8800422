/*
 * Shrinks photos before use. compressImage decodes a file, passes the bitmap through scaleBitmap
 * to cap its longer side, and writes the result as a JPEG at quality 80 into the cache directory
 * under the source file's name. Any failure returns the original file instead.
 */
package com.zendavel.afotalk.image

import timber.log.Timber
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream

object ImageCompressor {

    fun scaleBitmap(getBitmap: Bitmap, maxLength: Int): Bitmap {
        val width = getBitmap.width
        val height = getBitmap.height
        val newWidth: Int
        val newHeight: Int

        // The longer side becomes maxLength and the other side keeps the aspect ratio; for
        // 4000x3000 and 2240 the ratio is 1.333, so the height becomes 1680. Images within the
        // limit keep their size.
        if (width >= height && width > maxLength) {
            newWidth = maxLength
            val ratio = width.toDouble() / height
            newHeight = (maxLength / ratio).toInt()
        } else if (height >= width && height > maxLength) {
            newHeight = maxLength
            val ratio = height.toDouble() / width
            newWidth = (maxLength / ratio).toInt()
        } else {
            newWidth = width
            newHeight = height
        }
        return Bitmap.createScaledBitmap(getBitmap, newWidth, newHeight, false)
    }
    fun compressImage(
        context: Context,
        sourceFile: File,
        maxLength: Int = 2240
) : File {

        val options = BitmapFactory.Options()
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        try {
            val compressedFile: File = File(context.cacheDir, sourceFile.name)
            var scaledBitmap: Bitmap? = null
            // An undecodable file yields null here, so the !! throws and the catch below returns
            // the source file.
            scaledBitmap = FileInputStream(sourceFile).use { BitmapFactory.decodeStream(it, null, options) }

            val resizedBitmap = scaleBitmap(scaledBitmap!!, maxLength)
            FileOutputStream(compressedFile).use { out ->
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
                out.flush()
                out.close()
            }

            return compressedFile
        } catch (e: FileNotFoundException) {
            Timber.e(e)
        } catch (ex: Exception) {
            Timber.e(ex)
        }

        return sourceFile
    }

}
