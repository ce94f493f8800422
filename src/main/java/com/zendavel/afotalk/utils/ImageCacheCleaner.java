package com.zendavel.afotalk.utils;

/**
 * Removes an image url from the image loader's disk and memory caches.
 */
public class ImageCacheCleaner {

    /**
     * Both caches are fetched once, when this class is first loaded.
     */
    private static c.g.a.a.a.a memoryCache = c.g.a.b.d_2.g().f();
    private static c.g.a.a.b.a diskCache = c.g.a.b.d_2.g().h();

    public static void removeCached(String url) {
        // Null or empty urls are ignored; otherwise the entry is removed from both disk and
        // memory.
        if(url != null && url.length() > 0) {
            c.g.a.c.e_2.c(url, diskCache);
            c.g.a.c.a.b(url, memoryCache);
        }
    }
}
