/*
 * Room queries over the linked_devices table, where each row links a deviceId to a hostDeviceId.
 * Room generates the implementation. The delete queries skip rows whose deviceId equals their
 * hostDeviceId, so those rows survive every delete here.
 */
package com.zendavel.videocall.data.source.local

import android.database.Cursor
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.zendavel.videocall.data.Device

@Dao
interface DevicesDao {
    @Query("SELECT * FROM linked_devices")
    fun getLinkedDevices(): List<Device>

    /**
     * IN with a single bound value acts as equality; a null argument matches no rows, because SQL
     * comparisons with NULL are never true.
     */
    @Query("SELECT * FROM linked_devices WHERE hostDeviceId IN (:deviceId)")
    fun getLinkedDevices(deviceId: String?): List<Device>

    /**
     * Only five columns are selected, so the other Device fields are not filled from the row.
     */
    @Query("SELECT host, hostDeviceId, deviceCode, displayName, deviceType from linked_devices WHERE isAdmin == 1 AND deviceId != hostDeviceId ")
    fun getLinkedHosts(): List<Device>

    /**
     * LIMIT 1 keeps at most one row; the result is null when nothing matches.
     */
    @Query("SELECT * FROM linked_devices WHERE hostDeviceId IN (:hostDeviceId) AND deviceId IN (:deviceId) LIMIT 1")
    fun getDevice(hostDeviceId: String?, deviceId: String?): Device?

    @Insert
    fun insert(device: Device?)

    @Query("DELETE FROM linked_devices WHERE deviceId != hostDeviceId AND host IN (:host)")
    fun deleteLinkedHost(host: String?)

    /**
     * Matches on deviceId alone, so the same device is rewritten under every host it is linked to.
     */
    @Query("UPDATE linked_devices SET host = (:host), deviceCode = (:deviceCode), displayName = (:displayName), deviceType = (:deviceType), avatarGlobal = (:avatarGlobal), avatarCn = (:avatarCn), state = (:state), role = (:role), createdAt = (:createdAt), updatedAt = (:updatedAt) WHERE deviceId IN (:deviceId)")
    fun update(host: String?, deviceId: String?, deviceCode: String?, displayName: String?, deviceType: String?, avatarGlobal: String?, avatarCn: String?, state: String?, role: String?, createdAt: String?, updatedAt: String?)

    /**
     * Clears the stored avatar while recording the new tag.
     */
    @Query("UPDATE linked_devices SET avatarGlobal = null, avatarGlobalETag = (:avatarGlobalETag) WHERE deviceId IN (:deviceId)")
    fun updateETag(deviceId: String?, avatarGlobalETag: String?)

    @Query("DELETE FROM linked_devices WHERE deviceId != hostDeviceId AND hostDeviceId IN (:hostDeviceId) AND deviceId IN (:deviceId)")
    fun delete(hostDeviceId: String?, deviceId: String?)

    /**
     * role defaults to "admin"; if several rows match, only one Device comes back.
     */
    @Query("SELECT * FROM linked_devices WHERE hostDeviceId IN (:hostDeviceId) AND role IN (:role)")
	fun getAdmin(hostDeviceId: String?, role: String? = "admin"): Device?

    @Query("SELECT * FROM linked_devices")
	abstract fun selectAll(): Cursor?
}
