package com.jalmebex.socialnetworkshare;

public final class R {
    public static final class attr {
        public static final int confirm_logout=2130772022;
        public static final int fetch_user_info=2130772023;
        public static final int login_text=2130772024;
        public static final int logout_text=2130772025;
        public static final int preset_size=2130772026;
        public static final int is_cropped=2130772027;
        public static final int multi_select=2130772017;
        public static final int radius_in_meters=2130772018;
        public static final int results_limit=2130772019;
        public static final int search_text=2130772020;
        public static final int show_pictures=2130772010;
        public static final int show_search_box=2130772021;
        public static final int show_title_bar=2130772012;
        public static final int extra_fields=2130772011;
        public static final int title_text=2130772013;
        public static final int done_button_text=2130772014;
        public static final int title_bar_background=2130772015;
        public static final int done_button_background=2130772016;
    }
    public static final class color {
        public static final int com_facebook_blue=2131296288;
        public static final int com_facebook_picker_search_bar_background=2131296286;
        public static final int com_facebook_picker_search_bar_text=2131296287;
        public static final int com_facebook_usersettingsfragment_connected_text_color=2131296289;
        public static final int com_facebook_usersettingsfragment_connected_shadow_color=2131296290;
        public static final int com_facebook_usersettingsfragment_not_connected_text_color=2131296291;
        public static final int com_facebook_loginview_text_color=2131296292;
    }
    public static final class dimen {
        public static final int com_facebook_picker_place_image_size=2131492864;
        public static final int com_facebook_picker_divider_width=2131492865;
        public static final int com_facebook_usersettingsfragment_profile_picture_width=2131492866;
        public static final int com_facebook_usersettingsfragment_profile_picture_height=2131492867;
        public static final int com_facebook_loginview_padding_left=2131492868;
        public static final int com_facebook_loginview_padding_right=2131492869;
        public static final int com_facebook_loginview_padding_top=2131492870;
        public static final int com_facebook_loginview_padding_bottom=2131492871;
        public static final int com_facebook_loginview_compound_drawable_padding=2131492872;
        public static final int com_facebook_loginview_text_size=2131492873;
        public static final int com_facebook_profilepictureview_preset_size_small=2131492874;
        public static final int com_facebook_profilepictureview_preset_size_normal=2131492875;
        public static final int com_facebook_profilepictureview_preset_size_large=2131492876;
        public static final int com_facebook_tooltip_horizontal_padding=2131492877;
    }
    public static final class drawable {
        public static final int com_facebook_button_blue_focused=2130837525;
        public static final int com_facebook_button_blue_normal=2130837526;
        public static final int com_facebook_button_blue_pressed=2130837527;
        public static final int com_facebook_button_check=2130837528;
        public static final int com_facebook_button_check_off=2130837529;
        public static final int com_facebook_button_check_on=2130837530;
        public static final int com_facebook_button_grey_focused=2130837531;
        public static final int com_facebook_button_grey_normal=2130837532;
        public static final int com_facebook_button_grey_pressed=2130837533;
        public static final int com_facebook_close=2130837534;
        public static final int com_facebook_inverse_icon=2130837535;
        public static final int com_facebook_list_divider=2130837536;
        public static final int com_facebook_list_section_header_background=2130837537;
        public static final int com_facebook_loginbutton_silver=2130837538;
        public static final int com_facebook_logo=2130837539;
        public static final int com_facebook_picker_item_background=2130837540;
        public static final int com_facebook_picker_list_focused=2130837541;
        public static final int com_facebook_picker_list_longpressed=2130837542;
        public static final int com_facebook_picker_list_pressed=2130837543;
        public static final int com_facebook_picker_list_selector=2130837544;
        public static final int com_facebook_picker_list_selector_background_transition=2130837545;
        public static final int com_facebook_picker_list_selector_disabled=2130837546;
        public static final int com_facebook_picker_magnifier=2130837547;
        public static final int com_facebook_picker_top_button=2130837548;
        public static final int com_facebook_place_default_icon=2130837549;
        public static final int com_facebook_profile_default_icon=2130837550;
        public static final int com_facebook_profile_picture_blank_portrait=2130837551;
        public static final int com_facebook_profile_picture_blank_square=2130837552;
        public static final int com_facebook_tooltip_black_background=2130837553;
        public static final int com_facebook_tooltip_black_bottomnub=2130837554;
        public static final int com_facebook_tooltip_black_topnub=2130837555;
        public static final int com_facebook_tooltip_black_xout=2130837556;
        public static final int com_facebook_tooltip_blue_background=2130837557;
        public static final int com_facebook_tooltip_blue_bottomnub=2130837558;
        public static final int com_facebook_tooltip_blue_topnub=2130837559;
        public static final int com_facebook_tooltip_blue_xout=2130837560;
        public static final int com_facebook_top_background=2130837561;
        public static final int com_facebook_top_button=2130837562;
        public static final int com_facebook_usersettingsfragment_background_gradient=2130837563;
        public static final int ic_launcher=2130837613;
        public static final int com_facebook_picker_default_separator_color=2130837688;
        public static final int com_facebook_button_blue=2130837524;
    }
    public static final class id {
        public static final int picker_subtitle=2131361928;
        public static final int com_facebook_picker_title_bar=2131361927;
        public static final int com_facebook_picker_title_bar_stub=2131361926;
        public static final int com_facebook_picker_divider=2131361925;
        public static final int com_facebook_picker_done_button=2131361924;
        public static final int com_facebook_picker_top_bar=2131361923;
        public static final int com_facebook_picker_list_section_header=2131361922;
        public static final int com_facebook_picker_checkbox_stub=2131361921;
        public static final int com_facebook_picker_checkbox=2131361917;
        public static final int com_facebook_picker_profile_pic_stub=2131361919;
        public static final int com_facebook_picker_title=2131361920;
        public static final int com_facebook_picker_image=2131361918;
        public static final int small=2131361835;
        public static final int large=2131361834;
        public static final int normal=2131361803;
        public static final int com_facebook_body_frame=2131361931;
        public static final int com_facebook_button_xout=2131361933;
        public static final int com_facebook_login_activity_progress_bar=2131361915;
        public static final int com_facebook_picker_activity_circle=2131361914;
        public static final int com_facebook_picker_list_view=2131361913;
        public static final int com_facebook_tooltip_bubble_view_text_body=2131361934;
        public static final int com_facebook_tooltip_bubble_view_bottom_pointer=2131361935;
        public static final int com_facebook_tooltip_bubble_view_top_pointer=2131361932;
        public static final int com_facebook_picker_row_activity_circle=2131361916;
        public static final int com_facebook_search_bar_view=2131361929;
        public static final int com_facebook_usersettingsfragment_login_button=2131361938;
        public static final int com_facebook_usersettingsfragment_logo_image=2131361936;
        public static final int com_facebook_usersettingsfragment_profile_name=2131361937;
        public static final int com_facebook_picker_search_text=2131361930;
    }
    public static final class layout {
        public static final int com_facebook_friendpickerfragment=2130903061;
        public static final int com_facebook_login_activity_layout=2130903062;
        public static final int com_facebook_picker_activity_circle_row=2130903063;
        public static final int com_facebook_picker_checkbox=2130903064;
        public static final int com_facebook_picker_image=2130903065;
        public static final int com_facebook_picker_list_row=2130903066;
        public static final int com_facebook_picker_list_section_header=2130903067;
        public static final int com_facebook_picker_search_box=2130903068;
        public static final int com_facebook_picker_title_bar=2130903069;
        public static final int com_facebook_picker_title_bar_stub=2130903070;
        public static final int com_facebook_placepickerfragment=2130903071;
        public static final int com_facebook_placepickerfragment_list_row=2130903072;
        public static final int com_facebook_search_bar_layout=2130903073;
        public static final int com_facebook_tooltip_bubble=2130903074;
        public static final int com_facebook_usersettingsfragment=2130903075;
    }
    public static final class string {
        public static final int com_facebook_dialogloginactivity_ok_button=2131230764;
        public static final int com_facebook_loginview_log_in_button=2131230766;
        public static final int com_facebook_loginview_log_out_button=2131230765;
        public static final int com_facebook_loginview_logged_in_as=2131230767;
        public static final int com_facebook_loginview_logged_in_using_facebook=2131230768;
        public static final int com_facebook_loginview_log_out_action=2131230769;
        public static final int com_facebook_loginview_cancel_action=2131230770;
        public static final int com_facebook_logo_content_description=2131230771;
        public static final int com_facebook_usersettingsfragment_log_in_button=2131230772;
        public static final int com_facebook_usersettingsfragment_logged_in=2131230773;
        public static final int com_facebook_usersettingsfragment_not_logged_in=2131230774;
        public static final int com_facebook_placepicker_subtitle_format=2131230775;
        public static final int com_facebook_placepicker_subtitle_catetory_only_format=2131230776;
        public static final int com_facebook_placepicker_subtitle_were_here_only_format=2131230777;
        public static final int com_facebook_picker_done_button_text=2131230778;
        public static final int com_facebook_choose_friends=2131230779;
        public static final int com_facebook_nearby=2131230780;
        public static final int com_facebook_loading=2131230781;
        public static final int com_facebook_internet_permission_error_title=2131230782;
        public static final int com_facebook_internet_permission_error_message=2131230783;
        public static final int com_facebook_requesterror_web_login=2131230784;
        public static final int com_facebook_requesterror_relogin=2131230785;
        public static final int com_facebook_requesterror_password_changed=2131230786;
        public static final int com_facebook_requesterror_reconnect=2131230787;
        public static final int com_facebook_requesterror_permissions=2131230788;
        public static final int com_facebook_tooltip_default=2131230789;
        public static final int app_name=2131230790;
    }
    public static final class style {
        public static final int com_facebook_loginview_default_style=2131165189;
        public static final int com_facebook_loginview_silver_style=2131165190;
        public static final int tooltip_bubble_text=2131165191;
        public static final int AppBaseTheme=2131165192;
        public static final int AppTheme=2131165193;
    }
    public static final class styleable {
        public static final int[] com_facebook_friend_picker_fragment = {
            2130772017
        };
        public static final int com_facebook_friend_picker_fragment_multi_select = 0;
        public static final int[] com_facebook_login_view = {
            2130772022, 2130772023, 2130772024, 2130772025
        };
        public static final int com_facebook_login_view_confirm_logout = 0;
        public static final int com_facebook_login_view_fetch_user_info = 1;
        public static final int com_facebook_login_view_login_text = 2;
        public static final int com_facebook_login_view_logout_text = 3;
        public static final int[] com_facebook_picker_fragment = {
            2130772010, 2130772011, 2130772012, 2130772013,
            2130772014, 2130772015, 2130772016
        };
        public static final int com_facebook_picker_fragment_done_button_background = 6;
        public static final int com_facebook_picker_fragment_done_button_text = 4;
        public static final int com_facebook_picker_fragment_extra_fields = 1;
        public static final int com_facebook_picker_fragment_show_pictures = 0;
        public static final int com_facebook_picker_fragment_show_title_bar = 2;
        public static final int com_facebook_picker_fragment_title_bar_background = 5;
        public static final int com_facebook_picker_fragment_title_text = 3;
        public static final int[] com_facebook_place_picker_fragment = {
            2130772018, 2130772019, 2130772020, 2130772021
        };
        public static final int com_facebook_place_picker_fragment_radius_in_meters = 0;
        public static final int com_facebook_place_picker_fragment_results_limit = 1;
        public static final int com_facebook_place_picker_fragment_search_text = 2;
        public static final int com_facebook_place_picker_fragment_show_search_box = 3;
        public static final int[] com_facebook_profile_picture_view = {
            2130772026, 2130772027
        };
        public static final int com_facebook_profile_picture_view_is_cropped = 1;
        public static final int com_facebook_profile_picture_view_preset_size = 0;
    };
}
