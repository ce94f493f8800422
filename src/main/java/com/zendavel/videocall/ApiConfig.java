package com.zendavel.videocall;

import app.peer.Environment2;

/**
 * The peer site as the call module reads it: its type (getSiteType) and the base URL of its API.
 */
public class ApiConfig extends Environment2 {
    /**
     * The same base URL the peer requests go to.
     */
    public static String getBaseUrl() {
        return isRelease() ? getDefaultBaseUrl() : getApiBaseUrl();
    }
}
