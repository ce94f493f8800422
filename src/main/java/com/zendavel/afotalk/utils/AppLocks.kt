package com.zendavel.afotalk.utils

/**
 * The lock the process-wide preference stores are created under.
 */
object AppLocks {
    val lock = Any()
}
