/*
 * Reads an image's stored pixel size and EXIF rotation and returns them, with the file name and a
 * fixed type string, as a map under the inherited MediaInfoKeys names.
 */
package media.format

import android.graphics.BitmapFactory
import android.media.ExifInterface

import java.io.File

class ImageMetadataExtractor(private val file: File) : MediaInfoKeys() {

    private val mode = "normal"

    override fun toMap(): HashMap<String, Any> {
        // First decode with inJustDecodeBounds=true to check dimensions
        val options = BitmapFactory.Options()
        // Bounds only: no pixels are allocated, and outWidth/outHeight stay -1 if decoding fails.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.absolutePath, options)
        val outHeight = options.outHeight
        val outWidth = options.outWidth

//     rotation
        val exifInterface = ExifInterface(file.absolutePath)
        val orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        // Mirrored orientations fall to 0; size is not swapped, so a 4000x3000 ROTATE_90 photo
        // reports 4000, 3000, 90.
        val rotate = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            ExifInterface.ORIENTATION_NORMAL -> 0
            else -> 0
        }

        return hashMapOf(
            nameKey to file.name,
            typeKey to mode,
            widthKey to outWidth,
            heightKey to outHeight,
            rotationKey to rotate
        )
    }
}
