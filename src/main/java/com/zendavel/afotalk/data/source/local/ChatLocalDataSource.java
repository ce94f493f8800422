package com.zendavel.afotalk.data.source.local;

import com.zendavel.afotalk.data.source.local.device.AfobotDeviceInfo;
import com.zendavel.afotalk.data.source.local.device.AfotalkDeviceInfo;
import com.zendavel.afotalk.device.repository.NotificationInfo;

import e.c.b_2;

import io.reactivex.Single;

import java.util.List;

/**
 * Contract for the local contact, summary and chat-contact store. Reads return a Single; writes
 * return b_2.
 */
public interface ChatLocalDataSource {
    Single<AfobotDeviceInfo> getContactSummary(String afobotDeviceId);

    Single<AfotalkDeviceInfo> getContactByDevice(String deviceCode);

    Single<AfotalkDeviceInfo> getContact(String deviceId);

    Single<Long> getLatestId(String afobotDeviceId);

    Single<List<NotificationInfo>> getChatContacts();

    Single<List<AfobotDeviceInfo>> getContactSummaries();

    Single<NotificationInfo> getCurrentChatContact();

    b_2 setOnlineStatus(boolean online, String deviceId);

    b_2 saveContactSummaries(List<AfobotDeviceInfo> contacts);

    b_2 saveChatContacts(List<NotificationInfo> contacts);

    b_2 saveContacts(List<AfotalkDeviceInfo> contacts);

    b_2 updateContactStatus(String deviceId, String status);

    /**
     * All five parameters are Strings, so the compiler cannot catch swapped arguments. deviceType
     * comes before deviceId here and in insertPairing.
     */
    b_2 insertContactRecord(String deviceType, String deviceId, String displayName, String role, String status);

    b_2 insertPairing(String deviceType, String deviceId);

    b_2 clearContacts();

    b_2 removeContact(String deviceId);

    b_2 removePairing(String deviceType, String deviceIds);

    Single<List<AfotalkDeviceInfo>> getContactList(String afobotDeviceId);

    b_2 removeContactsByAfobot(String afobotDeviceId);
}
