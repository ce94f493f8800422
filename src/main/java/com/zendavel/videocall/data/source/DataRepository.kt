/*
 * A process-wide singleton that forwards device and call-history requests to one DataSource. get()
 * builds the instance once, using the application context and the source from that first call.
 * Later calls return the same object and ignore their arguments until clear() resets it. Host
 * lookup and host deletion first read this device's id from AppPreferences, then delegate. The
 * other methods pass their arguments straight through, and read results reach the caller through
 * its Callback.
 */
package com.zendavel.videocall.data.source

import android.content.Context
import com.zendavel.videocall.data.Device
import com.zendavel.videocall.data.History
import com.zendavel.videocall.util.AppPreferences
import com.zendavel.videocall.util.ErrorWithCode

class DataRepository private constructor(private val context: Context, private val local: DataSource) {

    companion object {
        private var instance: DataRepository? = null

        @JvmStatic
        fun clear() {
            // After this, the next get() builds a new repository from the arguments it is given.
            instance = null
        }

        @JvmStatic
        fun get(context: Context, localDataSource: DataSource): DataRepository {
            var ret = instance

            if (ret == null) {
				// Holding the application context rather than the given one keeps a long-lived
				// singleton from retaining an Activity.
				ret = DataRepository(context!!.applicationContext, localDataSource)
                instance = ret
            }
            return ret
        }
    }

    private fun getLinkedDevicesFromLocal(cb: DataSource.Callback<List<Device>>) {
		local.getLinkedDevices(cb)
    }

    private fun getLinkedDevicesFromLocal(deviceId: String, cb: DataSource.Callback<List<Device>>) {
        local.getLinkedDevices(deviceId, object : DataSource.Callback<List<Device>> {
            override fun onSuccess(devices: List<Device>) {
                cb.onSuccess(devices)
            }

            override fun onFailed(error: ErrorWithCode) {
                cb.onFailed(error)
            }
        })
    }

    fun saveDevices(devices: List<Device>) {
        local.saveDevices(devices)
    }

    fun getHistory(cb: DataSource.Callback<List<History>>) {
        local.getHistory(cb)
    }

    fun deleteDevice(device: Device) {
        local!!.deleteDevice(device)
    }

    fun deleteAllHistory() {
        local!!.deleteAllHistory()
    }

    fun saveHistory(history: History) {
        local!!.saveHistory(history)
    }

    fun getLinkedDevices(cb: DataSource.Callback<List<Device>>) {
        getLinkedDevicesFromLocal(cb)
    }

    fun getLinkedDevices(deviceId: String, cb: DataSource.Callback<List<Device>>) {
        getLinkedDevicesFromLocal(deviceId, cb)
    }

    fun getLinkedHosts(cb: DataSource.Callback<List<Device>>) {
		// The caller does not pass the device id; it always comes from the stored preferences.
		val deviceId = AppPreferences.getInstance(context!!).deviceId
        local!!.getLinkedHosts(deviceId, object : DataSource.Callback<List<Device>> {
            override fun onSuccess(devices: List<Device>) {
                cb.onSuccess(devices)
            }

            override fun onFailed(error: ErrorWithCode) {
                cb.onFailed(error)
            }
        })
    }

    fun deleteLinkedHostFromDb(host: String, cb: DataSource.Callback<Unit>) {
		// Same preference lookup as getLinkedHosts, so the deletion is tied to this device's id.
		val deviceId = AppPreferences.getInstance(context!!).deviceId
        local!!.deleteLinkedHost(host, deviceId, cb)
    }

    fun saveETag(device: Device) {
        local!!.saveETag(device)
    }

    fun getDeviceFromDb(hostDeviceId: String, deviceId: String, cb: DataSource.Callback<Device>) {
        local!!.getDeviceFromDb(hostDeviceId, deviceId, cb)
    }
}
