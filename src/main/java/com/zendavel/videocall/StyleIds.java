package com.zendavel.videocall;

/**
 * Style resource ids that the call module reaches through a number. Each is pinned to this number
 * in res/values/public_videocall.xml, so R gives the same value.
 */
public final class StyleIds {
    public static final int AppCompat_Dialog = 2131952640;

    private StyleIds() {
    }
}
