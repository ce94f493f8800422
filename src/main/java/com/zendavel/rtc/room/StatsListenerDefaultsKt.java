/*
 * Empty default bodies for two StatsListener callbacks; each ignores its arguments.
 */
package com.zendavel.rtc.room;

public final class StatsListenerDefaultsKt {
    public static void $default$onQualityLimitation(Listener.StatsListener listener, String reason) {
    }

    public static void $default$onTransportStats(Listener.StatsListener listener, TransportStats stats) {
    }
}
