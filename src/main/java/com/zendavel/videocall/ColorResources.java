package com.zendavel.videocall;

/**
 * Text color resource ids that the call module reaches through a number. Each is pinned to this
 * number in res/values/public_videocall.xml, so R gives the same value.
 */
public final class ColorResources {
    public static final int textColorPrimary = 2131034625;

    private ColorResources() {
    }
}
