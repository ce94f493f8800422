/*
 * Holds named int constants that other code uses in place of raw numbers. Every field is a public
 * static final int set from a literal, so it is a compile-time constant. The Java compiler copies
 * each use into the calling class, so a changed value here reaches other classes only once they
 * are compiled again. The names run in character-code order and the values rise strictly down the
 * list, so no two fields share a value. The class keeps no state and has no behavior beyond these
 * fields.
 */
package com.zendavel.videocall;

/**
 * Every member is static, so callers read a field as ViewIdConstants.name and never need an
 * instance. Because the class is final, no subclass can declare fields that hide these names.
 */
public final class ViewIdConstants {
    /**
     * Uppercase names sort ahead of every lowercase name by character code. That is why BOTTOM_END
     * through TOP_START open the list, and their values, 2131296257 to 2131296282, are also the
     * smallest in the class.
     */
    public static final int BOTTOM_END = 2131296257;
    public static final int BOTTOM_START = 2131296258;
    /**
     * Values skip numbers freely. BOTTOM_START is 2131296258 and NO_DEBUG is 2131296270, a gap of
     * 12 with no field between them. Code should therefore name each constant rather than compute
     * one from another by adding an offset.
     */
    public static final int NO_DEBUG = 2131296270;
    public static final int SHOW_ALL = 2131296275;
    public static final int SHOW_PATH = 2131296276;
    public static final int SHOW_PROGRESS = 2131296277;
    public static final int TOP_END = 2131296281;
    public static final int TOP_START = 2131296282;
    /**
     * The lowercase names start here. accelerate, at 2131296286, carries on the rising sequence
     * from TOP_START at 2131296282, so the whole class forms one ascending run.
     */
    public static final int accelerate = 2131296286;
    public static final int accessibility_action_clickable_span = 2131296287;
    /**
     * The numbered accessibility_custom_action fields sort as text, not as numbers: _1 is followed
     * by _10 through _19, and only then by _2. As a result the suffix does not track the value: _2
     * is 2131296300 while _10 is 2131296290. Code that maps an index to one of these fields needs
     * an explicit table of the fields, not a base value plus the index.
     */
    public static final int accessibility_custom_action_0 = 2131296288;
    public static final int accessibility_custom_action_1 = 2131296289;
    public static final int accessibility_custom_action_10 = 2131296290;
    public static final int accessibility_custom_action_11 = 2131296291;
    public static final int accessibility_custom_action_12 = 2131296292;
    public static final int accessibility_custom_action_13 = 2131296293;
    public static final int accessibility_custom_action_14 = 2131296294;
    public static final int accessibility_custom_action_15 = 2131296295;
    public static final int accessibility_custom_action_16 = 2131296296;
    public static final int accessibility_custom_action_17 = 2131296297;
    public static final int accessibility_custom_action_18 = 2131296298;
    public static final int accessibility_custom_action_19 = 2131296299;
    /**
     * A traced check of that order: _19 holds 2131296299 and _2 holds 2131296300. So _2 sits one
     * above _19, not one above _1, which holds 2131296289.
     */
    public static final int accessibility_custom_action_2 = 2131296300;
    public static final int accessibility_custom_action_20 = 2131296301;
    public static final int accessibility_custom_action_21 = 2131296302;
    public static final int accessibility_custom_action_22 = 2131296303;
    public static final int accessibility_custom_action_23 = 2131296304;
    public static final int accessibility_custom_action_24 = 2131296305;
    public static final int accessibility_custom_action_25 = 2131296306;
    public static final int accessibility_custom_action_26 = 2131296307;
    public static final int accessibility_custom_action_27 = 2131296308;
    public static final int accessibility_custom_action_28 = 2131296309;
    public static final int accessibility_custom_action_29 = 2131296310;
    public static final int accessibility_custom_action_3 = 2131296311;
    public static final int accessibility_custom_action_30 = 2131296312;
    public static final int accessibility_custom_action_31 = 2131296313;
    public static final int accessibility_custom_action_4 = 2131296314;
    public static final int accessibility_custom_action_5 = 2131296315;
    public static final int accessibility_custom_action_6 = 2131296316;
    public static final int accessibility_custom_action_7 = 2131296317;
    public static final int accessibility_custom_action_8 = 2131296318;
    /**
     * The 32 custom action fields fill 2131296288 to 2131296319 with no gaps. The highest value
     * belongs to _9, not _31, which holds 2131296313.
     */
    public static final int accessibility_custom_action_9 = 2131296319;
    /**
     * action0 is 2131296321, so 2131296320 is skipped. Neighbouring values are not a sign that two
     * fields are linked.
     */
    public static final int action0 = 2131296321;
    public static final int action_bar = 2131296322;
    public static final int action_bar_activity_content = 2131296323;
    public static final int action_bar_container = 2131296324;
    public static final int action_bar_root = 2131296325;
    public static final int action_bar_spinner = 2131296326;
    public static final int action_bar_subtitle = 2131296327;
    public static final int action_bar_title = 2131296328;
    public static final int action_container = 2131296329;
    public static final int action_context_bar = 2131296330;
    public static final int action_divider = 2131296331;
    public static final int action_image = 2131296332;
    /**
     * This field's name contains the names incoming_call_nav_id and video_call_nav_id. Both are
     * separate fields of this class, holding 2131296671 and 2131297021. Each of the three gets its
     * own literal, and none is derived from the others.
     */
    public static final int action_incoming_call_nav_id_to_video_call_nav_id = 2131296333;
    public static final int action_menu_divider = 2131296334;
    public static final int action_menu_presenter = 2131296335;
    public static final int action_mode_bar = 2131296336;
    public static final int action_mode_bar_stub = 2131296337;
    public static final int action_mode_close_button = 2131296338;
    /**
     * This field also has its own literal. Its value, 2131296339, is unrelated to
     * outgoing_call_nav_id at 2131296788 and to video_call_nav_id at 2131297021, even though its
     * name contains both.
     */
    public static final int action_outgoing_call_nav_id_to_video_call_nav_id = 2131296339;
    public static final int action_text = 2131296340;
    public static final int actions = 2131296341;
    public static final int activity_calling_navigation_host = 2131296342;
    public static final int activity_chooser_view_content = 2131296343;
    /**
     * add is 2131296345 and the next field, alertTitle, is 2131296379. That jump of 34 is the
     * widest run of unused numbers up to this point in the list.
     */
    public static final int add = 2131296345;
    public static final int alertTitle = 2131296379;
    public static final int aligned = 2131296380;
    public static final int always = 2131296382;
    public static final int animateToEnd = 2131296383;
    public static final int animateToStart = 2131296384;
    public static final int asConfigured = 2131296386;
    public static final int async = 2131296387;
    public static final int auto = 2131296388;
    public static final int autoComplete = 2131296389;
    public static final int autoCompleteToEnd = 2131296390;
    public static final int autoCompleteToStart = 2131296391;
    public static final int baseline = 2131296394;
    public static final int beginning = 2131296396;
    public static final int blocking = 2131296397;
    public static final int bottom = 2131296399;
    public static final int bounce = 2131296404;
    public static final int buttonPanel = 2131296406;
    /**
     * NavigationIdConstants has a field with this same name that holds 2131689472, while this one
     * holds 2131296412. The two are different ints, so taking the field from the other class
     * changes the value passed on.
     */
    public static final int calling_navigation_graph = 2131296412;
    public static final int cancel_action = 2131296414;
    public static final int cancel_button = 2131296415;
    public static final int center = 2131296416;
    public static final int chain = 2131296421;
    public static final int checkbox = 2131296423;
    public static final int checked = 2131296425;
    public static final int chip = 2131296426;
    /**
     * chip, chip1, chip2, chip3 and chip_group hold consecutive values from 2131296426 to
     * 2131296430. The digits sort before '_' by character code, which is why chip_group comes
     * last.
     */
    public static final int chip1 = 2131296427;
    public static final int chip2 = 2131296428;
    public static final int chip3 = 2131296429;
    public static final int chip_group = 2131296430;
    public static final int chronometer = 2131296431;
    public static final int clear_text = 2131296432;
    public static final int collapseActionView = 2131296435;
    public static final int confirm_button = 2131296438;
    /**
     * constraintLayout, constraintLayout2 and constraintLayout3 are three independent constants at
     * 2131296439, 2131296440 and 2131296441. The trailing digit is only part of the name.
     */
    public static final int constraintLayout = 2131296439;
    public static final int constraintLayout2 = 2131296440;
    public static final int constraintLayout3 = 2131296441;
    public static final int container = 2131296446;
    public static final int content = 2131296447;
    public static final int contentFrame = 2131296448;
    public static final int contentPanel = 2131296449;
    public static final int coordinator = 2131296453;
    public static final int cos = 2131296454;
    public static final int count = 2131296455;
    public static final int current = 2131296465;
    public static final int custom = 2131296466;
    public static final int customPanel = 2131296467;
    public static final int cut = 2131296468;
    public static final int dataBinding = 2131296470;
    public static final int date_picker_actions = 2131296473;
    public static final int decelerate = 2131296474;
    public static final int decelerateAndComplete = 2131296475;
    public static final int decor_content_parent = 2131296476;
    public static final int default_activity_button = 2131296477;
    public static final int deltaRelative = 2131296479;
    public static final int design_bottom_sheet = 2131296480;
    public static final int design_menu_item_action_area = 2131296481;
    public static final int design_menu_item_action_area_stub = 2131296482;
    public static final int design_menu_item_text = 2131296483;
    public static final int design_navigation_view = 2131296484;
    /**
     * Every value in this class differs from every other. Any mix of these fields, such as the
     * dialing_layout_ entries from 2131296491 to 2131296499, can therefore share one switch as
     * case labels without a duplicate-label compile error.
     */
    public static final int dialing_layout_action = 2131296491;
    public static final int dialing_layout_answer_audio = 2131296492;
    public static final int dialing_layout_answer_video = 2131296493;
    public static final int dialing_layout_avatar = 2131296494;
    public static final int dialing_layout_avatar_ripple = 2131296495;
    public static final int dialing_layout_code = 2131296496;
    public static final int dialing_layout_incoming_hang_up = 2131296497;
    public static final int dialing_layout_name = 2131296498;
    public static final int dialing_layout_outgoing_hang_up = 2131296499;
    public static final int dialog_bot_near_normal_button = 2131296500;
    public static final int dialog_bot_near_text = 2131296501;
    public static final int dialog_button = 2131296502;
    public static final int dialog_screenshot_content = 2131296507;
    public static final int dialog_screenshot_root = 2131296508;
    public static final int disableHome = 2131296511;
    public static final int dragDown = 2131296522;
    public static final int dragEnd = 2131296523;
    public static final int dragLeft = 2131296524;
    public static final int dragRight = 2131296525;
    public static final int dragStart = 2131296526;
    public static final int dragUp = 2131296527;
    public static final int dropdown_menu = 2131296529;
    public static final int easeIn = 2131296530;
    public static final int easeInOut = 2131296531;
    public static final int easeOut = 2131296532;
    public static final int edit_query = 2131296534;
    public static final int end = 2131296535;
    public static final int end_padder = 2131296536;
    public static final int expand_activities_button = 2131296541;
    public static final int expanded_menu = 2131296542;
    public static final int fade = 2131296543;
    public static final int fill = 2131296545;
    public static final int fillRipple = 2131296546;
    public static final int filled = 2131296549;
    public static final int fixed = 2131296552;
    public static final int flip = 2131296556;
    public static final int floating = 2131296557;
    public static final int forever = 2131296558;
    /**
     * fragment_container_view_tag, at 2131296567, sits 9 above forever at 2131296558, another
     * stretch of unused numbers between neighbouring names.
     */
    public static final int fragment_container_view_tag = 2131296567;
    public static final int fragment_horizontal_joystick_focus = 2131296569;
    public static final int fragment_horizontal_joystick_view = 2131296570;
    public static final int fragment_invite_call = 2131296571;
    public static final int fragment_invite_close = 2131296572;
    public static final int fragment_invite_recycler = 2131296573;
    public static final int fragment_joystick_focus = 2131296574;
    public static final int fragment_joystick_view = 2131296575;
    public static final int fragment_peer_view_avatar = 2131296576;
    public static final int fragment_peer_view_container = 2131296577;
    public static final int fragment_peer_view_face_marker = 2131296578;
    public static final int fragment_peer_view_info = 2131296579;
    public static final int fragment_peer_view_mask = 2131296580;
    public static final int fragment_peer_view_mute_icon = 2131296581;
    /**
     * The 17 fragment_stats_ fields fill 2131296588 to 2131296604, one apart, in name order.
     * fragment_stats_local comes before fragment_stats_local_audio because a name that is a prefix
     * of another sorts first.
     */
    public static final int fragment_stats_bandwidth = 2131296588;
    public static final int fragment_stats_inbound_bitrate = 2131296589;
    public static final int fragment_stats_local = 2131296590;
    public static final int fragment_stats_local_audio = 2131296591;
    public static final int fragment_stats_local_transport = 2131296592;
    public static final int fragment_stats_local_video = 2131296593;
    public static final int fragment_stats_network_quality = 2131296594;
    public static final int fragment_stats_outbound_bitrate = 2131296595;
    public static final int fragment_stats_packets_lost = 2131296596;
    public static final int fragment_stats_packets_resend = 2131296597;
    public static final int fragment_stats_quality = 2131296598;
    public static final int fragment_stats_quality_limit = 2131296599;
    public static final int fragment_stats_remote = 2131296600;
    public static final int fragment_stats_remote_audio = 2131296601;
    public static final int fragment_stats_remote_transport = 2131296602;
    public static final int fragment_stats_remote_video = 2131296603;
    public static final int fragment_stats_wifi_strength = 2131296604;
    /**
     * The 19 fragment_video_call_ fields run from 2131296617 to 2131296635 with no gaps. The next
     * field, ghost_view, continues at 2131296636, so the values alone do not mark where this group
     * ends.
     */
    public static final int fragment_video_call_action_container = 2131296617;
    public static final int fragment_video_call_audio_signal = 2131296618;
    public static final int fragment_video_call_chronometer = 2131296619;
    public static final int fragment_video_call_feature_container = 2131296620;
    public static final int fragment_video_call_hangup = 2131296621;
    public static final int fragment_video_call_horizontal_joystick_root = 2131296622;
    public static final int fragment_video_call_invite = 2131296623;
    public static final int fragment_video_call_joystick_root = 2131296624;
    public static final int fragment_video_call_mainview_container = 2131296625;
    public static final int fragment_video_call_net_quality = 2131296626;
    public static final int fragment_video_call_screenshot = 2131296627;
    public static final int fragment_video_call_stats_container = 2131296628;
    /**
     * subview0 to subview2 hold 2131296629, 2131296630 and 2131296631. The step of one comes only
     * from how the names sort, so code that picks a container by number should list the three
     * fields rather than add the index to subview0.
     */
    public static final int fragment_video_call_subview0_container = 2131296629;
    public static final int fragment_video_call_subview1_container = 2131296630;
    public static final int fragment_video_call_subview2_container = 2131296631;
    public static final int fragment_video_call_switch_audio_device = 2131296632;
    public static final int fragment_video_call_switch_camera = 2131296633;
    public static final int fragment_video_call_toggle_audio = 2131296634;
    public static final int fragment_video_call_toggle_video = 2131296635;
    public static final int ghost_view = 2131296636;
    public static final int ghost_view_holder = 2131296637;
    public static final int gone = 2131296639;
    public static final int group_divider = 2131296644;
    public static final int guideline_bottom = 2131296647;
    public static final int guideline_end = 2131296648;
    public static final int guideline_start = 2131296649;
    public static final int guideline_top = 2131296650;
    public static final int home = 2131296652;
    public static final int homeAsUp = 2131296653;
    public static final int honorRequest = 2131296654;
    public static final int icon = 2131296656;
    public static final int icon_frame = 2131296657;
    public static final int icon_group = 2131296658;
    public static final int ifRoom = 2131296660;
    public static final int ignore = 2131296661;
    public static final int ignoreRequest = 2131296662;
    public static final int image = 2131296663;
    /**
     * incoming_call_nav_id (2131296671), outgoing_call_nav_id (2131296788), outgoing_peek_nav_id
     * (2131296789) and video_call_nav_id (2131297021) are spread through the list by name order.
     * Code that groups them must refer to each field explicitly.
     */
    public static final int incoming_call_nav_id = 2131296671;
    public static final int info = 2131296672;
    public static final int invisible = 2131296674;
    public static final int italic = 2131296675;
    public static final int item_invite_avatar = 2131296677;
    public static final int item_invite_name = 2131296678;
    public static final int item_invite_root = 2131296679;
    public static final int item_invite_toggle = 2131296680;
    public static final int item_received_content = 2131296681;
    public static final int item_received_count = 2131296682;
    public static final int item_touch_helper_previous_elevation = 2131296683;
    public static final int jumpToEnd = 2131296689;
    public static final int jumpToStart = 2131296690;
    public static final int labeled = 2131296691;
    public static final int largeLabel = 2131296692;
    public static final int layout = 2131296693;
    public static final int left = 2131296701;
    public static final int line1 = 2131296705;
    public static final int line3 = 2131296706;
    public static final int linear = 2131296707;
    public static final int listMode = 2131296710;
    public static final int list_item = 2131296711;
    public static final int masked = 2131296716;
    public static final int media_actions = 2131296717;
    public static final int message = 2131296723;
    public static final int middle = 2131296724;
    public static final int mini = 2131296725;
    public static final int month_grid = 2131296727;
    public static final int month_navigation_bar = 2131296728;
    public static final int month_navigation_fragment_toggle = 2131296729;
    public static final int month_navigation_next = 2131296730;
    public static final int month_navigation_previous = 2131296731;
    public static final int month_title = 2131296732;
    public static final int motion_base = 2131296733;
    /**
     * The 21 mtrl_ fields take every value from 2131296734 to 2131296754. multiply continues the
     * count at 2131296755 without any break.
     */
    public static final int mtrl_calendar_day_selector_frame = 2131296734;
    public static final int mtrl_calendar_days_of_week = 2131296735;
    public static final int mtrl_calendar_frame = 2131296736;
    public static final int mtrl_calendar_main_pane = 2131296737;
    public static final int mtrl_calendar_months = 2131296738;
    public static final int mtrl_calendar_selection_frame = 2131296739;
    public static final int mtrl_calendar_text_input_frame = 2131296740;
    public static final int mtrl_calendar_year_selector_frame = 2131296741;
    public static final int mtrl_card_checked_layer_id = 2131296742;
    public static final int mtrl_child_content_container = 2131296743;
    public static final int mtrl_internal_children_alpha_tag = 2131296744;
    public static final int mtrl_motion_snapshot_view = 2131296745;
    public static final int mtrl_picker_fullscreen = 2131296746;
    public static final int mtrl_picker_header = 2131296747;
    public static final int mtrl_picker_header_selection_text = 2131296748;
    public static final int mtrl_picker_header_title_and_selection = 2131296749;
    public static final int mtrl_picker_header_toggle = 2131296750;
    public static final int mtrl_picker_text_input_date = 2131296751;
    public static final int mtrl_picker_text_input_range_end = 2131296752;
    public static final int mtrl_picker_text_input_range_start = 2131296753;
    public static final int mtrl_picker_title_text = 2131296754;
    public static final int multiply = 2131296755;
    /**
     * nav_controller_view_tag is 2131296757, skipping 2131296756 after mtrl_picker_title_text and
     * multiply.
     */
    public static final int nav_controller_view_tag = 2131296757;
    public static final int nav_host_fragment_container = 2131296758;
    public static final int navigation_header_container = 2131296759;
    public static final int never = 2131296763;
    public static final int none = 2131296771;
    public static final int normal = 2131296772;
    public static final int notification_background = 2131296773;
    public static final int notification_main_column = 2131296775;
    public static final int notification_main_column_container = 2131296776;
    public static final int off = 2131296781;
    public static final int on = 2131296783;
    public static final int onAttachStateChangeListener = 2131296784;
    public static final int onDateChanged = 2131296785;
    public static final int outgoing_call_nav_id = 2131296788;
    public static final int outgoing_peek_nav_id = 2131296789;
    public static final int outline = 2131296790;
    public static final int packed = 2131296792;
    public static final int parallax = 2131296793;
    public static final int parent = 2131296794;
    public static final int parentPanel = 2131296795;
    public static final int parentRelative = 2131296796;
    public static final int parent_matrix = 2131296797;
    public static final int password_toggle = 2131296798;
    public static final int path = 2131296799;
    public static final int pathRelative = 2131296800;
    public static final int percent = 2131296802;
    public static final int pin = 2131296805;
    public static final int position = 2131296807;
    public static final int postLayout = 2131296809;
    public static final int progress_circular = 2131296813;
    public static final int progress_horizontal = 2131296814;
    public static final int radio = 2131296819;
    public static final int rectangles = 2131296823;
    public static final int recycler = 2131296824;
    public static final int recycler_view = 2131296826;
    /**
     * Like every value here, this one is positive and below Integer.MAX_VALUE, 2147483647. None of
     * these fields is zero or negative, and the largest, zero_corner_chip, still leaves 16186604
     * of headroom.
     */
    public static final int reverseSawtooth = 2131296852;
    public static final int right = 2131296853;
    public static final int right_icon = 2131296855;
    public static final int right_side = 2131296856;
    public static final int rounded = 2131296859;
    public static final int row_index_key = 2131296861;
    public static final int save_non_transition_alpha = 2131296866;
    public static final int save_overlay_view = 2131296867;
    public static final int sawtooth = 2131296868;
    public static final int scale = 2131296869;
    public static final int screen = 2131296870;
    public static final int scrollIndicatorDown = 2131296872;
    public static final int scrollIndicatorUp = 2131296873;
    public static final int scrollView = 2131296874;
    public static final int scrollable = 2131296875;
    public static final int search_badge = 2131296876;
    public static final int search_bar = 2131296877;
    public static final int search_button = 2131296878;
    public static final int search_close_btn = 2131296879;
    public static final int search_edit_frame = 2131296880;
    public static final int search_go_btn = 2131296881;
    public static final int search_mag_icon = 2131296882;
    public static final int search_plate = 2131296883;
    public static final int search_src_text = 2131296884;
    public static final int search_voice_btn = 2131296885;
    public static final int seekbar = 2131296886;
    public static final int seekbar_value = 2131296887;
    public static final int select_dialog_listview = 2131296888;
    public static final int selected = 2131296890;
    public static final int shortcut = 2131296892;
    public static final int showCustom = 2131296893;
    public static final int showHome = 2131296894;
    public static final int showTitle = 2131296895;
    public static final int sin = 2131296896;
    public static final int slide = 2131296898;
    public static final int smallLabel = 2131296899;
    public static final int snackbar_action = 2131296900;
    public static final int snackbar_text = 2131296901;
    public static final int spacer = 2131296907;
    /**
     * special_effects_controller_view_tag, at 2131296908, sits one above spacer at 2131296907.
     * spinner follows directly at 2131296909.
     */
    public static final int special_effects_controller_view_tag = 2131296908;
    public static final int spinner = 2131296909;
    public static final int spline = 2131296913;
    public static final int split_action_bar = 2131296914;
    public static final int spread = 2131296915;
    public static final int spread_inside = 2131296916;
    public static final int square = 2131296917;
    public static final int src_atop = 2131296918;
    public static final int src_in = 2131296919;
    public static final int src_over = 2131296920;
    public static final int standard = 2131296921;
    public static final int start = 2131296922;
    public static final int startHorizontal = 2131296923;
    public static final int startVertical = 2131296924;
    public static final int staticLayout = 2131296925;
    public static final int staticPostLayout = 2131296926;
    public static final int status_bar_latest_event_content = 2131296927;
    public static final int stop = 2131296928;
    public static final int stretch = 2131296929;
    public static final int strokeRipple = 2131296930;
    public static final int submenuarrow = 2131296931;
    public static final int submit_area = 2131296932;
    public static final int switchWidget = 2131296938;
    public static final int tabMode = 2131296940;
    /**
     * Only their names group these tag_ fields. Their values, 2131296941 to 2131296949, carry no
     * marker of that group, and the test_ fields that follow continue straight on from 2131296950.
     */
    public static final int tag_accessibility_actions = 2131296941;
    public static final int tag_accessibility_clickable_spans = 2131296942;
    public static final int tag_accessibility_heading = 2131296943;
    public static final int tag_accessibility_pane_title = 2131296944;
    public static final int tag_screen_reader_focusable = 2131296945;
    public static final int tag_state_description = 2131296946;
    public static final int tag_transition_group = 2131296947;
    public static final int tag_unhandled_key_event_manager = 2131296948;
    public static final int tag_unhandled_key_listeners = 2131296949;
    public static final int test_checkbox_android_button_tint = 2131296950;
    public static final int test_checkbox_app_button_tint = 2131296951;
    public static final int test_radiobutton_android_button_tint = 2131296952;
    public static final int test_radiobutton_app_button_tint = 2131296953;
    /**
     * text, text2, textSpacerNoButtons, textSpacerNoTitle, textWatcher, text_input_end_icon and
     * textinput_counter show the full character-code order. A digit sorts before uppercase,
     * uppercase before '_', and '_' before lowercase, and their values rise in that same order
     * from 2131296954 to 2131296969.
     */
    public static final int text = 2131296954;
    public static final int text2 = 2131296955;
    public static final int textSpacerNoButtons = 2131296957;
    public static final int textSpacerNoTitle = 2131296958;
    public static final int textWatcher = 2131296965;
    public static final int text_input_end_icon = 2131296966;
    public static final int text_input_start_icon = 2131296967;
    public static final int textinput_counter = 2131296969;
    public static final int textinput_error = 2131296970;
    public static final int textinput_helper_text = 2131296971;
    public static final int textinput_placeholder = 2131296972;
    public static final int textinput_prefix_text = 2131296973;
    public static final int textinput_suffix_text = 2131296974;
    public static final int time = 2131296975;
    public static final int title = 2131296977;
    public static final int titleDividerNoCustom = 2131296978;
    public static final int title_template = 2131296985;
    public static final int top = 2131296992;
    public static final int topPanel = 2131296993;
    public static final int touch_outside = 2131296994;
    /**
     * The transition_ fields run from 2131296997 to 2131297001. triangle follows at 2131297002, so
     * the group shares its number run with an unrelated name.
     */
    public static final int transition_current_scene = 2131296997;
    public static final int transition_layout_save = 2131296998;
    public static final int transition_position = 2131296999;
    public static final int transition_scene_layoutid_cache = 2131297000;
    public static final int transition_transform = 2131297001;
    public static final int triangle = 2131297002;
    public static final int unchecked = 2131297008;
    public static final int uniform = 2131297009;
    public static final int unlabeled = 2131297010;
    public static final int up = 2131297012;
    public static final int useLogo = 2131297015;
    /**
     * video_call_nav_id is also part of the names of two action_ fields near the top of the list.
     * Each field is set from its own literal, so changing this value leaves theirs unchanged.
     */
    public static final int video_call_nav_id = 2131297021;
    public static final int view_offset_helper = 2131297025;
    public static final int view_tree_lifecycle_owner = 2131297027;
    public static final int view_tree_saved_state_registry_owner = 2131297028;
    public static final int view_tree_view_model_store_owner = 2131297029;
    public static final int visible = 2131297030;
    public static final int visible_removing_fragment_view_tag = 2131297031;
    public static final int withText = 2131297038;
    public static final int withinBounds = 2131297039;
    public static final int wrap = 2131297040;
    public static final int wrap_content = 2131297041;
    /**
     * zero_corner_chip closes the list with the largest value, 2131297043. Java does not enforce
     * the rising order, so it holds only as long as the literals are kept in step with the names.
     */
    public static final int zero_corner_chip = 2131297043;
}
