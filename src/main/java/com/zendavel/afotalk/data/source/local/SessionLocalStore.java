/*
 * Declares a store for session contacts whose lookups return RxJava Singles, while the state
 * change, removal, clear and bulk save are plain void calls that give the caller no completion
 * signal or result.
 */
package com.zendavel.afotalk.data.source.local;

import com.zendavel.afotalk.device.repository.NotificationInfo;

import io.reactivex.Single;

import java.util.List;

public interface SessionLocalStore {
    Single<NotificationInfo> getSessionContact();

    Single<Long> getSessionId(String deviceId);

    void setSessionState(boolean messageShouldConsume, String deviceId);

    void removeSessionContact(String deviceId);

    void clearSession();

    void saveSessionContacts(List<NotificationInfo> contacts);

    Single<List<NotificationInfo>> getSessionContacts();
}
