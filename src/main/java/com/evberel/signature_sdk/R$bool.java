/*
 * Assigns each boolean resource a compile-time int identifier, mostly for the default values of
 * preference flags named pref_default_, plus a few other flags at the top. The int is the key, not
 * the flag: the true or false value is read at run time through Resources.getBoolean with this id.
 * Nothing is shared or ordered between fields. Values climb by one per line from 2131034112 to
 * 2131034241, 130 ids in all.
 */
package com.evberel.signature_sdk;

/**
 * The class has no methods or instance state, so it serves only as a namespace. Because each field
 * is a static final constant, callers compiled against it embed the number itself rather than
 * reading the field at run time.
 */
public final class R$bool {
    /**
     * Base of this class's range. The bool ids start 131072 above the first array id, 2130903040,
     * and the last array id, 2130903105, lies far below 2131034112. No bool id therefore collides
     * with an array id, which keeps a lookup by number unambiguous.
     */
    public static final int SIGNificantClient_returns_fullPage_image = 2131034112;
    public static final int abc_action_bar_embed_tabs = 2131034113;
    public static final int abc_config_actionMenuItemAllCaps = 2131034114;
    public static final int alp_42447968_pkey_display_stealth_mode_default = 2131034115;
    public static final int alp_42447968_pkey_sys_auto_save_pattern_default = 2131034116;
    public static final int config_materialPreferenceIconSpaceReserved = 2131034117;
    public static final int mtrl_btn_textappearance_all_caps = 2131034118;
    /**
     * Ids follow line order, so a field's position is its id minus 2131034112. This entry, at
     * 2131034119, is offset 7, the eighth field, right after the seven non-preference ids that
     * open the class.
     */
    public static final int pref_default_CaptureSignatue_only_landscape = 2131034119;
    /**
     * Testing the field itself in a condition, such as pref_default_DemoLicense != 0, is always
     * true because every id here is nonzero. The actual default comes only from the resource
     * lookup.
     */
    public static final int pref_default_DemoLicense = 2131034120;
    public static final int pref_default_ST_allow_modifications_after_signature = 2131034121;
    public static final int pref_default_SoPCaptureSignature_only_landscape = 2131034122;
    public static final int pref_default_UseUTCDateTime = 2131034123;
    public static final int pref_default_actionbar_finish = 2131034124;
    public static final int pref_default_actionbar_finish_reject_buttons = 2131034125;
    public static final int pref_default_actionbar_reject = 2131034126;
    /**
     * The eight permission defaults from here through the write-external-storage entry use
     * consecutive ids, 2131034127 to 2131034134. Each is its own resource, so a change to one
     * default affects none of its neighbours.
     */
    public static final int pref_default_activate_access_coarse_location_permission = 2131034127;
    public static final int pref_default_activate_access_fine_location_permission = 2131034128;
    public static final int pref_default_activate_bluetooth_connect_and_scan_permission = 2131034129;
    public static final int pref_default_activate_camera_permission = 2131034130;
    public static final int pref_default_activate_get_accounts_permission = 2131034131;
    public static final int pref_default_activate_manage_external_storage_permission = 2131034132;
    public static final int pref_default_activate_read_phone_state_permission = 2131034133;
    public static final int pref_default_activate_write_external_storage_permission = 2131034134;
    public static final int pref_default_advertisement_mode_can_be_closed = 2131034135;
    public static final int pref_default_advertisement_video_canPause = 2131034136;
    public static final int pref_default_advertisement_video_canSeekBackward = 2131034137;
    public static final int pref_default_advertisement_video_canSeekForward = 2131034138;
    public static final int pref_default_allow_adhoc_envelope_creation = 2131034139;
    public static final int pref_default_allow_change_sig_color = 2131034140;
    public static final int pref_default_always_export_to_sigdata_folder = 2131034141;
    public static final int pref_default_ask_4_location = 2131034142;
    public static final int pref_default_attachment_fragment_show_nav_title = 2131034143;
    public static final int pref_default_autoAcceptSignature = 2131034144;
    public static final int pref_default_autosync = 2131034145;
    public static final int pref_default_bioserverUseCredentials = 2131034146;
    public static final int pref_default_bulkloading_dialog_dont_show_again = 2131034147;
    public static final int pref_default_check_internet_connection = 2131034148;
    public static final int pref_default_close_app_closes_app = 2131034149;
    public static final int pref_default_combine_folder = 2131034150;
    public static final int pref_default_disable_bluetooth_after_renreria_pensetting_unchecked = 2131034151;
    public static final int pref_default_document_viewer_only_mode_enabled = 2131034152;
    public static final int pref_default_document_viewer_use_vertical_scrolling = 2131034153;
    public static final int pref_default_edit_document_submenu_use_titles = 2131034154;
    public static final int pref_default_enable_accessorysigning = 2131034155;
    public static final int pref_default_enable_autostepping = 2131034156;
    public static final int pref_default_enable_custom_license_information = 2131034157;
    public static final int pref_default_enable_debug_log = 2131034158;
    public static final int pref_default_enable_finish_and_reject = 2131034159;
    public static final int pref_default_enable_folder_category = 2131034160;
    public static final int pref_default_enable_template_usage = 2131034161;
    public static final int pref_default_enable_testenvironment_usage = 2131034162;
    public static final int pref_default_enable_toast_messages = 2131034163;
    public static final int pref_default_enter_signature_on_task_clicked = 2131034164;
    /**
     * Both this class and the array class use plain int, so passing this id where an array id is
     * expected still compiles. Only the run-time lookup sees the resource type.
     */
    public static final int pref_default_finger_allowed_to_sign = 2131034165;
    public static final int pref_default_hide_title_strip_in_folder_hierarchie = 2131034166;
    public static final int pref_default_immediate_sign_connection = 2131034167;
    public static final int pref_default_location_use = 2131034168;
    public static final int pref_default_log_error_immediately_to_file = 2131034169;
    public static final int pref_default_log_to_file = 2131034170;
    public static final int pref_default_preserve_active_document = 2131034171;
    public static final int pref_default_render_readOnly_formFields = 2131034172;
    public static final int pref_default_savesigdatacontainer = 2131034173;
    public static final int pref_default_server_save_all_credentials = 2131034174;
    public static final int pref_default_showFullNameTextView = 2131034175;
    public static final int pref_default_show_app_in_store_add = 2131034176;
    /**
     * Counting from the top confirms an id against its line: pref_default_show_app_title at
     * 2131034177 is offset 65, the 66th field.
     */
    public static final int pref_default_show_app_title = 2131034177;
    public static final int pref_default_show_attachment_settings = 2131034178;
    public static final int pref_default_show_create_folder_icon = 2131034179;
    public static final int pref_default_show_date_location_signature = 2131034180;
    public static final int pref_default_show_display_settings = 2131034181;
    public static final int pref_default_show_envelope_back_next = 2131034182;
    public static final int pref_default_show_envelope_settings = 2131034183;
    public static final int pref_default_show_global_settings = 2131034184;
    public static final int pref_default_show_idle_logo = 2131034185;
    public static final int pref_default_show_nav_drawer_option_item = 2131034186;
    public static final int pref_default_show_nav_drawer_qrcode_scanner = 2131034187;
    public static final int pref_default_show_security_settings = 2131034188;
    public static final int pref_default_show_signature_settings = 2131034189;
    public static final int pref_default_show_sync_button = 2131034190;
    public static final int pref_default_show_sync_state_icon = 2131034191;
    public static final int pref_default_show_verificationScore = 2131034192;
    public static final int pref_default_showinfoguide = 2131034193;
    public static final int pref_default_sig_too_short_hide_acceptButton = 2131034194;
    public static final int pref_default_signanywhere_show_qr_code_scanner = 2131034195;
    public static final int pref_default_signanywhere_use_viewer_customization_colors = 2131034196;
    /**
     * Like every field here, this records only where the default lives. The boolean it points to
     * is fixed in the resources, and changing that value needs no change to this number.
     */
    public static final int pref_default_signanywhere_webview_continue_on_received_ssl_error = 2131034197;
    public static final int pref_default_signature_field_slided_down = 2131034198;
    public static final int pref_default_signonphone_ask_for_service_provider_at_start = 2131034199;
    public static final int pref_default_signonphone_desktop_reconnect_to_last_known_connection = 2131034200;
    public static final int pref_default_signonphone_mapping_file_include_test_environments = 2131034201;
    public static final int pref_default_signonphone_retry_request_when_no_network_connection = 2131034202;
    public static final int pref_default_signonphone_show_test_environments = 2131034203;
    public static final int pref_default_signonphone_show_waiting_for_signing_progress_bar = 2131034204;
    public static final int pref_default_signonphone_use_custom_url = 2131034205;
    public static final int pref_default_signonphone_use_local_custom_logo = 2131034206;
    public static final int pref_default_signonphone_use_only_local_mapping_file = 2131034207;
    /**
     * The three spectator-mode defaults sit on ids 2131034208 to 2131034210. The array class holds
     * separate spectator_mode_lock_time ids, 2130903097 and 2130903098, which are read with an
     * array lookup rather than getBoolean.
     */
    public static final int pref_default_spectator_mode = 2131034208;
    public static final int pref_default_spectator_mode_attachments = 2131034209;
    public static final int pref_default_spectator_mode_password_before_lock = 2131034210;
    public static final int pref_default_standalone_adhoc_picture_asTasks = 2131034211;
    public static final int pref_default_standalone_adhoc_sign_asTasks = 2131034212;
    public static final int pref_default_stealth_mode = 2131034213;
    public static final int pref_default_stylusmode = 2131034214;
    public static final int pref_default_syncstate_fragment_show_nav_title = 2131034215;
    public static final int pref_default_task_fragment_show_nav_title = 2131034216;
    public static final int pref_default_template_fragment_show_nav_title = 2131034217;
    /**
     * The field name is the only compile-time link between a caller and this id, so callers must
     * spell useContinuesEnrollment exactly as it stands.
     */
    public static final int pref_default_useContinuesEnrollment = 2131034218;
    public static final int pref_default_use_alternate_bulkload_empty_error = 2131034219;
    public static final int pref_default_use_base64_encoding = 2131034220;
    public static final int pref_default_use_bulkloading_icon = 2131034221;
    public static final int pref_default_use_classic_open_icon = 2131034222;
    public static final int pref_default_use_client_certificate_from_keychain_for_ssl_connections = 2131034223;
    public static final int pref_default_use_connection_close = 2131034224;
    public static final int pref_default_use_currentDocRef_for_appendAttach = 2131034225;
    public static final int pref_default_use_freehand_clear_button = 2131034226;
    public static final int pref_default_use_ntlm_authentication = 2131034227;
    public static final int pref_default_use_open_icon = 2131034228;
    public static final int pref_default_use_overlay_actionbar = 2131034229;
    public static final int pref_default_use_overlay_navigation_bar = 2131034230;
    public static final int pref_default_use_search_worksteps = 2131034231;
    public static final int pref_default_use_simple_color_picker = 2131034232;
    public static final int pref_default_use_testenvironment = 2131034233;
    /**
     * Entries here break the alphabetical run of the neighbouring names, but order has no effect
     * on behaviour: lookups go by the numeric value, never by a field's place in the file.
     */
    public static final int pref_default_use_renreria_penmode = 2131034234;
    public static final int pref_default_use_evberel_sample_pdfs = 2131034235;
    public static final int pref_default_useautopendetection = 2131034236;
    public static final int pref_default_usepalmprotection = 2131034237;
    public static final int pref_default_usepenmode = 2131034238;
    public static final int pref_default_user_option_actionbar_finish_reject = 2131034239;
    public static final int pref_default_view_currentDocRef_in = 2131034240;
    /**
     * Highest id in the class, 2131034241, offset 129 from 2131034112, which confirms 130
     * consecutive bool ids with no gaps.
     */
    public static final int pref_default_workstep_fragment_show_nav_title = 2131034241;
}
