package com.zendavel.videocall;

/**
 * Drawable resource ids that the call module reaches through a number. Each is pinned to this
 * number in res/values/public_videocall.xml, so R gives the same value.
 */
public final class DrawableIds {
    public static final int background_main_mask = 2131165696;
    public static final int background_subview_mask = 2131165697;
    public static final int camera_off = 2131165698;
    public static final int camera_on = 2131165699;
    public static final int ic_lens = 2131165700;
    public static final int ic_user_defaultpic_round_96 = 2131165701;
    public static final int joystick_bg_focus_down = 2131165702;
    public static final int joystick_bg_focus_left = 2131165703;
    public static final int joystick_bg_focus_right = 2131165704;
    public static final int joystick_bg_focus_up = 2131165705;
    public static final int joystick_default_l_bg = 2131165706;
    public static final int joystick_default_r_bg = 2131165707;
    public static final int mic_off = 2131165708;
    public static final int mic_on = 2131165709;
    public static final int system_ok = 2131165710;

    private DrawableIds() {
    }
}
