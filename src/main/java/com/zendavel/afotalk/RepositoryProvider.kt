/*
 * Builds a DeviceRepository from a remote data source and a local one backed by three DAOs from
 * the shared AfoTalkDatabase. Callers get whatever DeviceRepository.getInstance returns, but each
 * call still constructs a new RemoteDataSource.
 */
package com.zendavel.afotalk

import android.content.Context
import com.zendavel.afotalk.data.source.local.AfoTalkDatabase
import com.zendavel.afotalk.data.source.local.AfoTalkLocalDataSource
import com.zendavel.afotalk.data.source.remote.RemoteDataSource
import com.zendavel.afotalk.device.repository.DeviceRepository

object RepositoryProvider {

    @JvmStatic
    fun createRepository(context: Context): DeviceRepository {
        val remoteDataSource = RemoteDataSource(context)
        val database = AfoTalkDatabase.getInstance(context)
        val localDataSource = AfoTalkLocalDataSource.getInstance(database.getNotificationDao(), database.getAfobotDevicesDao(),
                                                                 database.getAfotalkDeviceDao())
        return DeviceRepository.getInstance(context, remoteDataSource, localDataSource)
    }
}
