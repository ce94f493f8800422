/*
 * Two named int constants, ring being exactly one above quiet_profiles.
 */
package com.zendavel.videocall;

public final class RawResourceIdConstants {
    public static final int quiet_profiles = 2131820544;
    public static final int ring = 2131820545;
}
