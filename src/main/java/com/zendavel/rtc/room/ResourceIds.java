package com.zendavel.rtc.room;

/**
 * Hard-coded resource IDs.
 */
final public class ResourceIds {
    /**
     * A static final int is inlined into callers at compile time, so changing it needs a full
     * rebuild.
     */
    public static final int preferences = 2132082690;
}
