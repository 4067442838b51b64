/*
 * Holds a flat table of public static final int ids, one per name, with no methods and no instance
 * state. Most fields are compile-time constants initialized inline. Eight are blank finals that
 * get their values in the static block at the end. Every value shares the prefix 0x7f08, and the
 * values rise in declaration order, so no two fields share an id.
 */
package com.google.android.material;

/**
 * Callers only read the static fields. Nothing here takes input or changes after class
 * initialization, so the table is fixed once the class is loaded.
 */
public final class R$drawable {
    /**
     * This is the lowest id in the table. Each later field holds a larger value. Gaps are allowed:
     * 0x7f080045 is followed by 0x7f080048, so 0x46 and 0x47 belong to no field here. A new entry
     * should take a value that keeps the order and matches no existing field.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 0x7f080007;
    public static final int abc_action_bar_item_background_material = 0x7f080008;
    public static final int abc_btn_borderless_material = 0x7f080009;
    public static final int abc_btn_check_material = 0x7f08000a;
    public static final int abc_btn_check_material_anim = 0x7f08000b;
    public static final int abc_btn_check_to_on_mtrl_000 = 0x7f08000c;
    public static final int abc_btn_check_to_on_mtrl_015 = 0x7f08000d;
    public static final int abc_btn_colored_material = 0x7f08000e;
    public static final int abc_btn_default_mtrl_shape = 0x7f08000f;
    public static final int abc_btn_radio_material = 0x7f080010;
    public static final int abc_btn_radio_material_anim = 0x7f080011;
    public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f080012;
    public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080013;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080014;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080015;
    public static final int abc_cab_background_internal_bg = 0x7f080016;
    public static final int abc_cab_background_top_material = 0x7f080017;
    public static final int abc_cab_background_top_mtrl_alpha = 0x7f080018;
    public static final int abc_control_background_material = 0x7f080019;
    public static final int abc_dialog_material_background = 0x7f08001a;
    public static final int abc_edit_text_material = 0x7f08001b;
    public static final int abc_ic_ab_back_material = 0x7f08001c;
    public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f08001d;
    public static final int abc_ic_clear_material = 0x7f08001e;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f08001f;
    public static final int abc_ic_go_search_api_material = 0x7f080020;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f080021;
    public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f080022;
    public static final int abc_ic_menu_overflow_material = 0x7f080023;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f080024;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f080025;
    public static final int abc_ic_menu_share_mtrl_alpha = 0x7f080026;
    public static final int abc_ic_search_api_material = 0x7f080027;
    public static final int abc_ic_voice_search_api_material = 0x7f080028;
    public static final int abc_item_background_holo_dark = 0x7f080029;
    public static final int abc_item_background_holo_light = 0x7f08002a;
    public static final int abc_list_divider_material = 0x7f08002b;
    public static final int abc_list_divider_mtrl_alpha = 0x7f08002c;
    public static final int abc_list_focused_holo = 0x7f08002d;
    public static final int abc_list_longpressed_holo = 0x7f08002e;
    public static final int abc_list_pressed_holo_dark = 0x7f08002f;
    public static final int abc_list_pressed_holo_light = 0x7f080030;
    public static final int abc_list_selector_background_transition_holo_dark = 0x7f080031;
    public static final int abc_list_selector_background_transition_holo_light = 0x7f080032;
    public static final int abc_list_selector_disabled_holo_dark = 0x7f080033;
    public static final int abc_list_selector_disabled_holo_light = 0x7f080034;
    public static final int abc_list_selector_holo_dark = 0x7f080035;
    public static final int abc_list_selector_holo_light = 0x7f080036;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f080037;
    public static final int abc_popup_background_mtrl_mult = 0x7f080038;
    public static final int abc_ratingbar_indicator_material = 0x7f080039;
    public static final int abc_ratingbar_material = 0x7f08003a;
    public static final int abc_ratingbar_small_material = 0x7f08003b;
    public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f08003c;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f08003d;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f08003e;
    public static final int abc_scrubber_primary_mtrl_alpha = 0x7f08003f;
    public static final int abc_scrubber_track_mtrl_alpha = 0x7f080040;
    public static final int abc_seekbar_thumb_material = 0x7f080041;
    public static final int abc_seekbar_tick_mark_material = 0x7f080042;
    public static final int abc_seekbar_track_material = 0x7f080043;
    public static final int abc_spinner_mtrl_am_alpha = 0x7f080044;
    public static final int abc_spinner_textfield_background_material = 0x7f080045;
    /**
     * The jump from 0x7f080045 on the line above to 0x7f080048 here is one of several gaps.
     * Another is 0x7f08004c to 0x7f080050 a few lines below. Filling a gap with a value already in
     * use would give two names the same id.
     */
    public static final int abc_switch_thumb_material = 0x7f080048;
    public static final int abc_switch_track_mtrl_alpha = 0x7f080049;
    public static final int abc_tab_indicator_material = 0x7f08004a;
    public static final int abc_tab_indicator_mtrl_alpha = 0x7f08004b;
    public static final int abc_text_cursor_material = 0x7f08004c;
    public static final int abc_textfield_activated_mtrl_alpha = 0x7f080050;
    public static final int abc_textfield_default_mtrl_alpha = 0x7f080051;
    public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f080052;
    public static final int abc_textfield_search_default_mtrl_alpha = 0x7f080053;
    public static final int abc_textfield_search_material = 0x7f080054;
    public static final int abc_vector_test = 0x7f080055;
    public static final int avd_hide_password = 0x7f080065;
    public static final int avd_show_password = 0x7f080066;
    public static final int btn_checkbox_checked_mtrl = 0x7f08007b;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f08007c;
    public static final int btn_checkbox_unchecked_mtrl = 0x7f08007d;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f08007e;
    public static final int btn_radio_off_mtrl = 0x7f08008e;
    public static final int btn_radio_off_to_on_mtrl_animation = 0x7f08008f;
    public static final int btn_radio_on_mtrl = 0x7f080092;
    public static final int btn_radio_on_to_off_mtrl_animation = 0x7f080093;
    /**
     * The ids step from 0x7f080093 straight to 0x7f0800d4, so declaration order follows value
     * rather than dense numbering.
     */
    public static final int design_fab_background = 0x7f0800d4;
    public static final int design_ic_visibility = 0x7f0800d5;
    public static final int design_ic_visibility_off = 0x7f0800d6;
    /**
     * This is the first of eight blank finals. It has no initializer here and gets exactly one
     * assignment in the static block. Removing that assignment, or adding a second one, is a
     * compile error. Its value 0x7f0800d7 sits between 0x7f0800d6 above and 0x7f0800d8 below,
     * which keeps the ascending order.
     */
    public static final int design_password_eye;
    public static final int design_snackbar_background = 0x7f0800d8;
    public static final int ic_clock_black_24dp = 0x7f080112;
    public static final int ic_keyboard_black_24dp = 0x7f080116;
    public static final int ic_m3_chip_check = 0x7f080118;
    public static final int ic_m3_chip_checked_circle = 0x7f080119;
    public static final int ic_m3_chip_close = 0x7f08011a;
    public static final int ic_mtrl_checked_circle = 0x7f08012d;
    public static final int ic_mtrl_chip_checked_black = 0x7f08012e;
    public static final int ic_mtrl_chip_checked_circle = 0x7f08012f;
    public static final int ic_mtrl_chip_close_circle = 0x7f080130;
    public static final int m3_appbar_background = 0x7f080147;
    public static final int m3_popupmenu_background_overlay = 0x7f080148;
    public static final int m3_radiobutton_ripple = 0x7f080149;
    public static final int m3_selection_control_ripple = 0x7f08014a;
    public static final int m3_tabs_background = 0x7f08014b;
    public static final int m3_tabs_line_indicator = 0x7f08014c;
    public static final int m3_tabs_rounded_line_indicator = 0x7f08014d;
    public static final int m3_tabs_transparent_background = 0x7f08014e;
    public static final int material_cursor_drawable = 0x7f08014f;
    /**
     * This is a blank final, assigned 0x7f080150 in the static block. That value falls between
     * material_cursor_drawable at 0x7f08014f and material_ic_clear_black_24dp at 0x7f080151.
     */
    public static final int material_ic_calendar_black_24dp;
    public static final int material_ic_clear_black_24dp = 0x7f080151;
    public static final int material_ic_edit_black_24dp;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 0x7f080153;
    public static final int material_ic_keyboard_arrow_next_black_24dp = 0x7f080154;
    public static final int material_ic_keyboard_arrow_previous_black_24dp = 0x7f080155;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 0x7f080156;
    public static final int material_ic_menu_arrow_down_black_24dp = 0x7f080157;
    public static final int material_ic_menu_arrow_up_black_24dp = 0x7f080158;
    public static final int mtrl_dialog_background = 0x7f080159;
    /**
     * This field and the next are both blank finals. They get 0x7f08015a and 0x7f08015b in the
     * static block. Those values are the two consecutive ids between mtrl_dialog_background at
     * 0x7f080159 and mtrl_ic_arrow_drop_up at 0x7f08015c.
     */
    public static final int mtrl_dropdown_arrow;
    public static final int mtrl_ic_arrow_drop_down;
    public static final int mtrl_ic_arrow_drop_up = 0x7f08015c;
    public static final int mtrl_ic_cancel;
    public static final int mtrl_ic_error = 0x7f08015e;
    public static final int mtrl_navigation_bar_item_background;
    public static final int mtrl_popupmenu_background = 0x7f080160;
    public static final int mtrl_popupmenu_background_overlay = 0x7f080161;
    public static final int mtrl_tabs_default_indicator = 0x7f080162;
    /**
     * This is a blank final, assigned 0x7f080168 in the static block. The next constant starts at
     * 0x7f080169, and 0x7f080163 through 0x7f080167 belong to no field here.
     */
    public static final int navigation_empty_icon;
    public static final int notification_action_background = 0x7f080169;
    public static final int notification_bg = 0x7f08016a;
    public static final int notification_bg_low = 0x7f08016b;
    public static final int notification_bg_low_normal = 0x7f08016c;
    public static final int notification_bg_low_pressed = 0x7f08016d;
    public static final int notification_bg_normal = 0x7f08016e;
    public static final int notification_bg_normal_pressed = 0x7f08016f;
    public static final int notification_icon_background = 0x7f080170;
    public static final int notification_template_icon_bg = 0x7f080171;
    public static final int notification_template_icon_low_bg = 0x7f080172;
    public static final int notification_tile_bg = 0x7f080173;
    public static final int notify_panel_notification_icon_bg = 0x7f080174;
    /**
     * This id and the two tooltip ids after it are the highest in the table. Any new entry whose
     * value goes past 0x7f08019f belongs after them.
     */
    public static final int test_custom_background = 0x7f08019b;
    public static final int tooltip_frame_dark = 0x7f08019e;
    public static final int tooltip_frame_light = 0x7f08019f;

    // Assigned here so these ids are not compile-time constants
    static {
        // Because this is assigned in a static initializer, the field is not a constant variable
        // in the Java sense. Code elsewhere that reads it compiles to a real field access, and
        // that access triggers initialization of this class on first use. A reference to an inline
        // field such as design_fab_background is instead copied into the calling class at compile
        // time. That difference also means these eight fields cannot appear as switch case labels
        // or annotation element values.
        design_password_eye = 0x7f0800d7;
        material_ic_calendar_black_24dp = 0x7f080150;
        material_ic_edit_black_24dp = 0x7f080152;
        mtrl_dropdown_arrow = 0x7f08015a;
        mtrl_ic_arrow_drop_down = 0x7f08015b;
        mtrl_ic_cancel = 0x7f08015d;
        mtrl_navigation_bar_item_background = 0x7f08015f;
        // None of these assignments reads another field, so their order inside the block does not
        // affect the results. A further id that must stay a runtime value needs two parts: a
        // declaration above with no initializer and one assignment here. Giving it an initializer
        // in its declaration would make it a compile-time constant again.
        navigation_empty_icon = 0x7f080168;
    }
}
