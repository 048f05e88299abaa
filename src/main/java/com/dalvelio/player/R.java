package com.dalvelio.player;

public final class R {
    public static final class array {
        public static final int lc_arr_audio_extensions=0x7f080000;//支持的音频格式
        public static final int lc_arr_at_extensions=0x7f080001;
    }
    public static final class attr {
        public static final int backgroundColor=0x7f010000;
        public static final int textColor=0x7f010001;
        public static final int backgroundTransparent=0x7f010002;
        public static final int animationDuration=0x7f010003;
        public static final int linearFlying=0x7f010005;
        public static final int position=0x7f010004;
        public static final int openedHandle=0x7f010006;
        public static final int closedHandle=0x7f010007;
        public static final int transitionDrawable=0x7f010008;
        public static final int transitionDrawableLength=0x7f010009;
        public static final int transitionTextColorUp=0x7f01000a;
        public static final int transitionTextColorDown=0x7f01000b;
    }
    public static final class color {
        public static final int aud_tv_title_text_color = 0x7f050004;
        public static final int aud_tv_introduction_text_color = 0x7f050005;
        public static final int cp_tv_text_color = 0x7f050006;
        public static final int csa_btn_item_text_color = 0x7f050007;
        public static final int cd_tv_title_text_color = 0x7f050008;
        public static final int cd_btn_text_color = 0x7f050009;
        public static final int transparent = 0x7f05000a;
        public static final int fsd_tv_title_text_color = 0x7f05000b;
        public static final int fsd_btn_text_color = 0x7f05000c;
        public static final int fsd_btn_back_text_color = 0x7f05000d;
        public static final int fsa_tv_title = 0x7f05000e;
        public static final int s_tv_text_color = 0x7f05000f;
        public static final int sta_tv_statistic_info_text_color = 0x7f050010;
        public static final int lp_tv_lrc_text_color = 0x7f050011;
        public static final int pp_tv_text_color = 0x7f050012;
        public static final int pl_tv_list_size_text_color = 0x7f050013;
        public static final int mn_iv_adcover_bg = 0x7f050014;
        public static final int dcp_tv_title_text_color = 0x7f050015;
        public static final int dcp_tv_completed_text_color = 0x7f050016;
        public static final int s_tv_title_text_color = 0x7f050017;
        public static final int toast_text_color = 0x7f050018;
        public static final int tv_text_color = 0x7f050019;
        public static final int lva_tv_first_row_text_color = 0x7f05001a;
        public static final int lva_tv_second_row_text_color = 0x7f05001b;
        public static final int lva_tv_disabled_text_color = 0x7f05001c;
        public static final int av_adview_bg = 0x7f05001d;
        public static final int av_adview_text_color = 0x7f05001e;
        public static final int l_tv_app_name_text_color = 0x7f050000;
        public static final int l_tv_info_text_color = 0x7f050001;
        public static final int l_tv_app_version_text_color = 0x7f050002;
        public static final int l_tv_app_info_text_color = 0x7f050003;
    }
    public static final class dimen {
        public static final int mn_iv_ad_cover_height = 0x7f060000;

        public static final int l_tv_app_name_text_size = 0x7f060001;
        public static final int l_tv_app_name_margin = 0x7f060002;
        public static final int l_tv_info_text_size = 0x7f060003;
        public static final int l_tv_app_version_text_size = 0x7f060004;
        public static final int l_tv_app_info_text_size = 0x7f060005;
        public static final int l_tv_info_margin = 0x7f060006;
        public static final int aud_height = 0x7f060007;
        public static final int aud_width = 0x7f060008;
        public static final int aud_ll_title_height = 0x7f060009;
        public static final int aud_rl_bottom_margin = 0x7f06000a;
        public static final int aud_rl_top_padding = 0x7f06000b;
        public static final int aud_tv_title_padding = 0x7f06000c;
        public static final int aud_tv_introduction_text_size = 0x7f06000d;
        public static final int pp_rl_height = 0x7f06000e;
        public static final int pp_btn_next_margin_right = 0x7f06000f;
        public static final int pp_btn_play_pause_margin_right = 0x7f060010;
        public static final int pp_rl_progress_margin = 0x7f060011;
        public static final int pp_btn_cycle_type_margin_left = 0x7f060012;
        public static final int pp_tv_text_size = 0x7f060013;
        public static final int pp_sb_progress_padding = 0x7f060014;
        public static final int pp_tv_padding = 0x7f060015;
        public static final int pp_btn_padding = 0x7f060016;
        public static final int np_iv_margin = 0x7f060017;
        public static final int np_rl_height = 0x7f060018;
        public static final int pl_btn_randomize_list_margin = 0x7f060019;
        public static final int pl_btn_plus_padding = 0x7f06001a;
        public static final int pl_btn_plus_padding_top = 0x7f06001b;
        public static final int pl_btn_plus_padding_bottom = 0x7f06001c;
        public static final int pl_tv_list_size_text_size = 0x7f06001d;
        public static final int pla_ib_margin = 0x7f06001e;
        public static final int stp_btn_most_play_margin = 0x7f06001f;
        public static final int lp_iv_album_thumbnail_size = 0x7f060020;
        public static final int lp_iv_album_thumbnail_margin = 0x7f060021;
        public static final int lp_btn_list_margin_bottom = 0x7f060022;
        public static final int lp_btn_list_margin_right = 0x7f060023;
        public static final int lp_tv_lrc_margin = 0x7f060024;
        public static final int lp_tv_lrc_text_size = 0x7f060025;
        public static final int lp_tv_lrc_rows = 0x7f060026;
        public static final int cp_g_content_width = 0x7f060027;
        public static final int cp_btn_add_all_to_playlist_margin = 0x7f060028;
        public static final int cp_ll_all_margin = 0x7f060029;
        public static final int cp_rl_categories_height = 0x7f06002a;
        public static final int cp_rl_authors_height = 0x7f06002b;
        public static final int cp_rl_authors_margin = 0x7f06002c;
        public static final int cp_rl_categories_margin = 0x7f06002d;
        public static final int cp_ll_categories_margin = 0x7f06002e;
        public static final int cp_ll_authors_margin = 0x7f06002f;
        public static final int csa_btn_padding = 0x7f060030;
        public static final int cd_height = 0x7f060031;
        public static final int cd_width = 0x7f060032;
        public static final int cd_rl_top_padding = 0x7f060033;
        public static final int cd_rl_bottom_margin = 0x7f060034;
        public static final int cd_rl_bottom_padding = 0x7f060035;
        public static final int cd_tv_title_padding = 0x7f060036;
        public static final int cd_btn_create_category_padding_top = 0x7f060037;
        public static final int cd_btn_create_category_padding_bottom = 0x7f060038;
        public static final int cd_ll_title_height = 0x7f060039;
        public static final int cd_et_category_name_padding_left = 0x7f06003a;
        public static final int cd_et_category_name_padding_right = 0x7f06003b;
        public static final int cd_et_category_name_padding = 0x7f06003c;
        public static final int cda_tv_category_name_padding = 0x7f06003d;

        public static final int fsd_ll_title_height = 0x7f06003e;
        public static final int fsd_tv_title_padding = 0x7f06003f;
        public static final int fsd_rl_padding = 0x7f060040;
        public static final int sp_et_search_input_padding_left = 0x7f060041;
        public static final int sp_et_search_input_padding_right = 0x7f060042;
        public static final int sp_et_search_input_padding = 0x7f060043;
        public static final int dcp_tv_completed_text_size = 0x7f060044;
        public static final int dcp_tv_title_text_size = 0x7f060045;

        public static final int s_tv_title_text_size = 0x7f060046;
        public static final int toast_text_size = 0x7f060047;
        public static final int lv_margin = 0x7f060048;
        public static final int lva_height = 0x7f060049;
        public static final int lva_margin = 0x7f06004a;
        public static final int gly_spacing = 0x7f06004b;
        public static final int content_margin = 0x7f06004c;
        public static final int lva_tv_first_row_text_size = 0x7f06004d;
        public static final int lva_tv_second_row_text_size = 0x7f06004e;
        public static final int btn_margin = 0x7f06004f;
        public static final int btn_padding_top = 0x7f060050;
        public static final int btn_padding_bottom = 0x7f060051;
        public static final int btn_text_size = 0x7f060052;
        public static final int content_top_height = 0x7f060053;
        public static final int content_bottom_height = 0x7f060054;
        public static final int content_margin_bottom = 0x7f060055;
    }
    public static final class drawable {
        public static final int aud_rl_bottom_bg = 0x7f020000;
        public static final int aud_rl_top_bg = 0x7f020001;
        public static final int btn = 0x7f020002;
        public static final int btn_focused = 0x7f020003;
        public static final int btn_handle = 0x7f020004;
        public static final int btn_normal = 0x7f020005;
        public static final int btn_pressed = 0x7f020006;
        public static final int btn_selected = 0x7f020007;
        public static final int cd_et_category_name_bg = 0x7f020008;
        public static final int cd_iv_icon = 0x7f020009;
        public static final int cd_rl_create_category_bg = 0x7f02000a;
        public static final int cd_rl_top_bg = 0x7f02000b;
        public static final int cda_iv_default = 0x7f02000c;
        public static final int cda_iv_selected = 0x7f02000d;
        public static final int cda_iv_undefault = 0x7f02000e;
        public static final int cda_iv_unselected = 0x7f02000f;
        public static final int com_download_icon = 0x7f020010;
        public static final int content_bg = 0x7f020011;
        public static final int cp_btn = 0x7f020012;
        public static final int cp_btn_add_all_to_download_list = 0x7f020013;
        public static final int cp_btn_add_all_to_download_list_focused = 0x7f020014;
        public static final int cp_btn_add_all_to_download_list_normal = 0x7f020015;
        public static final int cp_btn_add_all_to_download_pressed = 0x7f020016;
        public static final int cp_btn_add_all_to_playlist = 0x7f020017;
        public static final int cp_btn_add_all_to_playlist_focused = 0x7f020018;
        public static final int cp_btn_add_all_to_playlist_normal = 0x7f020019;
        public static final int cp_btn_add_all_to_playlist_pressed = 0x7f02001a;
        public static final int cp_btn_delete_all = 0x7f02001b;
        public static final int cp_btn_delete_all_focused = 0x7f02001c;
        public static final int cp_btn_delete_all_normal = 0x7f02001d;
        public static final int cp_btn_delete_all_pressed = 0x7f02001e;
        public static final int cp_btn_focused = 0x7f02001f;
        public static final int cp_btn_normal = 0x7f020020;
        public static final int cp_btn_selected = 0x7f020021;
        public static final int cp_btn_selected_focused = 0x7f020022;
        public static final int cp_btn_selected_normal = 0x7f020023;
        public static final int fsd_iv_icon = 0x7f020024;
        public static final int icon = 0x7f020025;
        public static final int l_iv_icon = 0x7f020026;
        public static final int l_lv_icon = 0x7f020027;
        public static final int loading = 0x7f020028;
        public static final int lp_btn_list = 0x7f020029;
        public static final int lp_btn_list_normal = 0x7f02002a;
        public static final int lp_btn_list_pressed = 0x7f02002b;
        public static final int lp_pnl_lyric_handle = 0x7f02002c;
        public static final int lp_pnl_lyric_handle_focused = 0x7f02002d;
        public static final int lp_pnl_lyric_handle_normal = 0x7f02002e;
        public static final int lv_divide = 0x7f02002f;

        public static final int lva_ib = 0x7f020030;
        public static final int lva_ib_add = 0x7f020031;
        public static final int lva_ib_add_disabled = 0x7f020032;
        public static final int lva_ib_add_normal = 0x7f020033;
        public static final int lva_ib_add_pressed = 0x7f020034;

        public static final int lva_ib_categorise = 0x7f020035;
        public static final int lva_ib_categorise_disabled = 0x7f020036;
        public static final int lva_ib_categorise_normal = 0x7f020037;
        public static final int lva_ib_categorise_pressed = 0x7f020038;

        public static final int lva_ib_delete = 0x7f020039;
        public static final int lva_ib_delete_disabled = 0x7f02003a;
        public static final int lva_ib_delete_normal = 0x7f02003b;
        public static final int lva_ib_delete_pressed = 0x7f02003c;

        public static final int lva_ib_download = 0x7f02003d;
        public static final int lva_ib_download_disabled = 0x7f02003e;
        public static final int lva_ib_download_normal = 0x7f02003f;
        public static final int lva_ib_download_pressed = 0x7f020040;

        public static final int lva_ib_lock = 0x7f020041;
        public static final int lva_ib_lock_disabled = 0x7f020042;
        public static final int lva_ib_lock_icon = 0x7f020043;
        public static final int lva_ib_lock_normal = 0x7f020044;
        public static final int lva_ib_lock_pressed = 0x7f020045;
        public static final int lva_ib_normal = 0x7f020046;
        public static final int lva_ib_play = 0x7f020047;
        public static final int lva_ib_play_disabled = 0x7f020048;
        public static final int lva_ib_play_normal = 0x7f020049;
        public static final int lva_ib_play_pressed = 0x7f02004a;
        public static final int lva_ib_pressed = 0x7f02004b;

        public static final int lva_ib_unlock = 0x7f02004c;
        public static final int lva_ib_unlock_disabled = 0x7f02004d;
        public static final int lva_ib_unlock_icon = 0x7f02004e;
        public static final int lva_ib_unlock_normal = 0x7f02004f;
        public static final int lva_ib_unlock_pressed = 0x7f020050;
        public static final int lva_iv_status_downloading = 0x7f020051;
        public static final int lva_iv_status_local = 0x7f020052;
        public static final int lva_iv_status_net = 0x7f020053;
        public static final int lva_iv_status_waitting_download = 0x7f020054;
        public static final int lva_selected_bg = 0x7f020055;
        public static final int main_bg=0x7f020056;
        public static final int mn_player_panel_bg = 0x7f020057;
        public static final int np_btn_categorise_panel = 0x7f020058;
        public static final int np_btn_categorise_panel_focused = 0x7f020059;
        public static final int np_btn_categorise_panel_normal = 0x7f02005a;
        public static final int np_btn_playlist = 0x7f02005b;
        public static final int np_btn_playlist_focused = 0x7f02005c;
        public static final int np_btn_playlist_normal = 0x7f02005d;
        public static final int np_btn_search_panel = 0x7f02005e;
        public static final int np_btn_search_panel_focused = 0x7f02005f;
        public static final int np_btn_search_panel_normal = 0x7f020060;
        public static final int np_btn_statistic_panel = 0x7f020061;
        public static final int np_btn_statistic_panel_focused = 0x7f020062;
        public static final int np_btn_statistic_panel_normal = 0x7f020063;
        public static final int np_iv_categorise_panel_selected = 0x7f020064;
        public static final int np_iv_playlist_selected = 0x7f020065;
        public static final int np_iv_search_panel_selected = 0x7f020066;
        public static final int np_iv_statistic_panel_selected = 0x7f020067;

        public static final int pl_btn_clear_list = 0x7f020068;
        public static final int pl_btn_clear_list_focused = 0x7f020069;
        public static final int pl_btn_clear_list_normal = 0x7f02006a;
        public static final int pl_btn_clear_list_pressed = 0x7f02006b;
        public static final int pl_btn_lock_all = 0x7f02006c;
        public static final int pl_btn_lock_all_normal = 0x7f02006d;
        public static final int pl_btn_lock_all_pressed = 0x7f02006e;
        public static final int pl_btn_lrc = 0x7f02006f;
        public static final int pl_btn_lrc_normal = 0x7f020070;
        public static final int pl_btn_lrc_pressed = 0x7f020071;
        public static final int pl_btn_plus = 0x7f020072;
        public static final int pl_btn_subtract = 0x7f020073;

        public static final int pl_btn_unlock_all = 0x7f020074;
        public static final int pl_btn_unlock_all_normal = 0x7f020075;
        public static final int pl_btn_unlock_all_pressed = 0x7f020076;
        public static final int pl_lv_play_list_adapter_first_bg = 0x7f020077;

        public static final int pp_btn_cycle_type_list = 0x7f020078;
        public static final int pp_btn_cycle_type_list_focused = 0x7f020079;
        public static final int pp_btn_cycle_type_list_normal = 0x7f02007a;
        public static final int pp_btn_cycle_type_list_pressed = 0x7f02007b;
        public static final int pp_btn_cycle_type_locked = 0x7f02007c;
        public static final int pp_btn_cycle_type_locked_focused = 0x7f02007d;
        public static final int pp_btn_cycle_type_locked_normal = 0x7f02007e;
        public static final int pp_btn_cycle_type_locked_pressed = 0x7f02007f;
        public static final int pp_btn_cycle_type_single = 0x7f020080;
        public static final int pp_btn_cycle_type_single_focused = 0x7f020081;
        public static final int pp_btn_cycle_type_single_normal = 0x7f020082;
        public static final int pp_btn_cycle_type_single_pressed = 0x7f020083;
        public static final int pp_btn_next = 0x7f020084;
        public static final int pp_btn_next_focused = 0x7f020085;
        public static final int pp_btn_next_normal = 0x7f020086;
        public static final int pp_btn_next_pressed = 0x7f020087;
        public static final int pp_btn_pause = 0x7f020088;
        public static final int pp_btn_pause_focused = 0x7f020089;
        public static final int pp_btn_pause_normal = 0x7f02008a;
        public static final int pp_btn_pause_pressed = 0x7f02008b;
        public static final int pp_btn_play = 0x7f02008c;
        public static final int pp_btn_play_focused = 0x7f02008d;
        public static final int pp_btn_play_normal = 0x7f02008e;
        public static final int pp_btn_play_pressed = 0x7f02008f;
        public static final int pp_sb_progress_drawable = 0x7f020090;
        public static final int pp_sb_progress_thumb = 0x7f020091;
        public static final int pp_sb_progress_thumb_focused = 0x7f020092;
        public static final int pp_sb_progress_thumb_normal = 0x7f020093;
        public static final int pp_sb_progress_thumb_pressed = 0x7f020094;
        public static final int sp_et_search_input_bg = 0x7f020095;
        public static final int sp_gv_searching = 0x7f020096;
        public static final int toast_bg = 0x7f020097;
    }
    public static final class id {
        public static final int top = 0x7f040000;
        public static final int bottom = 0x7f040001;
        public static final int left = 0x7f040002;
        public static final int right = 0x7f040003;
        public static final int l_rl = 0x7f040004;
        public static final int am_ll_info = 0x7f040005;
        public static final int am_iv_icon = 0x7f040006;
        public static final int am_tv_app_info = 0x7f040007;
        public static final int am_tv_app_name = 0x7f040008;
        public static final int am_tv_app_version = 0x7f040009;

        public static final int aud_rl_bottom = 0x7f04000a;
        public static final int aud_btn_update = 0x7f04000b;
        public static final int aud_btn_cancel = 0x7f04000c;
        public static final int aud_rl_top = 0x7f04000d;
        public static final int aud_ll_title = 0x7f04000e;
        public static final int aud_iv_icon = 0x7f04000f;
        public static final int aud_tv_title = 0x7f040010;
        public static final int aud_tv_introduction = 0x7f040011;

        public static final int cd_rl_bottom = 0x7f040012;
        public static final int cd_btn_create_category = 0x7f040013;
        public static final int cd_et_category_name = 0x7f040014;
        public static final int cd_rl_top = 0x7f040015;
        public static final int cd_ll_title = 0x7f040016;
        public static final int cd_iv_icon = 0x7f040017;
        public static final int cd_tv_title = 0x7f040018;
        public static final int cd_ll_buttons = 0x7f040019;
        public static final int cd_btn_categorise = 0x7f04001a;
        public static final int cd_btn_cancel = 0x7f04001b;
        public static final int cd_lv_categories = 0x7f04001c;
        public static final int cd_tv_categories_empty = 0x7f04001d;
        public static final int cda_iv_is_default = 0x7f04001e;
        public static final int cda_iv_is_selected = 0x7f04001f;
        public static final int cda_tv_category_name = 0x7f040020;

        public static final int cp_rl_authors = 0x7f040021;
        public static final int cp_tv_authors_empty = 0x7f040022;
        public static final int cp_ll_authors = 0x7f040023;
        public static final int cp_tv_authors = 0x7f040024;
        public static final int cp_glr_authors = 0x7f040025;
        public static final int cp_rl_categories = 0x7f040026;
        public static final int cp_tv_categories_empty = 0x7f040027;
        public static final int cp_ll_categories = 0x7f040028;
        public static final int cp_tv_categories = 0x7f040029;
        public static final int cp_glr_categories = 0x7f04002a;
        public static final int cp_rl_category_details = 0x7f04002b;
        public static final int cp_rl_all = 0x7f04002c;
        public static final int cp_ll_all = 0x7f04002d;
        public static final int cp_btn_add_all_to_download_list = 0x7f04002e;
        public static final int cp_btn_add_all_to_playlist = 0x7f04002f;
        public static final int cp_btn_delete_all = 0x7f040030;
        public static final int cp_tv_category_details_title = 0x7f040031;
        public static final int cp_lv_category_details = 0x7f040032;
        public static final int cp_tv_category_details_empty = 0x7f040033;

        public static final int cda_rl_text = 0x7f040034;
        public static final int cda_iv_status = 0x7f040035;
        public static final int cda_tv_title = 0x7f040036;
        public static final int cda_tv_categories = 0x7f040037;
        public static final int cda_btn_delete = 0x7f040038;
        public static final int cda_btn_add_to_playlist = 0x7f040039;
        public static final int cda_btn_categorise = 0x7f04003a;
        public static final int cda_btn_play = 0x7f04003b;
        public static final int cda_btn_add_to_download_list = 0x7f04003c;
        public static final int csa_btn_item = 0x7f04003d;

        public static final int du_gv_waitting = 0x7f04003e;
        public static final int du_tv_message = 0x7f04003f;
        public static final int dl_tv_completed_item_title = 0x7f040040;
        public static final int dl_tv_completed_item_tips = 0x7f040041;
        public static final int dl_tv_completed_item_result = 0x7f040042;
        public static final int dcn_completed_icon = 0x7f040043;
        public static final int dcn_tv_completed_msg = 0x7f040044;
        public static final int dcn_tv_completed_details = 0x7f040045;
        public static final int dcp_rl_top = 0x7f040046;
        public static final int dcp_tv_title = 0x7f040047;
        public static final int dcp_ll_bottom = 0x7f040048;
        public static final int dcp_tv_completed = 0x7f040049;
        public static final int dcp_lv_completed = 0x7f04004a;
        public static final int com_tv_download_name = 0x7f04004b;
        public static final int com_pb_download_progress = 0x7f04004c;
        public static final int com_tv_download_progress = 0x7f04004d;
        public static final int dpn_download_icon = 0x7f04004e;
        public static final int dpn_tv_download_name = 0x7f04004f;
        public static final int dpn_pb_download_progress = 0x7f040050;
        public static final int dpn_tv_download_progress = 0x7f040051;
        public static final int wdp_tv_download_waiting_count = 0x7f040052;
        public static final int wdp_tv_download_title = 0x7f040053;
        public static final int wdp_pb_download_progress = 0x7f040054;
        public static final int wdp_tv_download_progress = 0x7f040055;
        public static final int wdp_btn_delete_task = 0x7f040056;
        public static final int wdp_btn_delete_all_task = 0x7f040057;
        public static final int wdp_btn_suspend_download = 0x7f040058;
        public static final int relativeLayout1 = 0x7f040059;

        public static final int fsa_rb_checked = 0x7f04005a;
        public static final int fsa_tv_title = 0x7f04005b;
        public static final int fsd_ll_title = 0x7f04005c;
        public static final int fsd_iv_icon = 0x7f04005d;
        public static final int fsd_tv_title = 0x7f04005e;
        public static final int fsd_ll_buttons = 0x7f04005f;
        public static final int fsd_btn_ok = 0x7f040060;
        public static final int fsd_btn_cancel = 0x7f040061;
        public static final int fsd_lv_folders = 0x7f040062;
        public static final int gif_rl = 0x7f040063;
        public static final int gif_loading = 0x7f040064;

        public static final int l_tv_app_info = 0x7f040065;
        public static final int l_ll_info = 0x7f040066;
        public static final int l_iv_icon = 0x7f040067;
        public static final int l_tv_app_name = 0x7f040068;
        public static final int l_tv_app_version = 0x7f040069;
        public static final int l_tv_info = 0x7f04006a;
        public static final int l_btn_finish = 0x7f04006b;
        public static final int lp_iv_album_thumbnail = 0x7f04006c;
        public static final int lp_btn_list = 0x7f04006d;
        public static final int lp_tv_lrc = 0x7f04006e;
        public static final int mn_rl_main = 0x7f04006f;

        public static final int np_rl = 0x7f040070;
        public static final int np_btn_playlist = 0x7f040071;
        public static final int np_btn_categorise_panel = 0x7f040072;
        public static final int np_btn_search_panel = 0x7f040073;
        public static final int np_btn_statistic_panel = 0x7f040074;
        public static final int np_iv_playlist = 0x7f040075;
        public static final int np_iv_categorise_panel = 0x7f040076;
        public static final int np_iv_statistic_panel = 0x7f040077;
        public static final int np_iv_search_panel = 0x7f040078;

        public static final int pla_ib_lock = 0x7f040079;
        public static final int pla_iv_status = 0x7f04007a;
        public static final int pla_tv_title = 0x7f04007b;
        public static final int pla_tv_author = 0x7f04007c;
        public static final int pla_ib_delete = 0x7f04007d;
        public static final int pla_ib_categorise = 0x7f04007e;
        public static final int pla_ib_play = 0x7f04007f;
        public static final int pla_ib_download = 0x7f040080;
        public static final int pl_rl = 0x7f040081;
        public static final int pl_ll_top = 0x7f040082;
        public static final int pl_btn_lock_all = 0x7f040083;
        public static final int pl_btn_reset_list = 0x7f040084;
        public static final int pl_btn_randomize_list = 0x7f040085;
        public static final int pl_btn_clear_list = 0x7f040086;
        public static final int pl_ll_bottom = 0x7f040087;
        public static final int pl_tv_list_size = 0x7f040088;
        public static final int pl_btn_lrc = 0x7f040089;
        public static final int pl_btn_subtract = 0x7f04008a;
        public static final int pl_btn_plus = 0x7f04008b;
        public static final int pl_btn_download_type = 0x7f04008c;
        public static final int pl_tv_download_type = 0x7f04008d;
        public static final int pl_lv_play_list = 0x7f04008e;
        public static final int pl_tv_play_list_empty = 0x7f04008f;
        public static final int pl_lp_lyric_panel = 0x7f040090;
        public static final int pn_iv_icon = 0x7f040091;
        public static final int pn_tv_title = 0x7f040092;
        public static final int pn_tv_state = 0x7f040093;

        public static final int pp_rl = 0x7f040094;
        public static final int pp_btn_cycle_type = 0x7f040095;
        public static final int pp_btn_next = 0x7f040096;
        public static final int pp_btn_play_pause = 0x7f040097;
        public static final int pp_rl_progress = 0x7f040098;
        public static final int pp_sb_progress = 0x7f040099;
        public static final int pp_tv_progress = 0x7f04009a;
        public static final int pp_tv_title = 0x7f04009b;

        public static final int sa_iv_status = 0x7f04009c;
        public static final int sa_tv_title = 0x7f04009d;
        public static final int sa_tv_author = 0x7f04009e;
        public static final int sa_btn_add_to_playlist = 0x7f04009f;
        public static final int sa_btn_categorise = 0x7f0400a0;
        public static final int sa_btn_play = 0x7f0400a1;
        public static final int sa_btn_add_to_download_list = 0x7f0400a2;
        public static final int sp_rl_search_input = 0x7f0400a3;
        public static final int sp_btn_search = 0x7f0400a4;
        public static final int sp_et_search_input = 0x7f0400a5;
        public static final int sp_ll_total_info = 0x7f0400a6;
        public static final int sp_tv_total_info = 0x7f0400a7;
        public static final int sp_gv_searching = 0x7f0400a8;
        public static final int sp_tv_searching = 0x7f0400a9;
        public static final int sp_lv_search_results = 0x7f0400aa;
        public static final int sp_tv_search_results_empty = 0x7f0400ab;
        public static final int s_rl_top = 0x7f0400ac;
        public static final int s_tv_title = 0x7f0400ad;
        public static final int s_ll_bottom = 0x7f0400ae;
        public static final int s_btn_setting = 0x7f0400af;
        public static final int s_btn_cancel = 0x7f0400b0;
        public static final int s_rl_content = 0x7f0400b1;
        public static final int s_rl_media_lib = 0x7f0400b2;
        public static final int s_btn_selected_media_lib = 0x7f0400b3;
        public static final int s_tv_media_lib_label = 0x7f0400b4;
        public static final int s_et_media_lib = 0x7f0400b5;

        public static final int sta_iv_status = 0x7f0400b6;
        public static final int sta_tv_title = 0x7f0400b7;
        public static final int sta_tv_statistic_info = 0x7f0400b8;
        public static final int sta_btn_add_to_playlist = 0x7f0400b9;
        public static final int sta_btn_categorise = 0x7f0400ba;
        public static final int sta_btn_play = 0x7f0400bb;
        public static final int sta_btn_add_to_download_list = 0x7f0400bc;
        public static final int stp_ll_top = 0x7f0400bd;
        public static final int stp_btn_lastest_play = 0x7f0400be;
        public static final int stp_btn_most_play = 0x7f0400bf;
        public static final int stp_btn_most_cut = 0x7f0400c0;
        public static final int stp_ll_bottom = 0x7f0400c1;
        public static final int stp_tv_statistis_results_title = 0x7f0400c2;
        public static final int stp_gv_running = 0x7f0400c3;
        public static final int sp_tv_running = 0x7f0400c4;
        public static final int stp_lv_statistical_results = 0x7f0400c5;
        public static final int stp_tv_statistical_results_empty = 0x7f0400c6;
    }
    public static final class layout {
        public static final int aboutme = 0x7f030000;
        
        public static final int auto_update_dialog = 0x7f030001;

        public static final int categorise_dialog = 0x7f030002;
        
        public static final int categorise_dialog_adapter = 0x7f030003;
        
        public static final int categorise_panel = 0x7f030004;
        
        public static final int category_detail_adapter = 0x7f030005;
        
        public static final int com_selected_adapter = 0x7f030006;
        
        public static final int dialot_util = 0x7f030007;
        
        public static final int download_completed_adapter = 0x7f030008;
        
        public static final int download_completed_notification = 0x7f030009;
        
        public static final int download_completed_panel = 0x7f03000a;
        
        public static final int download_notification = 0x7f03000b;
        
        public static final int download_progress_notification = 0x7f03000c;
        
        public static final int download_waitting_panel = 0x7f03000d;
        
        public static final int folder_selected_adapter = 0x7f03000e;
        
        public static final int folder_selected_dialog = 0x7f03000f;
        
        public static final int gif = 0x7f030010;
        
        public static final int loading = 0x7f030011;
        
        public static final int lyric_panel = 0x7f030012;

        public static final int main = 0x7f030013;
        
        public static final int navigation_panel = 0x7f030014;
        
        public static final int play_list_adapter = 0x7f030015;
        
        public static final int play_list_panel = 0x7f030016;
        
        public static final int play_notification = 0x7f030017;
        
        public static final int player_panel = 0x7f030018;
        
        public static final int search_adapter = 0x7f030019;

        public static final int search_panel = 0x7f03001a;
        
        public static final int settings = 0x7f03001b;
        
        public static final int statistic_adapter = 0x7f03001c;
        
        public static final int statistic_panel = 0x7f03001d;
        
        public static final int toast_util = 0x7f03001e;
    }
    public static final class string {
        public static final int aa_btn_unknown_artist = 0x7f070045;
        public static final int app_info = 0x7f070001;
        public static final int app_name = 0x7f070000;
        public static final int aud_btn_cancel = 0x7f070013;
        public static final int aud_btn_update = 0x7f070012;
        public static final int aud_tv_title = 0x7f070014;
        public static final int cd_btn_cancel = 0x7f07004c;
        public static final int cd_btn_categorise = 0x7f07004b;
        public static final int cd_btn_create_category = 0x7f07004a;
        public static final int cd_et_category_name_default = 0x7f07004d;
        public static final int cd_i_add_new_category_existed = 0x7f070087;
        public static final int cd_i_add_new_category_failed = 0x7f070086;
        public static final int cd_i_add_new_category_successful = 0x7f070088;
        public static final int cd_i_categorise_failed = 0x7f07008a;
        public static final int cd_i_categorise_successful = 0x7f07008b;
        public static final int cd_i_set_default_category_failed = 0x7f070089;
        public static final int cd_tv_categories_empty = 0x7f070048;
        public static final int cd_tv_title = 0x7f070049;
        public static final int cd_w_new_category_name_empty = 0x7f070085;
        public static final int cda_cda_category_separator_left = 0x7f070046;
        public static final int cda_cda_category_separator_right = 0x7f070047;
        public static final int com_dlg_finish_message = 0x7f070003;
        public static final int com_dlg_finish_positive = 0x7f070004;
        public static final int com_dlg_finish_title = 0x7f070002;
        public static final int com_i_wifi_disabled = 0x7f07006a;
        public static final int com_i_wifi_enabled = 0x7f070069;
        public static final int cp_btn_authors = 0x7f07003a;
        public static final int cp_btn_categories = 0x7f07003b;
        public static final int cp_tv_all = 0x7f07003f;
        public static final int cp_tv_authors_empty = 0x7f07003e;
        public static final int cp_tv_categories_empty = 0x7f07003d;
        public static final int cp_tv_category_details_empty = 0x7f07003c;
        public static final int cp_tv_category_details_title = 0x7f070040;
        public static final int cp_tv_category_details_title_author = 0x7f070042;
        public static final int cp_tv_category_details_title_category = 0x7f070041;
        public static final int cpc_category_favorite = 0x7f070044;
        public static final int cpc_category_local = 0x7f070043;
        public static final int dca_tv_result_deleted = 0x7f07001d;
        public static final int dca_tv_result_download_completed = 0x7f07001b;
        public static final int dca_tv_result_failed = 0x7f07001c;
        public static final int dca_tv_result_unknown = 0x7f07001e;
        public static final int dca_tv_tips_download_again = 0x7f07001a;
        public static final int dca_tv_tips_play = 0x7f070019;
        public static final int dcn_n_completed_title = 0x7f070022;
        public static final int dcn_tv_completed_details = 0x7f070024;
        public static final int dcn_tv_completed_msg = 0x7f070023;
        public static final int dcp_tv_title = 0x7f070018;
        public static final int dpn_n_completed_title = 0x7f070025;
        public static final int dpn_tv_download_name = 0x7f070026;
        public static final int dpn_tv_download_progress = 0x7f070027;
        public static final int dwp_dlg_negative = 0x7f070016;
        public static final int dwp_dlg_title = 0x7f070015;
        public static final int dwp_tv_download_waiting_count = 0x7f070017;
        public static final int fsa_tv_back = 0x7f070050;
        public static final int fsd_btn_cancel = 0x7f07004f;
        public static final int fsd_btn_ok = 0x7f07004e;
        public static final int fsd_i_without_children = 0x7f070051;
        public static final int l_btn_finish = 0x7f070005;
        public static final int l_i_cannot_close = 0x7f07006b;
        public static final int l_tv_info_capture_songs_from_net = 0x7f070006;
        public static final int l_tv_info_check_autoupdate = 0x7f07000e;
        public static final int l_tv_info_check_local_music = 0x7f070007;
        public static final int l_tv_info_init_ad = 0x7f07000d;
        public static final int l_tv_info_init_playlist = 0x7f07000b;
        public static final int l_tv_info_is_media_mounted = 0x7f07000a;
        public static final int l_tv_info_is_wifi = 0x7f070009;
        public static final int l_tv_info_scan_local_music = 0x7f070008;
        public static final int l_tv_info_start_services = 0x7f07000c;
        public static final int l_w_sdcard_and_wifi_disable = 0x7f070084;
        public static final int m_i_capturing_songs = 0x7f07006d;
        public static final int m_i_prepared_close = 0x7f07006c;
        public static final int m_i_scan_media_lib = 0x7f070068;
        public static final int m_i_sdcard_disable_message = 0x7f070067;
        public static final int m_i_wifi_disable_message = 0x7f070066;
        public static final int m_mi_about_me = 0x7f070010;
        public static final int m_mi_exit = 0x7f07000f;
        public static final int m_mi_setting = 0x7f070011;
        public static final int np_i_cannot_search = 0x7f07006e;
        public static final int nsc_i_is_wifi = 0x7f070070;
        public static final int pl_btn_clear_list = 0x7f07002e;
        public static final int pl_btn_randomize_list = 0x7f07002c;
        public static final int pl_btn_reset_list = 0x7f07002d;
        public static final int pl_dlg_clear_list_message = 0x7f070035;
        public static final int pl_dlg_clear_list_negative = 0x7f070037;
        public static final int pl_dlg_clear_list_positive = 0x7f070036;
        public static final int pl_dlg_clear_list_title = 0x7f070034;
        public static final int pl_dlg_reset_lock_message = 0x7f070031;
        public static final int pl_dlg_reset_lock_negative = 0x7f070033;
        public static final int pl_dlg_reset_lock_positive = 0x7f070032;
        public static final int pl_dlg_reset_lock_title = 0x7f070030;
        public static final int pl_enum_download_type_auto = 0x7f070064;
        public static final int pl_enum_download_type_menual = 0x7f070065;
        public static final int pl_i_add_all_to_download_list = 0x7f070081;
        public static final int pl_i_add_all_to_play_list = 0x7f07007f;
        public static final int pl_i_add_to_download_list = 0x7f07007d;
        public static final int pl_i_add_to_play_list = 0x7f07007e;
        public static final int pl_i_all_rock = 0x7f070076;
        public static final int pl_i_all_unrock = 0x7f070077;
        public static final int pl_i_clear = 0x7f070075;
        public static final int pl_i_delete = 0x7f07007c;
        public static final int pl_i_delete_all = 0x7f070080;
        public static final int pl_i_lock = 0x7f070082;
        public static final int pl_i_next = 0x7f07007a;
        public static final int pl_i_play = 0x7f07007b;
        public static final int pl_i_plus = 0x7f070078;
        public static final int pl_i_randomize = 0x7f070074;
        public static final int pl_i_reset = 0x7f070073;
        public static final int pl_i_subtract = 0x7f070079;
        public static final int pl_i_unlock = 0x7f070083;
        public static final int pl_tv_download_type = 0x7f07002f;
        public static final int pl_tv_play_list_empty = 0x7f07002b;
        public static final int pla_tv_author_default = 0x7f070039;
        public static final int pla_tv_title_default = 0x7f070038;
        public static final int plc_i_add_to_play_list_failed = 0x7f070096;
        public static final int plc_i_add_to_play_list_successful = 0x7f070095;
        public static final int plc_i_download_list_exist_for_this_song = 0x7f070098;
        public static final int plc_i_playlist_exist_for_this_song = 0x7f070094;
        public static final int plc_i_song_has_been_playing = 0x7f070097;
        public static final int plc_w_get_ramdon_song_null = 0x7f070071;
        public static final int plc_w_get_ramdon_songs_not_enough = 0x7f070072;
        public static final int ps_i_play_error = 0x7f07006f;
        public static final int ps_tv_state_error = 0x7f07002a;
        public static final int ps_tv_state_pause = 0x7f070029;
        public static final int ps_tv_state_playing = 0x7f070028;
        public static final int s_btn_cancel = 0x7f070054;
        public static final int s_btn_selected_media_lib = 0x7f070056;
        public static final int s_btn_setting = 0x7f070053;
        public static final int s_tv_media_lib_label = 0x7f070057;
        public static final int s_tv_title = 0x7f070052;
        public static final int s_tv_title_first = 0x7f070055;
        public static final int sp_btn_search = 0x7f070058;
        public static final int sp_et_search_input_default = 0x7f070059;
        public static final int sp_i_search_dialog_lastpage_message = 0x7f070090;
        public static final int sp_i_search_dialog_message = 0x7f07008e;
        public static final int sp_i_search_dialog_nextpage_message = 0x7f07008f;
        public static final int sp_tv_search_results_empty = 0x7f07005b;
        public static final int sp_tv_total_info = 0x7f07005a;
        public static final int sp_w_keyword_empty = 0x7f07008c;
        public static final int sta_tv_info_lastest_play = 0x7f070063;
        public static final int sta_tv_info_most_cut = 0x7f070062;
        public static final int sta_tv_info_most_play = 0x7f070061;
        public static final int stp_btn_lastest_play = 0x7f070060;
        public static final int stp_btn_most_cut = 0x7f07005f;
        public static final int stp_btn_most_play = 0x7f07005e;
        public static final int stp_i_statistic_dialog_lastpage_message = 0x7f070093;
        public static final int stp_i_statistic_dialog_message = 0x7f070091;
        public static final int stp_i_statistic_dialog_nextpage_message = 0x7f070092;
        public static final int stp_tv_statistic_title = 0x7f07005d;
        public static final int stp_tv_statistical_results_empty = 0x7f07005c;
        public static final int tcod_w_time_out = 0x7f07008d;
        public static final int wdp_btn_delete_all_task = 0x7f070020;
        public static final int wdp_btn_delete_task = 0x7f07001f;
        public static final int wdp_btn_suspend_download = 0x7f070021;
    }
    public static final class style {
        public static final int NobackDialog = 0x7f090000;
    }
    public static final class styleable {
        public static final int Panel_animationDuration = 0;
        public static final int Panel_closedHandle = 4;
        public static final int Panel_linearFlying = 2;
        public static final int Panel_openedHandle = 3;
        public static final int Panel_position = 1;
        public static final int SmoothButton_transitionDrawable = 0;
        public static final int SmoothButton_transitionDrawableLength = 1;
        public static final int SmoothButton_transitionTextColorDown = 3;
        public static final int SmoothButton_transitionTextColorUp = 2;
        public static final int net_youmi_android_AdView_backgroundColor = 0;
        public static final int net_youmi_android_AdView_backgroundTransparent = 2;
        public static final int net_youmi_android_AdView_textColor = 1;
        public static final int[] Panel = {0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007};
        public static final int[] SmoothButton = {0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b};
        public static final int[] net_youmi_android_AdView = {0x7f010000, 0x7f010001, 0x7f010002};
    }
}
