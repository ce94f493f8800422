package com.zendavel.videocall;

// Resource ids of the preference and badge XML resources.
public final class StyleResources {

    /**
     * These ids run one apart, from 2132082690 to 2132082696, and none equals an id in
     * StringResources.
     */
    public static final int preferences = 2132082690;

    public static final int settings = 2132082691;

    public static final int standalone_badge = 2132082692;

    public static final int standalone_badge_gravity_bottom_end = 2132082693;

    public static final int standalone_badge_gravity_bottom_start = 2132082694;

    public static final int standalone_badge_gravity_top_start = 2132082695;

    public static final int standalone_badge_offset = 2132082696;
    /**
     * The window animations of the invite dialog.
     */
    public static final int InviteDialog = 2131952641;
}
