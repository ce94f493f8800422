/*
 * Sets up the shared Universal Image Loader singleton once, with an MD5-named disk cache in the
 * app cache directory whose files expire by age.
 */
package com.zendavel.afotalk.utils

import android.content.Context
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.QueueProcessingType
import com.nostra13.universalimageloader.utils.StorageUtils
import java.io.File

class ImageLoaderHelper {
    companion object ImageLoaderCompanion {
        fun initialize(context: Context) {
            val instance = ImageLoader.getInstance()
            if (!instance.isInited) {
                //開始建立
                val cacheFile: File = StorageUtils.getCacheDirectory(context)
                // The library reads this age limit in seconds, so cached files older than 300
                // seconds are treated as stale.
                val diskCache = LimitedAgeDiskCache(cacheFile, 300L)

                // Create global configuration and initialize ImageLoader with this configuration
                val builder = ImageLoaderConfiguration.Builder(context)
                builder.threadPriority(3)
                // Keeps only one decoded size per image in the memory cache.
                builder.denyCacheImageMultipleSizesInMemory()
                builder.diskCacheFileNameGenerator(Md5FileNameGenerator())
                // Disk cache cap in bytes: 52428800 = 50 × 1024 × 1024, i.e. 50 MB.
                builder.diskCacheSize(52428800)
                // LIFO runs the most recently queued load first.
                builder.tasksProcessingOrder(QueueProcessingType.LIFO)
                builder.diskCache(diskCache)
                // This whole setup runs only when isInited on the shared instance returns false, so
                // later calls build nothing new.
                ImageLoader.getInstance().init(builder.build())
            }
        }
    }
}
