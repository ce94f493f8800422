/*
 * Both cache handles are read from the ImageLoader singleton once, when this class is first
 * loaded, and reused on every call.
 */
package com.zendavel.afotalk.utils;

/**
 * Removes an image url from the image loader's disk and memory caches.
 */
public class ImageCacheCleaner {

    /**
     * Holds the loader's disk cache, which removeCached passes to DiskCacheUtils.
     */
    private static com.nostra13.universalimageloader.cache.disc.DiskCache memoryCache = com.nostra13.universalimageloader.core.ImageLoader.getInstance().getDiskCache();
    /**
     * Holds the loader's memory cache, which removeCached passes to MemoryCacheUtils.
     */
    private static com.nostra13.universalimageloader.cache.memory.MemoryCache diskCache = com.nostra13.universalimageloader.core.ImageLoader.getInstance().getMemoryCache();

    public static void removeCached(String url) {
        // Null or empty urls are ignored and no cache is touched.
        if(url != null && url.length() > 0) {
            com.nostra13.universalimageloader.utils.MemoryCacheUtils.removeFromCache(url, diskCache);
            com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache(url, memoryCache);
        }
    }
}
