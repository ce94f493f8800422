/*
 * Wires the local database's devices and history DAOs into a LocalDataSource and wraps that source
 * in the DataRepository for the given context.
 */
package com.zendavel.videocall.util

import android.content.Context
import com.zendavel.videocall.data.source.DataRepository
import com.zendavel.videocall.data.source.local.LocalDataSource
import com.zendavel.videocall.data.source.local.VideoCallDatabase

object DataRepositoryProvider {
    /**
     * Provides a data repository.
     *
     * @return a data repository
     */
    fun provideRepository(context: Context): DataRepository {
        val database = VideoCallDatabase.getInstance(context)
        // Each call builds a new ExecutorPair, with its own disk thread, before passing it to
        // LocalDataSource.getInstance.
        return DataRepository.get(context, LocalDataSource.getInstance(ExecutorPair(),
                database.devicesDao(), database.historyDao()))
    }
}
