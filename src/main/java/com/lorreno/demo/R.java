package com.lorreno.demo;

public final class R {
    public static final class anim {
        public static final int slide_left_in=0x7f05002a;
        public static final int slide_left_out=0x7f05002b;
        public static final int slide_right_in=0x7f05002e;
        public static final int slide_right_out=0x7f05002f;
    }
    public static final class array {
        public static final int hourdata=0x7f0f0009;
        public static final int minuterdata=0x7f0f000f;
    }
    public static final class attr {
        public static final int abstractWheelViewStyle=0x7f010000;
        public static final int isAllVisible=0x7f010034;
        public static final int isCyclic=0x7f01003b;
        public static final int itemOffsetPercent=0x7f010035;
        public static final int itemsDimmedAlpha=0x7f01003a;
        public static final int itemsPadding=0x7f010036;
        public static final int selectionDivider=0x7f010039;
        public static final int selectionDividerActiveAlpha=0x7f010038;
        public static final int selectionDividerDimmedAlpha=0x7f010037;
        public static final int selectionDividerHeight=0x7f0101ac;
        public static final int selectionDividerWidth=0x7f0101ab;
        public static final int visibleItems=0x7f010033;
    }
    public static final class color {
        public static final int lc_bg_color=0x7f0e006d;
        public static final int lc_media_color=0x7f0e006e;
        public static final int title_color_background=0x7f0e0108;
        public static final int title_color_center=0x7f0e0109;
        public static final int title_color_divider=0x7f0e010a;
    }
    public static final class dimen {
        public static final int common_divider_height=0x7f0a0061;
        public static final int text_size_large=0x7f0a00d0;
        public static final int text_size_mid=0x7f0a00d1;
        public static final int text_size_mini=0x7f0a00d2;
        public static final int text_size_small=0x7f0a00d3;
    }
    public static final class drawable {
        public static final int alarm_message_underline=0x7f020053;
        public static final int btn_moveplan_switch=0x7f020077;
        public static final int common_icon_remind=0x7f02007d;
        public static final int common_switch_off=0x7f02007e;
        public static final int common_switch_on=0x7f02007f;
        public static final int device_btn_wiredadd=0x7f02008e;
        public static final int device_icon_wifiadd=0x7f02008f;
        public static final int list_bg_device=0x7f0200ca;
        public static final int list_bg_nomessage=0x7f0200cb;
        public static final int list_bg_norecord=0x7f0200cc;
        public static final int list_bg_video=0x7f0200cd;
        public static final int list_btn_cloudvideo=0x7f0200ce;
        public static final int list_btn_deletedevice=0x7f0200cf;
        public static final int list_btn_deletemessage=0x7f0200d0;
        public static final int list_btn_download=0x7f0200d1;
        public static final int list_btn_livevideo=0x7f0200d2;
        public static final int list_btn_localvideo=0x7f0200d3;
        public static final int list_btn_message=0x7f0200d4;
        public static final int list_btn_setting=0x7f0200d5;
        public static final int list_icon_offline=0x7f0200d6;
        public static final int live_btn_fluent=0x7f0200d7;
        public static final int live_btn_fullscreen=0x7f0200d8;
        public static final int live_btn_hd=0x7f0200d9;
        public static final int live_btn_ptz_off=0x7f0200da;
        public static final int live_btn_ptz_on=0x7f0200db;
        public static final int live_btn_record_click=0x7f0200dc;
        public static final int live_btn_record_nor=0x7f0200dd;
        public static final int live_btn_screenshot_click=0x7f0200de;
        public static final int live_btn_screenshot_nor=0x7f0200df;
        public static final int live_btn_smallscreen=0x7f0200e0;
        public static final int live_btn_sound_off=0x7f0200e1;
        public static final int live_btn_sound_on=0x7f0200e2;
        public static final int live_btn_talk_click=0x7f0200e3;
        public static final int live_btn_talk_nor=0x7f0200e4;
        public static final int live_pic_record=0x7f0200e5;
        public static final int live_pic_talkback=0x7f0200e6;
        public static final int record_btn_fullscreen=0x7f020232;
        public static final int record_btn_pause=0x7f020233;
        public static final int record_btn_play=0x7f020234;
        public static final int record_btn_smallscreen=0x7f020235;
        public static final int record_progress_point=0x7f02024a;
        public static final int sdk_launcher=0x7f02024c;
        public static final int splash_bg=0x7f02025a;
        public static final int splash_btn_admin=0x7f02025b;
        public static final int splash_btn_user=0x7f02025c;
        public static final int title_btn_back=0x7f020262;
        public static final int title_btn_deviceadd=0x7f020263;
        public static final int title_btn_search=0x7f020264;
        public static final int video_btn_play=0x7f0202fb;
    }
    public static final class id {
        public static final int action_settings=0x7f1006cc;
        public static final int appId=0x7f100477;
        public static final int appSecret=0x7f10047a;
        public static final int appid=0x7f100478;
        public static final int appsecret=0x7f10047b;
        public static final int bottom_line=0x7f1006b8;
        public static final int container=0x7f100476;
        public static final int editAppId=0x7f100479;
        public static final int editAppSectet=0x7f10047c;
        public static final int errNotice=0x7f10047d;
        public static final int frame_content=0x7f10015b;
        public static final int list_devices=0x7f100138;
        public static final int live_menu=0x7f100442;
        public static final int live_mode=0x7f100443;
        public static final int live_play_load=0x7f10025d;
        public static final int live_play_pressed=0x7f100447;
        public static final int live_ptz=0x7f100444;
        public static final int live_record=0x7f10044b;
        public static final int live_scale=0x7f100446;
        public static final int live_screenshot=0x7f100449;
        public static final int live_sound=0x7f100445;
        public static final int live_talk=0x7f10044a;
        public static final int live_use_layout=0x7f100448;
        public static final int live_window=0x7f100441;
        public static final int live_window_content=0x7f100260;
        public static final int preview_root=0x7f100440;
        public static final int query_load=0x7f100137;
        public static final int record_endTime=0x7f100452;
        public static final int record_menu=0x7f10044e;
        public static final int record_play_load=0x7f100454;
        public static final int record_play_pause=0x7f10044f;
        public static final int record_play_pressed=0x7f100455;
        public static final int record_scale=0x7f100453;
        public static final int record_seekbar=0x7f100451;
        public static final int record_startTime=0x7f100450;
        public static final int record_window=0x7f10044c;
        public static final int record_window_content=0x7f10044d;
        public static final int title=0x7f100054;
        public static final int title_center=0x7f1006b6;
        public static final int title_left=0x7f1006b5;
        public static final int title_right=0x7f1006b7;
    }
    public static final class layout {
        public static final int activity_device_list=0x7f04002a;
        public static final int activity_media_video=0x7f04004e;
        public static final int fragment_media_live=0x7f0400d5;
        public static final int fragment_media_record=0x7f0400d6;
        public static final int fragment_splash_err=0x7f0400e3;
        public static final int widget_common_title=0x7f0401d0;
    }
    public static final class menu {
        public static final int main=0x7f110000;
    }
    public static final class string {
        public static final int action_settings=0x7f090233;
        public static final int admin_login_err=0x7f090234;
        public static final int admin_login_name=0x7f090235;
        public static final int admin_login_phone_invalid=0x7f090236;
        public static final int alarm_message_name=0x7f090237;
        public static final int app_name=0x7f09002a;
        public static final int beg_hour_data_remind=0x7f09023a;
        public static final int bind_user_err=0x7f09023b;
        public static final int bind_user_notice=0x7f09023c;
        public static final int cloud_records_name=0x7f09023f;
        public static final int common_loading=0x7f090240;
        public static final int devices_add_name=0x7f090241;
        public static final int devices_name=0x7f090242;
        public static final int devices_operation_name=0x7f090243;
        public static final int live_play_name=0x7f090247;
        public static final int local_records_name=0x7f090248;
        public static final int login_error_notice=0x7f090249;
        public static final int record_play_name=0x7f090269;
        public static final int user_bind=0x7f090283;
        public static final int user_bind_err=0x7f090284;
        public static final int user_login_name=0x7f090285;
        public static final int user_no_input=0x7f090286;
        public static final int user_nobind_err=0x7f090287;
        public static final int video_default_time=0x7f090288;
        public static final int video_flow_count=0x7f090289;
        public static final int video_flow_speed=0x7f09028a;
        public static final int video_flow_unit_K_By_S=0x7f09028b;
        public static final int video_flow_unit_M=0x7f09028c;
        public static final int video_monitor_change_stream_hd=0x7f09028d;
        public static final int video_monitor_change_stream_normal=0x7f09028e;
        public static final int video_monitor_data_cache=0x7f09028f;
        public static final int video_monitor_image_capture_failed=0x7f090290;
        public static final int video_monitor_image_capture_success=0x7f090291;
        public static final int video_monitor_load_talk_sound_error=0x7f090292;
        public static final int video_monitor_media_record=0x7f090293;
        public static final int video_monitor_media_talk=0x7f090294;
        public static final int video_monitor_media_talk_close=0x7f090295;
        public static final int video_monitor_media_talk_ready=0x7f090296;
        public static final int video_monitor_online_fail_restart=0x7f090297;
        public static final int video_monitor_online_restart=0x7f090298;
        public static final int video_monitor_play_error=0x7f090299;
        public static final int video_monitor_record_play_error=0x7f09029a;
        public static final int video_monitor_seek_error=0x7f09029b;
        public static final int video_monitor_sound_close=0x7f09029c;
        public static final int video_monitor_sound_open=0x7f09029d;
        public static final int video_monitor_talk_open_error=0x7f09029e;
        public static final int video_monitor_unsupport_audio_talk=0x7f09029f;
        public static final int video_monitor_video_record_failed=0x7f0902a0;
        public static final int video_monitor_video_record_success=0x7f0902a1;
        public static final int wifi_config_loading=0x7f0902a2;
    }
    public static final class style {
        public static final int AppTheme=0x7f0b00b5;
        public static final int activityAnimation=0x7f0b01a8;
    }
    public static final class styleable {
        public static final int[] AbstractWheelView={0x7f010033, 0x7f010034, 0x7f010035, 0x7f010036, 0x7f010037, 0x7f010038, 0x7f010039, 0x7f01003a, 0x7f01003b};
        public static final int AbstractWheelView_visibleItems=0;
        public static final int AbstractWheelView_isAllVisible=1;
        public static final int AbstractWheelView_itemOffsetPercent=2;
        public static final int AbstractWheelView_itemsPadding=3;
        public static final int AbstractWheelView_selectionDividerDimmedAlpha=4;
        public static final int AbstractWheelView_selectionDividerActiveAlpha=5;
        public static final int AbstractWheelView_selectionDivider=6;
        public static final int AbstractWheelView_itemsDimmedAlpha=7;
        public static final int AbstractWheelView_isCyclic=8;
        public static final int[] WheelHorizontalView={0x7f0101ab};
        public static final int WheelHorizontalView_selectionDividerWidth=0;
        public static final int[] WheelVerticalView={0x7f0101ac};
        public static final int WheelVerticalView_selectionDividerHeight=0;
    }
}
