/*
 * Chooses an image or video extractor by file extension; "clip.mp4" uppercases to MP4 and gets a
 * VideoMetadataExtractor.
 */
package media.format

import android.content.Context

import java.io.File

class MetadataExtractorFactory {

    fun createExtractor(context: Context, file: File): MediaInfoKeys {
        val extension = file.extension.uppercase()
        // Throws IllegalArgumentException for unlisted or missing extensions.
        val mediaFormat = MediaFormat.valueOf(extension)
        return when (mediaFormat) {
            MediaFormat.JPG, MediaFormat.JPEG, MediaFormat.PNG -> ImageMetadataExtractor(file)
            MediaFormat.MP4, MediaFormat.MOV -> VideoMetadataExtractor(context, file)
        }
    }
}
