package com.zendavel.afotalk.data.source.local;

import com.zendavel.afotalk.data.source.local.device.AfobotDeviceInfo;

import e.c.u;

import java.util.List;

public interface AfobotContactDao {
    void deleteAll();

    void updateValue(String key, String value);

    /**
     * The five arguments are all plain strings, so callers must keep the declared order.
     */
    void updateDevice(String first, String second, String third, String fourth, String fifth);

    u<List<AfobotDeviceInfo>> getAll();

    u<AfobotDeviceInfo> get(String key);

    void delete(String key);

    void save(AfobotDeviceInfo afobotDeviceInfo);
}
