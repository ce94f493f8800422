package com.zendavel.afotalk.utils

import android.content.Context
import c.g.a.b.d_2
import java.io.File

class ImageLoaderHelper {
    companion object ImageLoaderCompanion {
        fun initialize(context: Context) {
            val instance = d_2.g()
            if (!instance.j()) {
                //開始建立
                val cacheFile: File = c.g.a.c.f_2.a(context)
                val diskCache = c.g.a.a.a.b.b_2(cacheFile, 300L)

                // Create global configuration and initialize ImageLoader with this configuration
                val builder = c.g.a.b.e_2.b_2(context)
                builder.A(3)
                builder.u()
                builder.w(c.g.a.a.a.c.c_2())
                builder.x(52428800)
                builder.z(c.g.a.b.j.g_2.LIFO)
                builder.v(diskCache)
                // This whole setup runs only when j() on the shared instance returns false, so
                // later calls build nothing new.
                d_2.g().i(builder.t())
            }
        }
    }
}
