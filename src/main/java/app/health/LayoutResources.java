package app.health;

import com.melrizo.player.R;

/**
 * Layout values are non-final static ints, so they are read at run time and cannot be used as
 * switch case labels. They run from 2131558429 to 2131558611, above every IdResources value and
 * below every DimenResources value.
 */
public abstract class LayoutResources {
    public static int layout_a = 2131558429;
    public static int layout_b = 2131558430;
    public static int layout_c = 2131558431;
    public static int layout_d = 2131558432;
    public static int layout_e = 2131558433;
    public static int layout_f = 2131558434;
    public static int layout_g = 2131558435;
    /**
     * Values have gaps. layout_g is 2131558435 but layout_h is 2131558437, and layoutQ jumps to
     * 2131558586 from layoutP's 2131558504, so no field can be computed from a neighbor.
     */
    public static int layout_h = 2131558437;
    public static int layout_i = 2131558453;
    public static int layout_j = 2131558454;
    public static int layout_k = 2131558455;
    public static int layout_l = 2131558456;
    public static int layout_m = 2131558457;
    public static int layout_n = 2131558458;
    public static int layout_o = 2131558459;
    public static int layout_p = 2131558460;
    public static int layout_q = 2131558461;
    public static int layout_r = 2131558462;
    public static int layout_s = 2131558463;
    public static int layout_t = 2131558464;
    public static int layout_u = 2131558465;
    public static int layout_v = 2131558466;
    public static int layout_w = 2131558467;
    public static int layout_x = 2131558468;
    public static int layout_y = 2131558469;
    public static int layout_z = 2131558470;
    public static int layoutA = 2131558471;
    public static int layoutB = 2131558472;
    public static int layoutC = 2131558473;
    public static int layoutD = 2131558485;
    public static int layoutE = 2131558486;
    public static int layoutF = 2131558487;
    public static int layoutG = 2131558488;
    public static int layoutH = 2131558489;
    public static int layoutI = 2131558490;
    public static int layoutJ = 2131558491;
    public static int layoutK = 2131558492;
    public static int layoutL = 2131558493;
    public static int layoutM = 2131558496;
    public static int layoutN = 2131558500;
    public static int layoutO = 2131558503;
    public static int layoutP = 2131558504;
    public static int layoutQ = 2131558586;
    public static int layoutR = 2131558592;
    public static int layoutS = 2131558594;
    public static int layoutT = 2131558595;
    public static int layoutU = 2131558596;
    public static int layoutV = 2131558597;
    public static int layoutW = 2131558598;
    public static int layoutX = 2131558599;
    public static int layoutY = 2131558600;
    public static int layoutZ = 2131558601;
    public static int layout_a0 = 2131558602;
    public static int layout_b0 = 2131558603;
    public static int layout_c0 = 2131558604;
    public static int layout_d0 = 2131558605;
    public static int layout_e0 = 2131558606;
    public static int layout_f0 = 2131558608;
    public static int layout_g0 = 2131558609;
    public static int layout_h0 = 2131558610;
    public static int layout_i0 = 2131558611;
    public static final int activityMain = R.layout.activity_main;
    public static final int contentErrorLay = R.layout.content_error_lay;
    public static final int contentPairCode = R.layout.content_pair_code;
    public static final int contentPairCodePaired = R.layout.content_pair_code_paired;
    public static final int contentQrCode = R.layout.content_qr_code;
    public static final int contentQrCodePortrait = R.layout.content_qr_code_portrait;
    public static final int dialogAudioOutput = R.layout.dialog_audio_output;
    public static final int dialogAutoUpdate = R.layout.dialog_auto_update;
    public static final int dialogAutoUpdateInterval = R.layout.dialog_auto_update_interval;
    public static final int dialogConfirmation = R.layout.dialog_confirmation;
    public static final int dialogIntervalSetup = R.layout.dialog_interval_setup;
    public static final int dialogKeepOnTopTimeout = R.layout.dialog_keep_on_top_timeout;
    public static final int dialogMasterPassword = R.layout.dialog_master_password;
    public static final int dialogMessage = R.layout.dialog_message;
    public static final int dialogOrientation = R.layout.dialog_orientation;
    public static final int dialogRs232 = R.layout.dialog_rs232;
    public static final int dialogServerUrl = R.layout.dialog_server_url;
    public static final int dialogStorage = R.layout.dialog_storage;
    public static final int dialogSyncPlayTime = R.layout.dialog_sync_play_time;
    public static final int dialogTroubleshooting = R.layout.dialog_troubleshooting;
    public static final int dialogTutorial = R.layout.dialog_tutorial;
    public static final int dialogUnlock = R.layout.dialog_unlock;
    public static final int dialogVideoPlayerSetting = R.layout.dialog_video_player_setting;
    public static final int dialogWebviewSetting = R.layout.dialog_webview_setting;
    public static final int downloadingStatusLay = R.layout.downloading_status_lay;
    public static final int fragmentDisplay = R.layout.fragment_display;
    public static final int fragmentDisplayStandalone = R.layout.fragment_display_standalone;
    public static final int fragmentInactive = R.layout.fragment_inactive;
    public static final int fragmentKioksWebLink = R.layout.fragment_kioks_web_link;
    public static final int fragmentKioskPlayer = R.layout.fragment_kiosk_player;
    public static final int fragmentKioskSession = R.layout.fragment_kiosk_session;
    public static final int fragmentRest = R.layout.fragment_rest;
    public static final int fragmentSplitScreen = R.layout.fragment_split_screen;
    public static final int splashActivity = R.layout.splash_activity;
    public static final int troubleshootingBottomLay = R.layout.troubleshooting_bottom_lay;
    public static final int troubleshootingCheckingLay = R.layout.troubleshooting_checking_lay;
    public static final int troubleshootingInfo1Lay = R.layout.troubleshooting_info1_lay;
    public static final int troubleshootingInfo2Lay = R.layout.troubleshooting_info2_lay;
    public static final int troubleshootingNetworkInfoLay = R.layout.troubleshooting_network_info_lay;
    public static final int troubleshootingReportLay = R.layout.troubleshooting_report_lay;
    public static final int troubleshootingTopLay = R.layout.troubleshooting_top_lay;
    public static final int appVideoView = R.layout.app_video_view;
    public static final int exoVideoView = R.layout.exo_video_view;
    public static final int fragment_blank_slide = R.layout.fragment_blank_slide;
    public static final int fragment_error_slide = R.layout.fragment_error_slide;
    public static final int fragment_video_slide = R.layout.fragment_video_slide;
    public static final int image_slide = R.layout.image_slide;
    public static final int native_web_slide = R.layout.native_web_slide;
    public static final int pdfSlide = R.layout.pdf_slide;
    public static final int videoSlide = R.layout.video_slide;
    public static final int video_view = R.layout.video_view;
    public static final int video_view_fullscreen = R.layout.video_view_fullscreen;
    public static final int webSlide = R.layout.web_slide;
    public static final int youtubeSlide = R.layout.youtube_slide;
    public static final int item_storage = R.layout.item_storage;
    public static final int itemSerialLog = R.layout.item_serial_log;
    public static final int activityWebVideoPlayer = R.layout.activity_web_video_player;
    public static final int offlineIndicatorView = R.layout.offline_indicator_view;
    public static final int slideMenuItem = R.layout.slide_menu_item;
    public static final int fragmentWizard = R.layout.fragment_wizard;
    public static final int menuHeader = R.layout.menu_header;
}
