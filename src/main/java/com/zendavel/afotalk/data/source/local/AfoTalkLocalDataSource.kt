/*
 * Implements ChatLocalDataSource as a thin layer over three Room DAOs and exposes each DAO call as
 * an RxJava Single or Completable. Reads return the DAO's Single directly, while writes are
 * wrapped in Completable.fromAction, so they run only on subscription and on whatever scheduler
 * the caller picks. One instance is shared per process through double-checked creation, and
 * getInstance ignores its arguments once that instance exists. Two bulk saves fall back to a
 * second DAO call when the first one throws, and the clear and remove methods touch several tables
 * in sequence.
 */
package com.zendavel.afotalk.data.source.local

import com.zendavel.afotalk.data.source.local.device.AfobotDeviceInfo
import com.zendavel.afotalk.data.source.local.device.AfotalkDeviceInfo
import com.zendavel.afotalk.device.repository.NotificationInfo
import io.reactivex.Single
import io.reactivex.Completable

class AfoTalkLocalDataSource private constructor(
    private val notificationDao: SessionLocalStore,
    private val afobotDevicesDao: AfoBotContactDao,
        private val afotalkDeviceDao: AfobotDeviceDao)
    :ChatLocalDataSource {

    companion object {
        /**
         * Volatile lets the unlocked first read in getInstance see an instance published by
         * another thread.
         */
        @Volatile
        private var instance: AfoTalkLocalDataSource? = null

        fun getInstance(notificationDao: SessionLocalStore,
                        afobotDevicesDao: AfoBotContactDao,
                        afotalkDeviceDao: AfobotDeviceDao)
                : AfoTalkLocalDataSource {
            // The second null check inside the lock stops two threads that both saw null from
            // building two instances.
            return instance ?: synchronized(lock = LocalDataSourceLock.lock) {
                instance ?: AfoTalkLocalDataSource(notificationDao,
                        afobotDevicesDao, afotalkDeviceDao).also { instance = it }
            }
        }
    }

    /**
     * Only updateDeviceToken is called here, with the two ids in the order given.
     */
    override fun insertPairing(afobotDeviceId: String, deviceId: String): Completable
            = Completable.fromAction {
            afotalkDeviceDao.updateDeviceToken(afobotDeviceId, deviceId)
    }

    override fun getLatestId(deviceId: String): Single<Long>
            = notificationDao.getSessionId(deviceId)

    override fun getContact(deviceId: String): Single<AfotalkDeviceInfo>
            = afotalkDeviceDao.getByDeviceId(deviceId)

    override fun saveChatContacts(notificationInfos: List<NotificationInfo>): Completable
            = Completable.fromAction {
        notificationDao.saveSessionContacts(notificationInfos)
    }

    override fun getContactList(afobotDeviceId: String): Single<List<AfotalkDeviceInfo>>
            = afotalkDeviceDao.getAllByDeviceType(afobotDeviceId)

    override fun removeNotification(messageId: String): Completable
        = Completable.fromAction { notificationDao.removeSessionContact(messageId) }

    override fun getContactByDevice(deviceId: String): Single<AfotalkDeviceInfo>
            = afotalkDeviceDao.getByDeviceCode(deviceId)

    override fun getCurrentChatContact(): Single<NotificationInfo>
            = notificationDao.getSessionContact()

    override fun insertContactRecord(deviceId: String, deviceTolen: String,
                                     displayName: String, avatarGlobal: String,
                                     avatarCn: String): Completable
            = Completable.fromAction { afobotDevicesDao.insertContact(deviceId, deviceTolen, displayName,
                avatarGlobal, avatarCn) }

    override fun getContactSummaries(): Single<List<AfobotDeviceInfo>>
            = afobotDevicesDao.getAllContacts()

    override fun getChatContacts(): Single<List<NotificationInfo>>
            = notificationDao.getSessionContacts()

    override fun getContactSummary(deviceId: String): Single<AfobotDeviceInfo>
            = afobotDevicesDao.getContact(deviceId)

    override fun saveContacts(afobotMembers: List<AfotalkDeviceInfo>): Completable = Completable.fromAction {
        for (c in afobotMembers) {
            // Only members that are accepted or admins are stored
            if (c.status != "ok" && c.role != "admin"){
                // For example, status "pending" with role "admin" is kept, while status "pending"
                // with role "member" is skipped.
                continue
            }
            // Any exception from insert sends this member to updateDevice instead; if updateDevice
            // also throws, the loop stops and the Completable errors, leaving the members after it
            // unsaved.
            try {
                afotalkDeviceDao.insert(c)
            } catch (ex: Exception) {
                afotalkDeviceDao.updateDevice(c.afobotDeviceId, c.deviceId,
                    c.displayName, c.role, c.status, c.avatarGlobal, c.avatarCn, c.isOnline)
            }
        }
    }

    override fun updateContactStatus(deviceId: String, etag: String): Completable
            = Completable.fromAction { afobotDevicesDao.updateStatus(deviceId, etag) }

    /**
     * The three deletes run in order inside one action, so a throw from one skips the rest and
     * fails the Completable.
     */
    override fun clearContacts(): Completable = Completable.fromAction {
        notificationDao.clearSession()
        afobotDevicesDao.deleteAll()
        afotalkDeviceDao.deleteAll()
    }

    /**
     * Only updateAvatarEtag is called; no row is deleted.
     */
    override fun removePairing(deviceId: String, etag: String): Completable
            = Completable.fromAction { afotalkDeviceDao.updateAvatarEtag(deviceId, etag) }

    override fun setOnlineStatus(reading: Boolean, messageId: String): Completable
            = Completable.fromAction { notificationDao.setSessionState(reading, messageId) }

    override fun saveContactSummaries(afobotDevices: List<AfobotDeviceInfo>): Completable = Completable.fromAction {
        for (c in afobotDevices) {
            // This mirrors saveContacts in reverse: saveContact is tried first, and on any
            // exception insertContact writes just the id, token, name and avatar fields.
            try {
                afobotDevicesDao.saveContact(c)
            } catch (ex: Exception) {
                afobotDevicesDao.insertContact(c.deviceId, c.deviceToken, c.displayName,
                    c.avatarGlobal, c.avatarCn)
            }
        }
    }

    override fun removeContactsByAfobot(afobotDeviceId: String): Completable
            = Completable.fromAction { afotalkDeviceDao.deleteByDeviceId(afobotDeviceId) }

    /**
     * andThen starts the device-table delete only after the contact delete completes without
     * error, so a failure in the first leaves the device rows in place.
     */
    override fun removeContact(afobotDeviceId: String): Completable
         = Completable.fromAction { afobotDevicesDao.deleteContact(afobotDeviceId) }.andThen(Completable.fromAction {
            afotalkDeviceDao.deleteByDeviceId(afobotDeviceId)
    })
}
