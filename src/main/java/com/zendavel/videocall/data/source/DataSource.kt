/*
 * A storage contract for linked devices and call history. Read methods deliver their result
 * through a Callback instead of returning it. Save and delete methods return nothing and report no
 * outcome to the caller.
 */
package com.zendavel.videocall.data.source

import com.zendavel.videocall.data.Device
import com.zendavel.videocall.data.History
import com.zendavel.videocall.util.ErrorWithCode

interface DataSource {
    /**
     * Carries the outcome of one request: onSuccess with the value, or onFailed with an
     * ErrorWithCode. Callback<Unit> is used where only completion matters.
     */
    interface Callback<T> {
        fun onSuccess(result: T)
        fun onFailed(throwable: ErrorWithCode)
    }

    // Device
    fun saveDevice(device: Device)
    fun saveDevices(devices: List<Device>)
	fun saveETag(device: Device)
    fun getDeviceFromCode(deviceCode: String, onGotData: Callback<Device>)
    fun getDeviceFromId(deviceId: String, onGotData: Callback<Device>)
    fun getLinkedDevices(hostDeviceId: String, onGotData: Callback<List<Device>>)
	fun getLinkedDevices(onGotData: Callback<List<Device>>)
	fun getLinkedHosts(deviceId: String, onGotData: Callback<List<Device>>)
	fun deleteLinkedHost(host: String, deviceId: String, onGotData: Callback<Unit>)
	fun getAdmin(hostDeviceId: String, onGotData: Callback<Device>)
	fun getDeviceFromDb(hostDeviceId: String, deviceId: String, onGotData: Callback<Device>)
	fun deleteDevice(device: Device)

    // History
    fun getHistory(cb: Callback<List<History>>)
    fun deleteAllHistory()
    fun saveHistory(history: History)
}
