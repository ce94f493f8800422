/*
 * Declares integer ids for the program's string resources as public static final int constants,
 * with no methods and no mutable state, so no call order applies. Each value is a compile-time
 * constant, so javac copies it into any class that reads it, and a changed value reaches such a
 * class only when that class is recompiled. Values rise strictly in declaration order, so all of
 * them are distinct. Runs of consecutive values alternate with gaps that no field here fills.
 */
package com.zendavel.videocall;

// String resource ids.
public final class StringResources {

    /**
     * The abc_ fields run without a gap from 2131886086 here to 2131886112 at
     * abc_toolbar_collapse_description, each exactly one above the field before it. Because no two
     * constants in this class share a value, a switch with case labels drawn from them compiles;
     * two equal values would be rejected as duplicate case labels.
     */
    public static final int abc_action_bar_home_description = 2131886086;

    public static final int abc_action_bar_up_description = 2131886087;

    /**
     * Being constant variables rather than runtime lookups, these ids can serve as case labels and
     * in annotation attributes that require constant expressions.
     */
    public static final int abc_action_menu_overflow_description = 2131886088;

    public static final int abc_action_mode_done = 2131886089;

    public static final int abc_activity_chooser_view_see_all = 2131886090;

    public static final int abc_activitychooserview_choose_application = 2131886091;

    /**
     * abc_capital_off 2131886092 and abc_capital_on 2131886093 differ by one, so code that
     * receives one of these ids cannot tell the two apart by anything other than exact equality.
     */
    public static final int abc_capital_off = 2131886092;

    public static final int abc_capital_on = 2131886093;

    /**
     * The nine shortcut-label fields from here to abc_menu_sym_shortcut_label span 2131886094 to
     * 2131886102: 2131886102 - 2131886094 + 1 = 9 values, so this block has no gap.
     */
    public static final int abc_menu_alt_shortcut_label = 2131886094;

    public static final int abc_menu_ctrl_shortcut_label = 2131886095;

    public static final int abc_menu_delete_shortcut_label = 2131886096;

    public static final int abc_menu_enter_shortcut_label = 2131886097;

    public static final int abc_menu_function_shortcut_label = 2131886098;

    public static final int abc_menu_meta_shortcut_label = 2131886099;

    public static final int abc_menu_shift_shortcut_label = 2131886100;

    public static final int abc_menu_space_shortcut_label = 2131886101;

    public static final int abc_menu_sym_shortcut_label = 2131886102;

    /**
     * abc_prepend_shortcut_label, 2131886103, continues directly after the last menu shortcut
     * label, 2131886102, even though its name does not share the abc_menu_ prefix.
     */
    public static final int abc_prepend_shortcut_label = 2131886103;

    public static final int abc_search_hint = 2131886104;

    public static final int abc_searchview_description_clear = 2131886105;

    public static final int abc_searchview_description_query = 2131886106;

    public static final int abc_searchview_description_search = 2131886107;

    public static final int abc_searchview_description_submit = 2131886108;

    public static final int abc_searchview_description_voice = 2131886109;

    public static final int abc_shareactionprovider_share_with = 2131886110;

    public static final int abc_shareactionprovider_share_with_application = 2131886111;

    public static final int abc_toolbar_collapse_description = 2131886112;

    /**
     * action_loopback takes 2131886113, exactly one past abc_toolbar_collapse_description at
     * 2131886112. The constants therefore form one unbroken run from 2131886086 up to
     * add_favorite_description at 2131886116.
     */
    public static final int action_loopback = 2131886113;

    public static final int action_settings = 2131886114;

    public static final int activity_settings_title = 2131886115;

    public static final int add_favorite_description = 2131886116;

    /**
     * app_name jumps to 2131886136 from 2131886116, a gap of 20. No field of this class holds any
     * of the 19 values from 2131886117 to 2131886135.
     */
    public static final int app_name = 2131886136;

    public static final int appbar_scrolling_view_behavior = 2131886137;

    /**
     * botmain_remote_view, 2131886143, leaves out 2131886138 through 2131886142 after
     * appbar_scrolling_view_behavior at 2131886137.
     */
    public static final int botmain_remote_view = 2131886143;

    /**
     * The next value, 2131886170, sits 27 above botmain_remote_view. From here the ids run
     * consecutively through clear_text_end_icon_content_description at 2131886178.
     */
    public static final int bottom_sheet_behavior = 2131886170;

    public static final int camera2_texture_only_error = 2131886171;

    public static final int capture_format_change_text = 2131886172;

    public static final int channel_error_title = 2131886173;

    /**
     * Three character_counter_ fields follow one another at 2131886174, 2131886175 and 2131886176.
     * Each is a separate constant, so code that needs one of them must name it directly.
     */
    public static final int character_counter_content_description = 2131886174;

    public static final int character_counter_overflowed_content_description = 2131886175;

    public static final int character_counter_pattern = 2131886176;

    public static final int chip_text = 2131886177;

    public static final int clear_text_end_icon_content_description = 2131886178;

    /**
     * connect_description, 2131886199, follows 2131886178 after a gap of 21. It starts a short run
     * of three values that ends at copy, 2131886201.
     */
    public static final int connect_description = 2131886199;

    public static final int connecting_to = 2131886200;

    public static final int copy = 2131886201;

    /**
     * dialing_name_unknown, 2131886211, stands alone: the next field, disconnect_call, is 14
     * higher at 2131886225.
     */
    public static final int dialing_name_unknown = 2131886211;

    /**
     * From disconnect_call at 2131886225 the values climb by one at each step up to favorites at
     * 2131886231.
     */
    public static final int disconnect_call = 2131886225;

    public static final int error_icon_content_description = 2131886226;

    public static final int expand_button_title = 2131886227;

    public static final int exposed_dropdown_menu_content_description = 2131886228;

    public static final int fab_transformation_scrim_behavior = 2131886229;

    public static final int fab_transformation_sheet_behavior = 2131886230;

    public static final int favorites = 2131886231;

    /**
     * format_description takes 2131886234, skipping 2131886232 and 2131886233 after favorites.
     */
    public static final int format_description = 2131886234;

    public static final int hide_bottom_view_on_scroll_behavior = 2131886241;

    public static final int icon_content_description = 2131886242;

    /**
     * invalid_url_text 2131886243, invalid_url_title 2131886244 and inviting_action 2131886245 are
     * adjacent values. The run continues through missing_url at 2131886249.
     */
    public static final int invalid_url_text = 2131886243;

    public static final int invalid_url_title = 2131886244;

    public static final int inviting_action = 2131886245;

    public static final int item_view_role_description = 2131886246;

    /**
     * material_slider_range_end, 2131886247, is one below material_slider_range_start, 2131886248.
     * Their order here follows the declared values, not the order of the words end and start.
     */
    public static final int material_slider_range_end = 2131886247;

    public static final int material_slider_range_start = 2131886248;

    public static final int missing_url = 2131886249;

    /**
     * The mtrl_ block runs from 2131886250 to mtrl_picker_toggle_to_year_selection at 2131886284.
     * That is 35 consecutive values for 35 fields, so it has no gap.
     */
    public static final int mtrl_badge_numberless_content_description = 2131886250;

    public static final int mtrl_chip_close_icon_content_description = 2131886251;

    public static final int mtrl_exceed_max_badge_number_content_description = 2131886252;

    /**
     * mtrl_exceed_max_badge_number_suffix is its own constant, 2131886253, one above the
     * content-description id at 2131886252.
     */
    public static final int mtrl_exceed_max_badge_number_suffix = 2131886253;

    public static final int mtrl_picker_a11y_next_month = 2131886254;

    public static final int mtrl_picker_a11y_prev_month = 2131886255;

    public static final int mtrl_picker_announce_current_selection = 2131886256;

    public static final int mtrl_picker_cancel = 2131886257;

    public static final int mtrl_picker_confirm = 2131886258;

    public static final int mtrl_picker_date_header_selected = 2131886259;

    public static final int mtrl_picker_date_header_title = 2131886260;

    public static final int mtrl_picker_date_header_unselected = 2131886261;

    public static final int mtrl_picker_day_of_week_column_header = 2131886262;

    /**
     * The three mtrl_picker_invalid_format fields take 2131886263, 2131886264 and 2131886265 in a
     * row.
     */
    public static final int mtrl_picker_invalid_format = 2131886263;

    public static final int mtrl_picker_invalid_format_example = 2131886264;

    public static final int mtrl_picker_invalid_format_use = 2131886265;

    public static final int mtrl_picker_invalid_range = 2131886266;

    public static final int mtrl_picker_navigate_to_year_description = 2131886267;

    public static final int mtrl_picker_out_of_range = 2131886268;

    public static final int mtrl_picker_range_header_only_end_selected = 2131886269;

    public static final int mtrl_picker_range_header_only_start_selected = 2131886270;

    public static final int mtrl_picker_range_header_selected = 2131886271;

    public static final int mtrl_picker_range_header_title = 2131886272;

    public static final int mtrl_picker_range_header_unselected = 2131886273;

    public static final int mtrl_picker_save = 2131886274;

    public static final int mtrl_picker_text_input_date_hint = 2131886275;

    public static final int mtrl_picker_text_input_date_range_end_hint = 2131886276;

    public static final int mtrl_picker_text_input_date_range_start_hint = 2131886277;

    public static final int mtrl_picker_text_input_day_abbr = 2131886278;

    public static final int mtrl_picker_text_input_month_abbr = 2131886279;

    public static final int mtrl_picker_text_input_year_abbr = 2131886280;

    public static final int mtrl_picker_toggle_to_calendar_input_mode = 2131886281;

    public static final int mtrl_picker_toggle_to_day_selection = 2131886282;

    public static final int mtrl_picker_toggle_to_text_input_mode = 2131886283;

    public static final int mtrl_picker_toggle_to_year_selection = 2131886284;

    /**
     * muted, 2131886285, continues the run that the mtrl_ block began. The run goes on up to
     * not_set at 2131886289.
     */
    public static final int muted = 2131886285;

    public static final int nav_app_bar_navigate_up_description = 2131886286;

    public static final int nav_app_bar_open_drawer_description = 2131886287;

    public static final int no_favorites = 2131886288;

    public static final int not_set = 2131886289;

    /**
     * ok jumps to 2131886311 from not_set at 2131886289, a gap of 22. From there it runs
     * consecutively through path_password_strike_through at 2131886316.
     */
    public static final int ok = 2131886311;

    public static final int password_toggle_content_description = 2131886312;

    public static final int path_password_eye = 2131886313;

    public static final int path_password_eye_mask_strike_through = 2131886314;

    public static final int path_password_eye_mask_visible = 2131886315;

    public static final int path_password_strike_through = 2131886316;

    /**
     * permission_close 2131886318, permission_msg_request_album 2131886320 and
     * permission_msg_request_microphone 2131886324 are not consecutive. The values 2131886319 and
     * 2131886321 through 2131886323 belong to no field here.
     */
    public static final int permission_close = 2131886318;

    public static final int permission_msg_request_album = 2131886320;

    public static final int permission_msg_request_microphone = 2131886324;

    /**
     * The pref_ block starts at 2131886328 and runs without a gap to pref_videosettings_title at
     * 2131886519. That is 2131886519 - 2131886328 + 1 = 192 values for 192 fields. Most settings
     * appear as a quartet of _default, _dlg, _key and _title ids with consecutive values, as this
     * pref_aecdump_ group shows.
     */
    public static final int pref_aecdump_default = 2131886328;

    public static final int pref_aecdump_dlg = 2131886329;

    public static final int pref_aecdump_key = 2131886330;

    public static final int pref_aecdump_title = 2131886331;

    /**
     * pref_audio_codec_ (2131886332 to 2131886335) and pref_audiocodec_ (2131886338 to 2131886341)
     * are separate quartets with different values. An id taken from one spelling never equals an
     * id from the other.
     */
    public static final int pref_audio_codec_default = 2131886332;

    public static final int pref_audio_codec_dlg = 2131886333;

    public static final int pref_audio_codec_key = 2131886334;

    public static final int pref_audio_codec_title = 2131886335;

    /**
     * The _settings groups carry only a _key and a _title, with no _default or _dlg.
     * pref_audio_settings_key 2131886336 and pref_audio_settings_title 2131886337 are one example.
     */
    public static final int pref_audio_settings_key = 2131886336;

    public static final int pref_audio_settings_title = 2131886337;

    public static final int pref_audiocodec_default = 2131886338;

    public static final int pref_audiocodec_dlg = 2131886339;

    public static final int pref_audiocodec_key = 2131886340;

    public static final int pref_audiocodec_title = 2131886341;

    public static final int pref_audiosettings_key = 2131886342;

    public static final int pref_audiosettings_title = 2131886343;

    /**
     * The three _not_available ids, 2131886344 to 2131886346, stand outside the quartet pattern
     * and have no _key counterpart of their own.
     */
    public static final int pref_built_in_aec_not_available = 2131886344;

    public static final int pref_built_in_agc_not_available = 2131886345;

    public static final int pref_built_in_ns_not_available = 2131886346;

    public static final int pref_camera2_default = 2131886347;

    public static final int pref_camera2_key = 2131886348;

    /**
     * pref_camera2_ has a _not_supported id, 2131886349, between its _key at 2131886348 and its
     * _title at 2131886350, so it has no _dlg.
     */
    public static final int pref_camera2_not_supported = 2131886349;

    public static final int pref_camera2_title = 2131886350;

    public static final int pref_capturequalityslider_default = 2131886351;

    public static final int pref_capturequalityslider_dlg = 2131886352;

    public static final int pref_capturequalityslider_key = 2131886353;

    public static final int pref_capturequalityslider_title = 2131886354;

    public static final int pref_capturetotexture_default = 2131886355;

    public static final int pref_capturetotexture_dlg = 2131886356;

    public static final int pref_capturetotexture_key = 2131886357;

    public static final int pref_capturetotexture_title = 2131886358;

    public static final int pref_data_id_default = 2131886359;

    public static final int pref_data_id_dlg = 2131886360;

    public static final int pref_data_id_key = 2131886361;

    public static final int pref_data_id_title = 2131886362;

    /**
     * pref_data_protocol_ and pref_data_id_ are full quartets, while pref_datasettings_ at
     * 2131886367 and 2131886368 is a key and title pair.
     */
    public static final int pref_data_protocol_default = 2131886363;

    public static final int pref_data_protocol_dlg = 2131886364;

    public static final int pref_data_protocol_key = 2131886365;

    public static final int pref_data_protocol_title = 2131886366;

    public static final int pref_datasettings_key = 2131886367;

    public static final int pref_datasettings_title = 2131886368;

    public static final int pref_degradation_preference_default = 2131886369;

    public static final int pref_degradation_preference_dlg = 2131886370;

    public static final int pref_degradation_preference_key = 2131886371;

    public static final int pref_degradation_preference_title = 2131886372;

    public static final int pref_disable_built_in_aec_default = 2131886373;

    public static final int pref_disable_built_in_aec_dlg = 2131886374;

    public static final int pref_disable_built_in_aec_key = 2131886375;

    public static final int pref_disable_built_in_aec_title = 2131886376;

    public static final int pref_disable_built_in_agc_default = 2131886377;

    public static final int pref_disable_built_in_agc_dlg = 2131886378;

    public static final int pref_disable_built_in_agc_key = 2131886379;

    public static final int pref_disable_built_in_agc_title = 2131886380;

    public static final int pref_disable_built_in_ns_default = 2131886381;

    public static final int pref_disable_built_in_ns_dlg = 2131886382;

    public static final int pref_disable_built_in_ns_key = 2131886383;

    public static final int pref_disable_built_in_ns_title = 2131886384;

    /**
     * pref_disable_webrtc_agc_and_hpf_ has a _key and a _title only. Its matching default,
     * 2131886387, is named pref_disable_webrtc_agc_default, without _and_hpf, so searching by the
     * full prefix does not find it.
     */
    public static final int pref_disable_webrtc_agc_and_hpf_key = 2131886385;

    public static final int pref_disable_webrtc_agc_and_hpf_title = 2131886386;

    public static final int pref_disable_webrtc_agc_default = 2131886387;

    public static final int pref_displayhud_default = 2131886388;

    public static final int pref_displayhud_dlg = 2131886389;

    public static final int pref_displayhud_key = 2131886390;

    public static final int pref_displayhud_title = 2131886391;

    /**
     * pref_enable_datachannel_ is a _default, _key and _title triple without _dlg, and so are
     * pref_enable_rtceventlog_, pref_negotiated_, pref_ordered_, pref_screencapture_ and
     * pref_use_legacy_audio_device_.
     */
    public static final int pref_enable_datachannel_default = 2131886392;

    public static final int pref_enable_datachannel_key = 2131886393;

    public static final int pref_enable_datachannel_title = 2131886394;

    public static final int pref_enable_rtceventlog_default = 2131886395;

    public static final int pref_enable_rtceventlog_key = 2131886396;

    public static final int pref_enable_rtceventlog_title = 2131886397;

    public static final int pref_enable_save_input_audio_to_file_default = 2131886398;

    public static final int pref_enable_save_input_audio_to_file_dlg = 2131886399;

    public static final int pref_enable_save_input_audio_to_file_key = 2131886400;

    public static final int pref_enable_save_input_audio_to_file_title = 2131886401;

    public static final int pref_flexfec_default = 2131886402;

    public static final int pref_flexfec_dlg = 2131886403;

    public static final int pref_flexfec_key = 2131886404;

    public static final int pref_flexfec_title = 2131886405;

    public static final int pref_fps_default = 2131886406;

    public static final int pref_fps_dlg = 2131886407;

    public static final int pref_fps_key = 2131886408;

    public static final int pref_fps_title = 2131886409;

    public static final int pref_hwcodec_default = 2131886410;

    public static final int pref_hwcodec_dlg = 2131886411;

    public static final int pref_hwcodec_key = 2131886412;

    public static final int pref_hwcodec_title = 2131886413;

    /**
     * Each of pref_max_retransmit_time_ms_ and pref_max_retransmits_ is a full quartet, spanning
     * 2131886414 to 2131886421 together.
     */
    public static final int pref_max_retransmit_time_ms_default = 2131886414;

    public static final int pref_max_retransmit_time_ms_dlg = 2131886415;

    public static final int pref_max_retransmit_time_ms_key = 2131886416;

    public static final int pref_max_retransmit_time_ms_title = 2131886417;

    public static final int pref_max_retransmits_default = 2131886418;

    public static final int pref_max_retransmits_dlg = 2131886419;

    public static final int pref_max_retransmits_key = 2131886420;

    public static final int pref_max_retransmits_title = 2131886421;

    /**
     * Video bitrate ids come in four quartets: pref_max_video_bitrate_,
     * pref_max_video_bitrate_value_, pref_maxvideobitrate_ and pref_maxvideobitratevalue_, from
     * 2131886422 to 2131886437. All sixteen values are distinct.
     */
    public static final int pref_max_video_bitrate_default = 2131886422;

    public static final int pref_max_video_bitrate_dlg = 2131886423;

    public static final int pref_max_video_bitrate_key = 2131886424;

    public static final int pref_max_video_bitrate_title = 2131886425;

    public static final int pref_max_video_bitrate_value_default = 2131886426;

    public static final int pref_max_video_bitrate_value_dlg = 2131886427;

    public static final int pref_max_video_bitrate_value_key = 2131886428;

    public static final int pref_max_video_bitrate_value_title = 2131886429;

    public static final int pref_maxvideobitrate_default = 2131886430;

    public static final int pref_maxvideobitrate_dlg = 2131886431;

    public static final int pref_maxvideobitrate_key = 2131886432;

    public static final int pref_maxvideobitrate_title = 2131886433;

    public static final int pref_maxvideobitratevalue_default = 2131886434;

    public static final int pref_maxvideobitratevalue_dlg = 2131886435;

    public static final int pref_maxvideobitratevalue_key = 2131886436;

    public static final int pref_maxvideobitratevalue_title = 2131886437;

    public static final int pref_miscsettings_key = 2131886438;

    public static final int pref_miscsettings_title = 2131886439;

    public static final int pref_negotiated_default = 2131886440;

    public static final int pref_negotiated_key = 2131886441;

    public static final int pref_negotiated_title = 2131886442;

    public static final int pref_noaudioprocessing_default = 2131886443;

    public static final int pref_noaudioprocessing_dlg = 2131886444;

    public static final int pref_noaudioprocessing_key = 2131886445;

    public static final int pref_noaudioprocessing_title = 2131886446;

    public static final int pref_opensles_default = 2131886447;

    public static final int pref_opensles_dlg = 2131886448;

    public static final int pref_opensles_key = 2131886449;

    public static final int pref_opensles_title = 2131886450;

    public static final int pref_ordered_default = 2131886451;

    public static final int pref_ordered_key = 2131886452;

    public static final int pref_ordered_title = 2131886453;

    public static final int pref_resolution_default = 2131886454;

    public static final int pref_resolution_dlg = 2131886455;

    public static final int pref_resolution_key = 2131886456;

    public static final int pref_resolution_title = 2131886457;

    /**
     * pref_room_key 2131886458 and pref_room_list_key 2131886459 have no _title or _default
     * fields, unlike pref_room_server_url_, which follows as a quartet.
     */
    public static final int pref_room_key = 2131886458;

    public static final int pref_room_list_key = 2131886459;

    public static final int pref_room_server_url_default = 2131886460;

    public static final int pref_room_server_url_dlg = 2131886461;

    public static final int pref_room_server_url_key = 2131886462;

    public static final int pref_room_server_url_title = 2131886463;

    public static final int pref_screencapture_default = 2131886464;

    public static final int pref_screencapture_key = 2131886465;

    public static final int pref_screencapture_title = 2131886466;

    public static final int pref_speakerphone_default = 2131886467;

    public static final int pref_speakerphone_dlg = 2131886468;

    public static final int pref_speakerphone_key = 2131886469;

    public static final int pref_speakerphone_title = 2131886470;

    /**
     * Audio start-bitrate ids mirror the video bitrate layout, with four quartets running from
     * 2131886471 to 2131886486 in two spellings, each with and without _value.
     */
    public static final int pref_start_audio_bitrate_default = 2131886471;

    public static final int pref_start_audio_bitrate_dlg = 2131886472;

    public static final int pref_start_audio_bitrate_key = 2131886473;

    public static final int pref_start_audio_bitrate_title = 2131886474;

    public static final int pref_start_audio_bitrate_value_default = 2131886475;

    public static final int pref_start_audio_bitrate_value_dlg = 2131886476;

    public static final int pref_start_audio_bitrate_value_key = 2131886477;

    public static final int pref_start_audio_bitrate_value_title = 2131886478;

    public static final int pref_startaudiobitrate_default = 2131886479;

    public static final int pref_startaudiobitrate_dlg = 2131886480;

    public static final int pref_startaudiobitrate_key = 2131886481;

    public static final int pref_startaudiobitrate_title = 2131886482;

    public static final int pref_startaudiobitratevalue_default = 2131886483;

    public static final int pref_startaudiobitratevalue_dlg = 2131886484;

    public static final int pref_startaudiobitratevalue_key = 2131886485;

    public static final int pref_startaudiobitratevalue_title = 2131886486;

    public static final int pref_tracing_default = 2131886487;

    public static final int pref_tracing_dlg = 2131886488;

    public static final int pref_tracing_key = 2131886489;

    public static final int pref_tracing_title = 2131886490;

    public static final int pref_use_legacy_audio_device_default = 2131886491;

    public static final int pref_use_legacy_audio_device_key = 2131886492;

    public static final int pref_use_legacy_audio_device_title = 2131886493;

    /**
     * pref_value_disabled 2131886494 and pref_value_enabled 2131886495 are a standalone pair
     * inside the pref_ block and belong to no quartet.
     */
    public static final int pref_value_disabled = 2131886494;

    public static final int pref_value_enabled = 2131886495;

    public static final int pref_video_codec_default = 2131886496;

    public static final int pref_video_codec_dlg = 2131886497;

    public static final int pref_video_codec_key = 2131886498;

    public static final int pref_video_codec_title = 2131886499;

    /**
     * pref_video_fps_ and pref_video_resolution_ are separate from pref_fps_ and pref_resolution_,
     * which have lower values from 2131886406 and 2131886454.
     */
    public static final int pref_video_fps_default = 2131886500;

    public static final int pref_video_fps_dlg = 2131886501;

    public static final int pref_video_fps_key = 2131886502;

    public static final int pref_video_fps_title = 2131886503;

    public static final int pref_video_resolution_default = 2131886504;

    public static final int pref_video_resolution_dlg = 2131886505;

    public static final int pref_video_resolution_key = 2131886506;

    public static final int pref_video_resolution_title = 2131886507;

    public static final int pref_video_settings_key = 2131886508;

    public static final int pref_video_settings_title = 2131886509;

    public static final int pref_videocall_default = 2131886510;

    public static final int pref_videocall_dlg = 2131886511;

    public static final int pref_videocall_key = 2131886512;

    public static final int pref_videocall_title = 2131886513;

    public static final int pref_videocodec_default = 2131886514;

    public static final int pref_videocodec_dlg = 2131886515;

    public static final int pref_videocodec_key = 2131886516;

    public static final int pref_videocodec_title = 2131886517;

    public static final int pref_videosettings_key = 2131886518;

    public static final int pref_videosettings_title = 2131886519;

    /**
     * preference_copied, 2131886520, continues the pref_ run by one. After it, the values jump to
     * room_description at 2131886523.
     */
    public static final int preference_copied = 2131886520;

    public static final int room_description = 2131886523;

    /**
     * search_menu_title jumps to 2131886554, 31 above room_description. settings_name follows at
     * 2131886556, leaving 2131886555 without a field.
     */
    public static final int search_menu_title = 2131886554;

    public static final int settings_name = 2131886556;

    /**
     * shipped_ffmpeg_version, 2131886576, is an int resource id like every other field here, not
     * the text itself.
     */
    public static final int shipped_ffmpeg_version = 2131886576;

    public static final int status_bar_notification_info_overflow = 2131886577;

    public static final int summary_collapsed_preference_list = 2131886578;

    public static final int switch_camera = 2131886579;

    /**
     * toggle_debug, 2131886632, is 53 above switch_camera at 2131886579. toggle_mic follows it
     * directly at 2131886633.
     */
    public static final int toggle_debug = 2131886632;

    public static final int toggle_mic = 2131886633;

    /**
     * v7_preference_off 2131886640 and v7_preference_on 2131886641 are adjacent, one below the
     * other.
     */
    public static final int v7_preference_off = 2131886640;

    public static final int v7_preference_on = 2131886641;

    public static final int videocall_close = 2131886645;

    /**
     * The videocall_msg_ ids are 2131886648, 2131886650 and 2131886651, so 2131886649 is not in
     * this class.
     */
    public static final int videocall_msg_bot_detected_nearby = 2131886648;

    public static final int videocall_msg_incomingcall = 2131886650;

    public static final int videocall_msg_outgoingcall = 2131886651;

    public static final int videocall_msg_remoteview = 2131886653;

    /**
     * This is the largest value in the class, 2131886654. It fits in an int, since 2147483647 -
     * 2131886654 = 15596993. A literal above 2147483647 would not compile as an int constant.
     */
    public static final int videocall_network_unstable = 2131886654;
}
