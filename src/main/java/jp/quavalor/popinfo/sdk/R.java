package jp.quavalor.popinfo.sdk;

public final class R {
    private R() {}

    public static final class xml {
        public static final int popinfo_prefs=0x7f100000;
        public static final int popinfo_prefs_default_values=0x7f100001;
        public static final int popinfo_widget=0x7f100002;
        private xml() {}
    }


    public static final class style {
        public static final int PopinfoHeaderArea=0x7f0e00ae;
        public static final int PopinfoHeaderBackButton=0x7f0e00af;
        public static final int PopinfoHeaderSettingsButton=0x7f0e00b0;
        public static final int PopinfoHeaderText=0x7f0e00b1;
        public static final int PopinfoLockScreen=0x7f0e00b2;
        private style() {}
    }


    public static final class string {
        public static final int popinfo_about_no_token=0x7f0d002f;
        public static final int popinfo_about_title=0x7f0d0030;
        public static final int popinfo_about_token_message=0x7f0d0031;
        public static final int popinfo_about_token_title=0x7f0d0032;
        public static final int popinfo_bluetooth_scan_interval=0x7f0d0033;
        public static final int popinfo_class_list=0x7f0d0034;
        public static final int popinfo_class_messageview=0x7f0d0035;
        public static final int popinfo_class_popup=0x7f0d0036;
        public static final int popinfo_class_segment=0x7f0d0037;
        public static final int popinfo_class_settings=0x7f0d0038;
        public static final int popinfo_date=0x7f0d0039;
        public static final int popinfo_enabled_default=0x7f0d003a;
        public static final int popinfo_enabled_title=0x7f0d003b;
        public static final int popinfo_error=0x7f0d003c;
        public static final int popinfo_getinfo_interval_default=0x7f0d003d;
        public static final int popinfo_getinfo_interval_message=0x7f0d003e;
        public static final int popinfo_getinfo_interval_title=0x7f0d003f;
        public static final int popinfo_hint_dont_show_again=0x7f0d0040;
        public static final int popinfo_hint_gps=0x7f0d0041;
        public static final int popinfo_hint_network=0x7f0d0042;
        public static final int popinfo_hint_title=0x7f0d0043;
        public static final int popinfo_hint_wifi=0x7f0d0044;
        public static final int popinfo_hrs_ago=0x7f0d0045;
        public static final int popinfo_icon_desc_back=0x7f0d0046;
        public static final int popinfo_icon_desc_settings=0x7f0d0047;
        public static final int popinfo_information=0x7f0d0048;
        public static final int popinfo_init_agreement_message=0x7f0d0049;
        public static final int popinfo_init_agreement_message_analytics=0x7f0d004a;
        public static final int popinfo_init_dont_allow=0x7f0d004b;
        public static final int popinfo_init_location_message=0x7f0d004c;
        public static final int popinfo_init_location_title=0x7f0d004d;
        public static final int popinfo_init_push_message=0x7f0d004e;
        public static final int popinfo_init_push_message_no_popup=0x7f0d004f;
        public static final int popinfo_init_push_title=0x7f0d0050;
        public static final int popinfo_init_segment_message=0x7f0d0051;
        public static final int popinfo_init_segment_title=0x7f0d0052;
        public static final int popinfo_init_skip=0x7f0d0053;
        public static final int popinfo_list_credit=0x7f0d0054;
        public static final int popinfo_list_goto_main=0x7f0d0055;
        public static final int popinfo_list_header=0x7f0d0056;
        public static final int popinfo_list_hint=0x7f0d0057;
        public static final int popinfo_list_no_messages=0x7f0d0058;
        public static final int popinfo_list_settings=0x7f0d0059;
        public static final int popinfo_list_title=0x7f0d005a;
        public static final int popinfo_loading=0x7f0d005b;
        public static final int popinfo_location_enabled_default=0x7f0d005c;
        public static final int popinfo_location_enabled_title=0x7f0d005d;
        public static final int popinfo_location_hint_enabled_title=0x7f0d005e;
        public static final int popinfo_location_interval_default=0x7f0d005f;
        public static final int popinfo_location_interval_message=0x7f0d0060;
        public static final int popinfo_location_mode_default=0x7f0d0061;
        public static final int popinfo_location_mode_title=0x7f0d0062;
        public static final int popinfo_location_settings_title=0x7f0d0063;
        public static final int popinfo_message_connecting=0x7f0d0064;
        public static final int popinfo_message_error_network=0x7f0d0065;
        public static final int popinfo_message_error_open_url=0x7f0d0066;
        public static final int popinfo_message_goto_list=0x7f0d0067;
        public static final int popinfo_message_header=0x7f0d0068;
        public static final int popinfo_message_not_found=0x7f0d0069;
        public static final int popinfo_message_open_url=0x7f0d006a;
        public static final int popinfo_messages_num_default=0x7f0d006b;
        public static final int popinfo_mins_ago=0x7f0d006c;
        public static final int popinfo_not_initialized=0x7f0d006d;
        public static final int popinfo_not_registered=0x7f0d006e;
        public static final int popinfo_popup_enabled_default=0x7f0d006f;
        public static final int popinfo_popup_enabled_title=0x7f0d0070;
        public static final int popinfo_popup_finish=0x7f0d0071;
        public static final int popinfo_popup_show=0x7f0d0072;
        public static final int popinfo_receive_settings_title=0x7f0d0073;
        public static final int popinfo_receiving=0x7f0d0074;
        public static final int popinfo_saving=0x7f0d0075;
        public static final int popinfo_saving_failed=0x7f0d0076;
        public static final int popinfo_segment_settings=0x7f0d0077;
        public static final int popinfo_settings_header=0x7f0d0078;
        public static final int popinfo_settings_invalid_number=0x7f0d0079;
        public static final int popinfo_settings_title=0x7f0d007a;
        public static final int popinfo_show_on_lockscreen_enabled_default=0x7f0d007b;
        public static final int popinfo_show_on_lockscreen_enabled_title=0x7f0d007c;
        public static final int popinfo_sound_enabled_default=0x7f0d007d;
        public static final int popinfo_sound_enabled_title=0x7f0d007e;
        public static final int popinfo_today=0x7f0d007f;
        public static final int popinfo_vibration_enabled_default=0x7f0d0080;
        public static final int popinfo_vibration_enabled_title=0x7f0d0081;
        public static final int popinfo_webview_error=0x7f0d0082;
        public static final int popinfo_yesterday=0x7f0d0083;
        private string() {}
    }


    public static final class raw {
        public static final int popinfo_alarm=0x7f0c0000;
        private raw() {}
    }


    public static final class layout {
        public static final int popinfo_list=0x7f0a0025;
        public static final int popinfo_list_row=0x7f0a0026;
        public static final int popinfo_message_view=0x7f0a0027;
        public static final int popinfo_popup=0x7f0a0028;
        public static final int popinfo_popup_lockscreen=0x7f0a0029;
        public static final int popinfo_segment=0x7f0a002a;
        public static final int popinfo_settings=0x7f0a002b;
        public static final int popinfo_widget=0x7f0a002c;
        private layout() {}
    }


    public static final class id {
        public static final int android_empty=0x7f08001d;
        public static final int android_list=0x7f08001e;
        public static final int app_name=0x7f08001f;
        public static final int background=0x7f080021;
        public static final int finish=0x7f08003d;
        public static final int frameLayout1=0x7f08003f;
        public static final int icon=0x7f080043;
        public static final int linearLayout1=0x7f08004c;
        public static final int linearLayout2=0x7f08004d;
        public static final int loading=0x7f080050;
        public static final int message=0x7f080051;
        public static final int popinfo_content=0x7f08005b;
        public static final int popinfo_html_message=0x7f08005c;
        public static final int popinfo_imgbtn_back=0x7f08005d;
        public static final int popinfo_imgbtn_settings=0x7f08005e;
        public static final int popinfo_list_divider_bottom=0x7f08005f;
        public static final int popinfo_list_divider_header=0x7f080060;
        public static final int popinfo_list_header_layout=0x7f080061;
        public static final int popinfo_list_header_title=0x7f080062;
        public static final int popinfo_list_layout=0x7f080063;
        public static final int popinfo_list_time=0x7f080064;
        public static final int popinfo_list_title=0x7f080065;
        public static final int popinfo_message=0x7f080066;
        public static final int popinfo_message_content_layout=0x7f080067;
        public static final int popinfo_message_divider=0x7f080068;
        public static final int popinfo_message_header_layout=0x7f080069;
        public static final int popinfo_message_header_title=0x7f08006a;
        public static final int popinfo_message_main_layout=0x7f08006b;
        public static final int popinfo_message_title=0x7f08006c;
        public static final int popinfo_message_title_layout=0x7f08006d;
        public static final int popinfo_open_url=0x7f08006e;
        public static final int popinfo_settings_header_layout=0x7f08006f;
        public static final int popinfo_settings_header_title=0x7f080070;
        public static final int progressbar=0x7f080073;
        public static final int scrollview=0x7f08007c;
        public static final int show=0x7f080089;
        public static final int textview_loading=0x7f08009e;
        public static final int webview_segment=0x7f0800a9;
        private id() {}
    }


    public static final class drawable {
        public static final int popinfo_button=0x7f070061;
        public static final int popinfo_error_icon=0x7f070062;
        public static final int popinfo_icon_back=0x7f070063;
        public static final int popinfo_icon_settings=0x7f070064;
        public static final int popinfo_loading_icon=0x7f070065;
        public static final int popinfo_no_icon=0x7f070066;
        public static final int popinfo_widget_background=0x7f070068;
        public static final int popinfo_widget_bg=0x7f070069;
        public static final int popinfo_widget_bg_focused=0x7f07006a;
        public static final int popinfo_widget_bg_pressed=0x7f07006b;
        private drawable() {}
    }


    public static final class color {
        public static final int popinfo_list_row_read=0x7f050041;
        public static final int popinfo_list_row_unread=0x7f050042;
        public static final int popinfo_list_text_empty=0x7f050043;
        public static final int popinfo_list_text_read_title=0x7f050044;
        public static final int popinfo_list_text_unread_title=0x7f050045;
        private color() {}
    }


    public static final class array {
        public static final int popinfo_location_source_entries=0x7f020000;
        public static final int popinfo_location_source_values=0x7f020001;
        public static final int popinfo_vibration_pattern=0x7f020002;
        private array() {}
    }

}
