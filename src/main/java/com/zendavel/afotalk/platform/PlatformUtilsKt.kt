/*
 * Small helpers: a fixed media type string, a main-thread check that compares loopers, and an API
 * level check.
 */
package com.zendavel.afotalk.platform

import android.os.Build
import android.os.Looper

internal val mediaType = "medium"
    get() = field

 fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

 fun isJellyBeanMr1OrLater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
