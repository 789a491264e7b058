/*
 * Holds drawable identifiers as public static final int fields, one per name, for other code to
 * pass around and compare. The fields come in two forms. Fields initialized where they are
 * declared are compile-time constants. Blank finals get their value in the static initializer at
 * the end of the class. Values rise strictly in declaration order, so the two forms interleave:
 * 2131230720 goes to the first blank final, 2131230721 to the next inline field, and 2131230722
 * back to a blank final. No field can change after class initialization.
 */
package app.resource.ids;

/**
 * Has no instance state: every member is static, so callers read the fields through the class name
 * and need no instance.
 */
public final class DrawableIds {
  /**
   * This is a blank final, so Java requires the static initializer to assign it exactly once.
   * Deleting that assignment, or also giving it an initializer here, is a compile error. Because
   * it is not a constant variable, a read from another class goes through the field at run time
   * and triggers initialization of this class. It also cannot serve as a switch case label.
   */
  public static final int abc_ab_share_pack_mtrl_alpha;

  /**
   * Initialized in place, so this is a constant expression. The compiler copies 2131230721 into
   * every class that reads it, and if the value here changes, those classes keep the old number
   * until they are recompiled. It can be used as a case label or annotation value.
   */
  public static final int abc_action_bar_item_background_material = 2131230721;

  public static final int abc_btn_borderless_material;

  public static final int abc_btn_check_material;

  public static final int abc_btn_check_material_anim;

  /**
   * The numeric suffixes in these names play no part in the value. This field and the next simply
   * take the consecutive values 2131230725 and 2131230726 from their place in the order.
   */
  public static final int abc_btn_check_to_on_mtrl_000 = 2131230725;

  public static final int abc_btn_check_to_on_mtrl_015 = 2131230726;

  public static final int abc_btn_colored_material;

  public static final int abc_btn_default_mtrl_shape;

  public static final int abc_btn_radio_material;

  public static final int abc_btn_radio_material_anim;

  public static final int abc_btn_radio_to_on_mtrl_000 = 2131230731;

  public static final int abc_btn_radio_to_on_mtrl_015 = 2131230732;

  public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230733;

  public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230734;

  public static final int abc_cab_background_internal_bg;

  public static final int abc_cab_background_top_material;

  public static final int abc_cab_background_top_mtrl_alpha;

  /**
   * Sits between the static-block values 2131230737 and 2131230739, so a field added here needs a
   * value not already taken by either form.
   */
  public static final int abc_control_background_material = 2131230738;

  public static final int abc_dialog_material_background;

  public static final int abc_edit_text_material;

  public static final int abc_ic_ab_back_material;

  public static final int abc_ic_arrow_drop_right_black_24dp = 2131230742;

  public static final int abc_ic_clear_material = 2131230743;

  public static final int abc_ic_commit_search_api_mtrl_alpha;

  public static final int abc_ic_go_search_api_material = 2131230745;

  public static final int abc_ic_menu_copy_mtrl_am_alpha;

  public static final int abc_ic_menu_cut_mtrl_alpha;

  public static final int abc_ic_menu_overflow_material = 2131230748;

  public static final int abc_ic_menu_paste_mtrl_am_alpha;

  public static final int abc_ic_menu_selectall_mtrl_alpha;

  public static final int abc_ic_menu_share_mtrl_alpha;

  public static final int abc_ic_search_api_material = 2131230752;

  public static final int abc_ic_voice_search_api_material = 2131230753;

  public static final int abc_item_background_holo_dark = 2131230754;

  public static final int abc_item_background_holo_light = 2131230755;

  public static final int abc_list_divider_material = 2131230756;

  public static final int abc_list_divider_mtrl_alpha;

  public static final int abc_list_focused_holo = 2131230758;

  public static final int abc_list_longpressed_holo = 2131230759;

  public static final int abc_list_pressed_holo_dark = 2131230760;

  public static final int abc_list_pressed_holo_light = 2131230761;

  public static final int abc_list_selector_background_transition_holo_dark = 2131230762;

  public static final int abc_list_selector_background_transition_holo_light = 2131230763;

  public static final int abc_list_selector_disabled_holo_dark = 2131230764;

  public static final int abc_list_selector_disabled_holo_light = 2131230765;

  public static final int abc_list_selector_holo_dark = 2131230766;

  public static final int abc_list_selector_holo_light = 2131230767;

  public static final int abc_menu_hardkey_panel_mtrl_mult;

  public static final int abc_popup_background_mtrl_mult;

  public static final int abc_ratingbar_indicator_material;

  public static final int abc_ratingbar_material;

  public static final int abc_ratingbar_small_material;

  public static final int abc_scrubber_control_off_mtrl_alpha = 2131230773;

  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230774;

  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230775;

  public static final int abc_scrubber_primary_mtrl_alpha = 2131230776;

  public static final int abc_scrubber_track_mtrl_alpha = 2131230777;

  public static final int abc_seekbar_thumb_material;

  public static final int abc_seekbar_tick_mark_material;

  public static final int abc_seekbar_track_material;

  public static final int abc_spinner_mtrl_am_alpha;

  public static final int abc_spinner_textfield_background_material;

  public static final int abc_star_black_48dp;

  public static final int abc_star_half_black_48dp;

  public static final int abc_switch_thumb_material;

  public static final int abc_switch_track_mtrl_alpha;

  public static final int abc_tab_indicator_material;

  public static final int abc_tab_indicator_mtrl_alpha = 2131230788;

  public static final int abc_text_cursor_material;

  public static final int abc_text_select_handle_left_mtrl;

  public static final int abc_text_select_handle_middle_mtrl;

  public static final int abc_text_select_handle_right_mtrl;

  public static final int abc_textfield_activated_mtrl_alpha;

  public static final int abc_textfield_default_mtrl_alpha;

  public static final int abc_textfield_search_activated_mtrl_alpha;

  public static final int abc_textfield_search_default_mtrl_alpha;

  public static final int abc_textfield_search_material;

  /**
   * Ends an unbroken run of 79 values, 2131230720 through 2131230798, one per field. The next
   * field starts at 2131230857, so values are distinct across the class but not contiguous.
   */
  public static final int abc_vector_test = 2131230798;

  /**
   * These eight fields take 2131230857 through 2131230864 in declaration order, each one above the
   * last.
   */
  public static final int btn_checkbox_checked_mtrl = 2131230857;

  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230858;

  public static final int btn_checkbox_unchecked_mtrl = 2131230859;

  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230860;

  public static final int btn_radio_off_mtrl = 2131230861;

  public static final int btn_radio_off_to_on_mtrl_animation = 2131230862;

  public static final int btn_radio_on_mtrl = 2131230863;

  public static final int btn_radio_on_to_off_mtrl_animation = 2131230864;

  /**
   * The notification fields run from 2131231251 to 2131231262 with no gap, still in declaration
   * order.
   */
  public static final int notification_action_background = 2131231251;

  public static final int notification_bg = 2131231252;

  public static final int notification_bg_low = 2131231253;

  public static final int notification_bg_low_normal = 2131231254;

  public static final int notification_bg_low_pressed = 2131231255;

  public static final int notification_bg_normal = 2131231256;

  public static final int notification_bg_normal_pressed = 2131231257;

  public static final int notification_icon_background = 2131231258;

  public static final int notification_template_icon_bg = 2131231259;

  public static final int notification_template_icon_low_bg = 2131231260;

  public static final int notification_tile_bg = 2131231261;

  public static final int notify_panel_notification_icon_bg = 2131231262;

  /**
   * This pair, 2131231292 and 2131231293, holds the highest values in the class.
   */
  public static final int tooltip_frame_dark = 2131231292;

  public static final int tooltip_frame_light = 2131231293;

  static {
    // Runs once, when the class is first initialized, before any outside read of a blank final can
    // see it. Assignments follow declaration order, and each value fills a slot between inline
    // neighbours. For example, abc_btn_borderless_material gets 2131230722, just after the inline
    // 2131230721, and the next inline value, 2131230725, follows the static 2131230724.
    abc_ab_share_pack_mtrl_alpha = 2131230720;
    abc_btn_borderless_material = 2131230722;
    abc_btn_check_material = 2131230723;
    abc_btn_check_material_anim = 2131230724;
    abc_btn_colored_material = 2131230727;
    abc_btn_default_mtrl_shape = 2131230728;
    abc_btn_radio_material = 2131230729;
    abc_btn_radio_material_anim = 2131230730;
    abc_cab_background_internal_bg = 2131230735;
    abc_cab_background_top_material = 2131230736;
    abc_cab_background_top_mtrl_alpha = 2131230737;
    abc_dialog_material_background = 2131230739;
    abc_edit_text_material = 2131230740;
    abc_ic_ab_back_material = 2131230741;
    abc_ic_commit_search_api_mtrl_alpha = 2131230744;
    abc_ic_menu_copy_mtrl_am_alpha = 2131230746;
    abc_ic_menu_cut_mtrl_alpha = 2131230747;
    abc_ic_menu_paste_mtrl_am_alpha = 2131230749;
    abc_ic_menu_selectall_mtrl_alpha = 2131230750;
    abc_ic_menu_share_mtrl_alpha = 2131230751;
    abc_list_divider_mtrl_alpha = 2131230757;
    abc_menu_hardkey_panel_mtrl_mult = 2131230768;
    abc_popup_background_mtrl_mult = 2131230769;
    abc_ratingbar_indicator_material = 2131230770;
    abc_ratingbar_material = 2131230771;
    abc_ratingbar_small_material = 2131230772;
    abc_seekbar_thumb_material = 2131230778;
    abc_seekbar_tick_mark_material = 2131230779;
    abc_seekbar_track_material = 2131230780;
    abc_spinner_mtrl_am_alpha = 2131230781;
    abc_spinner_textfield_background_material = 2131230782;
    abc_star_black_48dp = 2131230783;
    abc_star_half_black_48dp = 2131230784;
    abc_switch_thumb_material = 2131230785;
    abc_switch_track_mtrl_alpha = 2131230786;
    abc_tab_indicator_material = 2131230787;
    abc_text_cursor_material = 2131230789;
    abc_text_select_handle_left_mtrl = 2131230790;
    abc_text_select_handle_middle_mtrl = 2131230791;
    abc_text_select_handle_right_mtrl = 2131230792;
    abc_textfield_activated_mtrl_alpha = 2131230793;
    abc_textfield_default_mtrl_alpha = 2131230794;
    abc_textfield_search_activated_mtrl_alpha = 2131230795;
    abc_textfield_search_default_mtrl_alpha = 2131230796;
    // The last assignment, 2131230797, is one below the inline abc_vector_test value 2131230798,
    // which closes the run.
    abc_textfield_search_material = 2131230797;
  }
}
