package app.health;

import com.melrizo.player.R;

/**
 * String values are stored as non-final public static ints. Reads happen at run time, any
 * assignment changes the value for every caller, and no field can be a switch case label. The
 * range runs from 2131886108 (string_a) to 2131886730 (string_e2), above every value in the other
 * three classes.
 */
public abstract class StringResources {
    /**
     * Every value in these four classes is a positive int, so subtracting one from another cannot
     * overflow. The largest, 2131886730, is 15596917 below Integer.MAX_VALUE (2147483647).
     */
    public static int string_a = 2131886108;
    public static int string_b = 2131886109;
    public static int string_c = 2131886110;
    public static int string_d = 2131886112;
    public static int string_e = 2131886113;
    public static int string_f = 2131886114;
    public static int string_g = 2131886115;
    public static int string_h = 2131886116;
    public static int string_i = 2131886118;
    public static int string_j = 2131886120;
    public static int string_k = 2131886121;
    public static int string_l = 2131886122;
    public static int string_m = 2131886123;
    public static int string_n = 2131886124;
    public static int string_o = 2131886126;
    public static int string_p = 2131886127;
    public static int string_q = 2131886128;
    public static int string_r = 2131886129;
    public static int string_s = 2131886130;
    public static int string_t = 2131886131;
    public static int string_u = 2131886134;
    public static int string_v = 2131886137;
    public static int string_w = 2131886138;
    public static int string_x = 2131886139;
    public static int string_y = 2131886140;
    public static int string_z = 2131886141;
    /**
     * Declaration order follows the names, not the values. stringA0 (2131886466) is declared
     * before stringB (2131886158), so code wanting numeric order must sort.
     */
    public static int stringA = 2131886148;
    /**
     * Gaps are uneven. stringQ1 is 2131886665 while stringR1 is 2131886704, so a field cannot be
     * derived from its neighbor by adding one.
     */
    public static int stringA0 = 2131886466;
    public static int stringA1 = 2131886556;
    public static int stringB = 2131886158;
    public static int stringB0 = 2131886469;
    public static int stringB1 = 2131886557;
    public static int stringC = 2131886159;
    public static int stringC0 = 2131886477;
    public static int stringC1 = 2131886558;
    public static int stringD = 2131886160;
    public static int stringD0 = 2131886478;
    public static int stringD1 = 2131886559;
    public static int stringE = 2131886165;
    public static int stringE0 = 2131886479;
    public static int stringE1 = 2131886561;
    public static int stringF = 2131886166;
    public static int stringF0 = 2131886481;
    public static int stringF1 = 2131886562;
    public static int stringG = 2131886171;
    public static int stringG0 = 2131886491;
    public static int stringG1 = 2131886563;
    public static int stringH = 2131886172;
    public static int stringH0 = 2131886493;
    public static int stringH1 = 2131886567;
    public static int stringI = 2131886195;
    public static int stringI0 = 2131886494;
    public static int stringI1 = 2131886570;
    public static int stringJ = 2131886196;
    public static int stringJ0 = 2131886495;
    public static int stringJ1 = 2131886571;
    public static int stringK = 2131886198;
    public static int stringK0 = 2131886496;
    public static int stringK1 = 2131886572;
    public static int stringL = 2131886199;
    public static int stringL0 = 2131886497;
    public static int stringL1 = 2131886578;
    public static int stringM = 2131886200;
    public static int stringM0 = 2131886498;
    public static int stringM1 = 2131886582;
    public static int stringN = 2131886201;
    public static int stringN0 = 2131886499;
    public static int stringN1 = 2131886606;
    public static int stringO = 2131886204;
    public static int stringO0 = 2131886500;
    public static int stringO1 = 2131886624;
    public static int stringP = 2131886205;
    public static int stringP0 = 2131886501;
    public static int stringP1 = 2131886641;
    public static int stringQ = 2131886208;
    public static int stringQ0 = 2131886502;
    public static int stringQ1 = 2131886665;
    public static int stringR = 2131886212;
    public static int stringR0 = 2131886503;
    public static int stringR1 = 2131886704;
    public static int stringS = 2131886213;
    public static int stringS0 = 2131886504;
    public static int stringS1 = 2131886705;
    public static int stringT = 2131886214;
    public static int stringT0 = 2131886505;
    public static int stringT1 = 2131886707;
    public static int stringU = 2131886215;
    public static int stringU0 = 2131886506;
    public static int stringU1 = 2131886708;
    public static int stringV = 2131886216;
    public static int stringV0 = 2131886508;
    public static int stringV1 = 2131886709;
    public static int stringW = 2131886217;
    public static int stringW0 = 2131886509;
    public static int stringW1 = 2131886710;
    public static int stringX = 2131886219;
    public static int stringX0 = 2131886511;
    public static int stringX1 = 2131886712;
    public static int stringY = 2131886220;
    public static int stringY0 = 2131886513;
    public static int stringY1 = 2131886713;
    public static int stringZ = 2131886221;
    public static int stringZ0 = 2131886516;
    public static int stringZ1 = 2131886714;
    /**
     * string_a0 at 2131886223 lies just above stringZ at 2131886221 in value. The name groups
     * interleave numerically rather than occupying separate blocks.
     */
    public static int string_a0 = 2131886223;
    public static int string_a1 = 2131886517;
    public static int string_a2 = 2131886721;
    public static int string_b0 = 2131886224;
    public static int string_b1 = 2131886519;
    public static int string_b2 = 2131886725;
    public static int string_c0 = 2131886282;
    public static int string_c1 = 2131886520;
    public static int string_c2 = 2131886727;
    public static int string_d0 = 2131886291;
    public static int string_d1 = 2131886521;
    public static int string_d2 = 2131886729;
    public static int string_e0 = 2131886295;
    public static int string_e1 = 2131886522;
    public static int string_e2 = 2131886730;
    /**
     * string_f1 has no string_f2 partner, because the suffix-2 series stops at string_e2. Code
     * that pairs the three suffix series by letter must handle a missing entry from f onward.
     */
    public static int string_f0 = 2131886298;
    public static int string_f1 = 2131886523;
    public static int string_g0 = 2131886302;
    public static int string_g1 = 2131886524;
    public static int string_h0 = 2131886305;
    public static int string_h1 = 2131886525;
    public static int string_i0 = 2131886306;
    public static int string_i1 = 2131886526;
    public static int string_j0 = 2131886307;
    public static int string_j1 = 2131886527;
    public static int string_k0 = 2131886308;
    public static int string_k1 = 2131886537;
    public static int string_l0 = 2131886309;
    public static int string_l1 = 2131886538;
    public static int string_m0 = 2131886311;
    public static int string_m1 = 2131886539;
    public static int string_n0 = 2131886312;
    public static int string_n1 = 2131886540;
    public static int string_o0 = 2131886313;
    public static int string_o1 = 2131886541;
    public static int string_p0 = 2131886314;
    public static int string_p1 = 2131886542;
    public static int string_q0 = 2131886315;
    public static int string_q1 = 2131886543;
    public static int string_r0 = 2131886319;
    public static int string_r1 = 2131886544;
    public static int string_s0 = 2131886337;
    public static int string_s1 = 2131886545;
    public static int string_t0 = 2131886360;
    public static int string_t1 = 2131886546;
    public static int string_u0 = 2131886361;
    public static int string_u1 = 2131886547;
    public static int string_v0 = 2131886364;
    public static int string_v1 = 2131886548;
    public static int string_w0 = 2131886399;
    public static int string_w1 = 2131886550;
    public static int string_x0 = 2131886462;
    public static int string_x1 = 2131886551;
    public static int string_y0 = 2131886463;
    public static int string_y1 = 2131886553;
    public static int string_z0 = 2131886465;
    public static int string_z1 = 2131886554;

    public static final int checkNetwork = R.string.check_network;
    public static final int decode_failed = R.string.decode_failed;
    public static final int decode_failed_hint = R.string.decode_failed_hint;
    public static final int decode_failed_title = R.string.decode_failed_title;
    public static final int downloading = R.string.downloading;
    public static final int failedToLoad = R.string.failed_to_load;
    public static final int file_not_found = R.string.file_not_found;
    public static final int file_not_found_hint = R.string.file_not_found_hint;
    public static final int local_folder_not_found = R.string.local_folder_not_found;
    public static final int low_storage_warning = R.string.low_storage_warning;
    public static final int no_space = R.string.no_space;
    public static final int playback_error_message = R.string.playback_error_message;
    public static final int playback_error_title = R.string.playback_error_title;
    public static final int recoverable_error_message = R.string.recoverable_error_message;
    public static final int recoverable_error_title = R.string.recoverable_error_title;
    public static final int slideVideoDecodeError = R.string.slide_video_decode_error;
    public static final int slideVideoDecodeError2 = R.string.slide_video_decode_error2;
    public static final int slideVideoError = R.string.slide_video_error;
    public static final int slideVideoError2 = R.string.slide_video_error2;
    public static final int slideVideoFileError = R.string.slide_video_file_error;
    public static final int slideVideoFileError2 = R.string.slide_video_file_error2;
    public static final int slideVideoFileError3 = R.string.slide_video_file_error3;
    public static final int slideVideoFileError4 = R.string.slide_video_file_error4;
    public static final int slideVideoLoading = R.string.slide_video_loading;
    public static final int slideVideoUnknownError = R.string.slide_video_unknown_error;
    public static final int auto_update_every_day = R.string.auto_update_every_day;
    public static final int auto_update_every_hour = R.string.auto_update_every_hour;
    public static final int sync_auto = R.string.sync_auto;
    public static final int sync_no_host = R.string.sync_no_host;
    public static final int error_timeout_range = R.string.error_timeout_range;
    public static final int error_first_value_range = R.string.error_first_value_range;
    public static final int error_second_value_range = R.string.error_second_value_range;
    public static final int tutorial_question = R.string.tutorial_question;
    public static final int invalid_video_reload = R.string.invalid_video_reload;
    public static final int loading = R.string.loading;
    public static final int status_no_content = R.string.status_no_content;
    public static final int slides_count_format = R.string.slides_count_format;
    public static final int status_no_downloader = R.string.status_no_downloader;
    public static final int status_all_ready = R.string.status_all_ready;
    public static final int download_progress_format = R.string.download_progress_format;
    public static final int socket_server_url = R.string.socket_server_url;
    public static final int buildType = R.string.build_type;
    public static final int nav_left = R.string.nav_left;
    public static final int nav_center = R.string.nav_center;
    public static final int nav_center_app = R.string.nav_center_app;
    public static final int nav_right = R.string.nav_right;
    public static final int firstItemTitle = R.string.first_item_title;
    public static final int firstItemSummary = R.string.first_item_summary;
    public static final int secondItemTitle = R.string.second_item_title;
    public static final int secondItemSummary = R.string.second_item_summary;
    public static final int autoStartTitle = R.string.auto_start_title;
    public static final int autoStartSummary = R.string.auto_start_summary;
    public static final int autoStartUnavailableSummary = R.string.auto_start_unavailable_summary;
    public static final int keepOnTopTitle = R.string.keep_on_top_title;
    public static final int keepOnTopSummary = R.string.keep_on_top_summary;
    public static final int keepOnTopTimeoutTitle = R.string.keep_on_top_timeout_title;
    public static final int keepAwakeTitle = R.string.keep_awake_title;
    public static final int rotationTitle = R.string.rotation_title;
    public static final int rotationSummary = R.string.rotation_summary;
    public static final int pairedOnlyTitle = R.string.paired_only_title;
    public static final int pairedOnlySummary = R.string.paired_only_summary;
    public static final int alarmTitle = R.string.alarm_title;
    public static final int alarmSummary = R.string.alarm_summary;
    public static final int standaloneModeTitle = R.string.standalone_mode_title;
    public static final int topSectionLastTitle = R.string.top_section_last_title;
    public static final int sectionHeaderTitle = R.string.section_header_title;
    public static final int largeScreenTitle = R.string.large_screen_title;
    public static final int sectionFirstTitle = R.string.section_first_title;
    public static final int sharedTitle = R.string.shared_title;
    public static final int offlineIndicatorTitle = R.string.offline_indicator_title;
    public static final int showDownloadingTitle = R.string.show_downloading_title;
    public static final int audioOutputTitle = R.string.audio_output_title;
    public static final int sectionLastTitle = R.string.section_last_title;
    public static final int aiPreviewTitle = R.string.ai_preview_title;
    public static final int aiPreviewStatusOneLabel = R.string.ai_preview_status_one_label;
    public static final int aiPreviewStatusTwoLabel = R.string.ai_preview_status_two_label;
    public static final int aiPreviewStatusOtherLabel = R.string.ai_preview_status_other_label;
    public static final int syncPlayTitle = R.string.sync_play_title;
    public static final int castingTitle = R.string.casting_title;
    public static final int autoUpdateTitle = R.string.auto_update_title;
    public static final int autoUpdateEveryHours = R.string.auto_update_every_hours;
    public static final int autoUpdateEveryDay = R.string.auto_update_every_day;
    public static final int autoUpdateOtherSchedule = R.string.auto_update_other_schedule;
    public static final int autoUpdateActionTitle = R.string.auto_update_action_title;
    public static final int lastSectionHeaderTitle = R.string.last_section_header_title;
    public static final int lastSectionFirstTitle = R.string.last_section_first_title;
    public static final int primaryStatusTitle = R.string.primary_status_title;
    public static final int secondaryStatusTitle = R.string.secondary_status_title;
    public static final int tertiaryStatusTitle = R.string.tertiary_status_title;
    public static final int optionalItemTitle = R.string.optional_item_title;
    public static final int debugModeTitle = R.string.debug_mode_title;
    public static final int autoRecoverTitle = R.string.auto_recover_title;
    public static final int adminActionTitle = R.string.admin_action_title;
    public static final int proofOfPlayTitle = R.string.proof_of_play_title;
    public static final int proofOfPlayForcedTitle = R.string.proof_of_play_forced_title;
    public static final int no_sd_card = R.string.no_sd_card;
    public static final int multiple_sd_cards = R.string.multiple_sd_cards;
    public static final int error_message_0 = R.string.error_message_0;
    public static final int error_message_1 = R.string.error_message_1;
    public static final int error_message_2 = R.string.error_message_2;
    public static final int error_message_3 = R.string.error_message_3;
    public static final int date_and_time = R.string.date_and_time;
    public static final int linkPrefix = R.string.link_prefix;
    public static final int linkLabel = R.string.link_label;
    public static final int linkSuffix = R.string.link_suffix;
    public static final int exitMessage = R.string.exit_message;
    public static final int cancel = R.string.cancel;
    public static final int confirm = R.string.confirm;
    public static final int standaloneMessage = R.string.standalone_message;
    public static final int version = R.string.version;
    public static final int notAvailable = R.string.not_available;
    public static final int ok = R.string.ok;
    public static final int refreshDeviceMessage = R.string.refresh_device_message;
    public static final int no = R.string.no;
    public static final int exit = R.string.exit;
    public static final int overlayPermissionMessage = R.string.overlay_permission_message;
    public static final int keepOnTopMessage = R.string.keep_on_top_message;
    public static final int appVersionLatest = R.string.app_version_latest;
    public static final int authFailed = R.string.auth_failed;
    public static final int authFailedRetrying = R.string.auth_failed_retrying;
    public static final int autoPairFailed = R.string.auto_pair_failed;
    public static final int networkConnected = R.string.network_connected;
    public static final int noNetwork = R.string.no_network;
    public static final int stateNotice = R.string.state_notice;
    public static final int uuidCollision = R.string.uuid_collision;
}
