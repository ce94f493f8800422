/*
 * Implements DataSource over the Room DAOs for devices and call history, running every DAO call on
 * the diskIO executor rather than the caller's thread. Reads then post their result to the
 * mainThread executor, so callbacks arrive on the main thread. Writes and deletes are only queued
 * and report nothing back. Saves try an insert first and treat a SQLiteConstraintException as "row
 * already stored", switching to an update. One shared instance is handed out by the companion's
 * getInstance, which keeps the executors and DAOs it was first given.
 */
package com.zendavel.videocall.data.source.local

import android.database.sqlite.SQLiteConstraintException
import com.zendavel.videocall.data.Device
import com.zendavel.videocall.data.History
import com.zendavel.videocall.data.source.DataSource
import com.zendavel.videocall.util.ErrorWithCode
import com.zendavel.videocall.util.ExecutorPair
import timber.log.Timber

/**
 * The constructor is private, so instances come only from getInstance.
 */
class LocalDataSource private constructor(private val appExecutors: ExecutorPair,
                                          private val devicesDao: DevicesDao,
                                          private val historyDao: HistoryDao) : DataSource {

    /**
     * A missing admin row is reported through onFailed with code 204, so onSuccess only ever
     * receives a non-null Device; getDeviceFromDb follows the same rule.
     */
    override fun getAdmin(deviceId: String, cb: DataSource.Callback<Device>) {
        appExecutors.diskIO.execute {
            val data = devicesDao.getAdmin(deviceId)
            appExecutors.mainThread.execute {
                if (data != null) {
                    cb.onSuccess(data)
                } else {
                    cb.onFailed(ErrorWithCode(204, "No Content"))
                }
            }
        }
    }

    override fun getLinkedHosts(deviceId: String, cb: DataSource.Callback<List<Device>>) {
        appExecutors.diskIO.execute {
            val data = devicesDao.getLinkedHosts()
            appExecutors.mainThread.execute {
                cb.onSuccess(data)
            }
        }
    }

    override fun getLinkedDevices(deviceId: String, cb: DataSource.Callback<List<Device>>) {
        appExecutors.diskIO.execute {
            val data = devicesDao.getLinkedDevices(deviceId)
            appExecutors.mainThread.execute {
                cb.onSuccess(data)
            }
        }
    }

    /**
     * Deletes by the host id and device id pair; the caller gets no completion signal and cannot
     * tell whether a row matched.
     */
    override fun deleteDevice(device: Device) {
        appExecutors.diskIO.execute { devicesDao.delete(device.hostDeviceId, device.deviceId) }
    }

    override fun getDeviceFromDb(hostDeviceid: String, deviceId: String, cb: DataSource.Callback<Device>) {
        appExecutors.diskIO.execute {
            val device = devicesDao.getDevice(hostDeviceid, deviceId)
            appExecutors.mainThread.execute {
                if (device != null) {
                    cb.onSuccess(device)
                } else {
                    cb.onFailed(ErrorWithCode(204, "No Content"))
                }
            }
        }
    }

    override fun deleteAllHistory() {
        appExecutors.diskIO.execute {
            historyDao.deleteAll()
        }
    }

    /**
     * The log runs on the caller's thread before the write is queued. truncate runs only after a
     * successful insert; when insert throws, the stored entry is rewritten from session, time,
     * partner, action and status, and truncate is skipped.
     */
    override fun saveHistory(history: History) {
        Timber.d("saveHistory $history")
        appExecutors.diskIO.execute {
            try {
                historyDao.insert(history)
                historyDao.truncate()
            } catch (e: SQLiteConstraintException) {
                // Entry already stored: update it instead
                historyDao.update(history.session, history.time,
                        history.partner, history.action, history.status)
            }
        }
    }

    override fun getHistory(cb: DataSource.Callback<List<History>>) {
        Timber.d("getHistory")
        appExecutors.diskIO.execute {
            val data = historyDao.getHistory()
            appExecutors.mainThread.execute {
                cb.onSuccess(data)
            }
        }
    }

    /**
     * The update rewrites every field except avatarGlobalETag, which is kept separately by
     * saveETag, so re-saving a device leaves its stored ETag as it was.
     */
    override fun saveDevice(device: Device) {
        appExecutors.diskIO.execute {
            try {
                devicesDao.insert(device)
            } catch (e: SQLiteConstraintException) {
                // Device already stored: update it instead
                devicesDao.update(device.hostDeviceId, device.deviceId, device.deviceCode,
                        device.displayName, device.deviceType, device.avatarGlobal,
                        device.avatarCn, device.state, device.role, device.createdAt,
                        device.updatedAt)
            }
        }
    }

    /**
     * Each device goes through saveDevice as its own disk task, so the list is not written in one
     * transaction; an empty list queues nothing.
     */
    override fun saveDevices(devices: List<Device>) {
        for (device in devices) {
            saveDevice(device)
        }
    }

    /**
     * Touches only the ETag column and matches on deviceId alone.
     */
    override fun saveETag(device: Device) {
        appExecutors.diskIO.execute {
            devicesDao.updateETag(device.deviceId, device.avatarGlobalETag)
        }
    }

    override fun getLinkedDevices(cb: DataSource.Callback<List<Device>>) {
        appExecutors.diskIO.execute {
            val data = devicesDao.getLinkedDevices()
            appExecutors.mainThread.execute {
                cb.onSuccess(data)
            }
        }
    }

    override fun getDeviceFromId(deviceId: String, cb: DataSource.Callback<Device>) {
        TODO("not implemented")
    }

    override fun getDeviceFromCode(deviceCode: String, cb: DataSource.Callback<Device>) {
        TODO("not implemented")
    }

    override fun deleteLinkedHost(hostDeviceId: String, deviceId: String,
                                  cb: DataSource.Callback<Unit>) {
        appExecutors.diskIO.execute {
            devicesDao.deleteLinkedHost(hostDeviceId)
            appExecutors.mainThread.execute {
                cb.onSuccess(Unit)
            }
        }
    }

    companion object {
        /**
         * Volatile makes the write done inside the lock visible to threads that read instance
         * without taking it.
         */
        @Volatile
        private var instance: LocalDataSource? = null

        /**
         * The next getInstance call then builds a fresh instance from the arguments it receives.
         */
        fun clearInstance() {
            instance = null
        }

        @JvmStatic
        fun getInstance(appExecutors: ExecutorPair, devicesDao: DevicesDao, historyDao: HistoryDao): LocalDataSource {
            // Double-checked locking: the outer check skips the lock once the instance is built,
            // and the inner check keeps two threads that both saw null from creating two
            // instances.
            if (instance == null) {
                synchronized(LocalDataSource::class.java) {
                    if (instance == null) {
                        instance = LocalDataSource(appExecutors, devicesDao, historyDao)
                    }
                }
            }
            return instance!!
        }
    }
}
