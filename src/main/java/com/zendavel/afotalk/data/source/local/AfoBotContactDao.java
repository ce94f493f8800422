/*
 * Data access for stored AfobotDeviceInfo contacts. Reads come back as RxJava Single values, while
 * deletes, inserts, saves and status updates return nothing.
 */
package com.zendavel.afotalk.data.source.local;

import com.zendavel.afotalk.data.source.local.device.AfobotDeviceInfo;

import io.reactivex.Single;

import java.util.List;

public interface AfoBotContactDao {
    void deleteAll();

    void updateStatus(String key, String value);

    void insertContact(String first, String second, String third, String fourth, String fifth);

    Single<List<AfobotDeviceInfo>> getAllContacts();

    Single<AfobotDeviceInfo> getContact(String key);

    void deleteContact(String key);

    void saveContact(AfobotDeviceInfo afobotDeviceInfo);
}
