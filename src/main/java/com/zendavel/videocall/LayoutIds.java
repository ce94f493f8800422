package com.zendavel.videocall;

/**
 * Layout resource ids that the call module reaches through a number (binder mapper, bindings,
 * dialogs). Each is pinned to this number in res/values/public_videocall.xml, so R gives the same
 * value.
 */
public final class LayoutIds {
    public static final int activity_calling = 2131493120;
    public static final int dialog_bot_near = 2131493121;
    public static final int dialog_screenshot = 2131493122;
    public static final int fragment_incoming_call = 2131493123;
    public static final int fragment_invite = 2131493124;
    public static final int fragment_outgoing_call = 2131493125;
    public static final int fragment_outgoing_peek = 2131493126;
    public static final int fragment_peek = 2131493127;
    public static final int fragment_peer_view = 2131493128;
    public static final int fragment_stats = 2131493129;
    public static final int fragment_video_call = 2131493130;
    public static final int item_invite = 2131493131;

    private LayoutIds() {
    }
}
