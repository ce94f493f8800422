/*
 * Declares storage operations for AfotalkDeviceInfo records. Reads by device id, device code or
 * device type return RxJava Single values. Void methods insert a record, update its avatar etag,
 * its token or its profile and online fields, or delete one device id or every record.
 */
package com.zendavel.afotalk.data.source.local;

import com.zendavel.afotalk.data.source.local.device.AfotalkDeviceInfo;

import io.reactivex.Single;

import java.util.List;

public interface AfobotDeviceDao {

    Single<AfotalkDeviceInfo> getByDeviceId(String deviceId);

    Single<List<AfotalkDeviceInfo>> getAllByDeviceType(String deviceType);

    Single<AfotalkDeviceInfo> getByDeviceCode(String deviceCode);

    void deleteByDeviceId(String deviceId);

    void insert(AfotalkDeviceInfo info);

    void updateAvatarEtag(String deviceId, String etag);

    void updateDeviceToken(String deviceId, String deviceToken);

    void updateDevice(String deviceId, String deviceName, String displayName,
                      String deviceType, String modelName, String avatarGlobal,
                      String avatarCn, boolean isOnline);

    void deleteAll();

}
