/*
 * Reads a video's width, height and rotation with MediaMetadataRetriever and returns them, with
 * the file name and a fixed type string, as a map. On any failure the map holds only name and
 * type, and the retriever is released on every path.
 */
package media.format

import timber.log.Timber
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri

import java.io.File

class VideoMetadataExtractor(private val context: Context, private val file: File) : MediaInfoKeys() {

    private val mode = "normal"
    override fun toMap(): HashMap<String, Any> {
        lateinit var metadataMap: HashMap<String, Any>

        val mediaMetadataRetriever = MediaMetadataRetriever()
        try {
            mediaMetadataRetriever.setDataSource(context, Uri.fromFile(file))
            // Get the width and height of the video:
            val widthString =
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            val heightString =
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)

            // Get the rotation of the video
            val rotationString =
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
            // A missing value makes !! throw and a non-numeric one makes toInt throw; either lands
            // in the catch, so the three numbers come all or none.
            metadataMap = hashMapOf(
                nameKey to file.name,
                typeKey to mode,
                widthKey to widthString!!.toInt(),
                heightKey to heightString!!.toInt(),
                rotationKey to rotationString!!.toInt()
            )

        } catch (e: Exception) {
            e.printStackTrace()
            Timber.d("meta exception: $e")
            metadataMap = hashMapOf(nameKey to file.name, typeKey to mode)
        } finally {
            try {
                // Own try so a release error is only printed and cannot discard the map.
                mediaMetadataRetriever.release()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return metadataMap
    }
}
