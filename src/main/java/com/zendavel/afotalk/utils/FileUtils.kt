package com.zendavel.afotalk.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import com.zendavel.videocall.util.RatingLauncher
import java.io.File

object FileUtils {
    /**
     * A path the file picked as uri can be read from: the file itself for a file uri or a media
     * store entry, else a copy in the cache. Null when the uri can't be read.
     */
    @JvmStatic
    fun getFilePath(context: Context, uri: Uri?): String? {
        if (uri == null) {
            return null
        }
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            return uri.path
        }
        val resolver = context.contentResolver
        resolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                if (data >= 0 && !cursor.getString(data).isNullOrEmpty() && File(cursor.getString(data)).canRead()) {
                    return cursor.getString(data)
                }
                val name = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (name >= 0 && !cursor.getString(name).isNullOrEmpty()) {
                    return copyToCache(context, uri, cursor.getString(name))
                }
            }
        }
        return copyToCache(context, uri, uri.lastPathSegment ?: "picked")
    }

    private fun copyToCache(context: Context, uri: Uri, name: String): String? {
        val input = context.contentResolver.openInputStream(uri) ?: return null
        val file = File(context.cacheDir, File(name).name)
        input.use { source -> file.outputStream().use { source.copyTo(it) } }
        return file.path
    }

    /**
     * Deletes the RTC event logs once they are uploaded or no longer wanted.
     */
    @JvmStatic
    fun removeLogFiles(context: Context?) {
        context ?: return
        // Where the call module keeps them.
        RatingLauncher.getEventLogDir(context).deleteRecursively()
    }
}
