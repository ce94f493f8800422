/*
 * Declares the asynchronous operations on locally kept contacts, afobot-device summaries and chat
 * contacts (NotificationInfo). Lookups are keyed by an afobot device id, a device id or a device
 * code. Writes cover whole-list saves, single-field updates, and removals by contact, pairing,
 * afobot device or notification message id.
 */
package com.zendavel.afotalk.data.source.local;

import com.zendavel.afotalk.data.source.local.device.AfobotDeviceInfo;
import com.zendavel.afotalk.data.source.local.device.AfotalkDeviceInfo;
import com.zendavel.afotalk.device.repository.NotificationInfo;

import io.reactivex.Completable;

import io.reactivex.Single;

import java.util.List;

/**
 * Contract for the local contact, summary and chat-contact store. Reads return a Single; writes
 * return Completable.
 */
public interface ChatLocalDataSource {
    Single<AfobotDeviceInfo> getContactSummary(String afobotDeviceId);

    Single<AfotalkDeviceInfo> getContactByDevice(String deviceCode);

    Single<AfotalkDeviceInfo> getContact(String deviceId);

    Single<Long> getLatestId(String afobotDeviceId);

    Single<List<NotificationInfo>> getChatContacts();

    Single<List<AfobotDeviceInfo>> getContactSummaries();

    Single<NotificationInfo> getCurrentChatContact();

    /**
     * The flag comes before the key here, unlike the other updates, which take the device id
     * first.
     */
    Completable setOnlineStatus(boolean online, String deviceId);

    Completable saveContactSummaries(List<AfobotDeviceInfo> contacts);

    Completable saveChatContacts(List<NotificationInfo> contacts);

    Completable saveContacts(List<AfotalkDeviceInfo> contacts);

    Completable updateContactStatus(String deviceId, String status);

    /**
     * All five arguments are Strings in the order type, id, display name, role, status, so swapped
     * arguments still compile and callers must keep this order.
     */
    Completable insertContactRecord(String deviceType, String deviceId, String displayName, String role, String status);

    Completable insertPairing(String deviceType, String deviceId);

    Completable clearContacts();

    Completable removeContact(String deviceId);

    Completable removePairing(String deviceType, String deviceIds);

    Single<List<AfotalkDeviceInfo>> getContactList(String afobotDeviceId);

    Completable removeContactsByAfobot(String afobotDeviceId);

    Completable removeNotification(String messageId);
}
