package com.zendavel.videocall;

/**
 * Color resource ids that the call module reaches through a number. Each is pinned to this number
 * in res/values/public_videocall.xml, so R gives the same value.
 */
public final class ColorIds {
    public static final int background_dark_transparent = 2131034624;

    private ColorIds() {
    }
}
