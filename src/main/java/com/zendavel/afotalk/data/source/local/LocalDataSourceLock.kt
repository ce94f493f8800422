package com.zendavel.afotalk.data.source.local

/**
 * The lock the local data source singleton is created under.
 */
object LocalDataSourceLock {
    val lock = Any()
}
