package com.zendavel.videocall;

/**
 * Dimension resource ids that the call module reaches through a number. Each is pinned to this
 * number in res/values/public_videocall.xml, so R gives the same value.
 */
public final class DimenIds {
    public static final int video_call_subview_avatar_diameter_large = 2131100160;

    private DimenIds() {
    }
}
