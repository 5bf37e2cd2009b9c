package com.example.bluetoothalert.wear;

/**
 * Идентификаторы ресурсов приложения (res/).
 */
public final class R {

    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131558430;
        public static int item_device = 2131558450;
        public static int activity_device_settings = 2131558429;
        public static int item_paired_device = 2131558451;
        public static int activity_add_device = 2131558428;
        public static int activity_wear_alert = 2131558431;
    }

    public static final class id {
        private id() {}
        public static int btnScan = 2131361909;
        public static int btnDismiss = 2131361897;
        public static int btnTest = 2131361911;
        public static int txtRssi = 2131362316;
        public static int btnAdd = 2131361894;
        public static int viewIndicator = 2131362326;
        public static int btnRemoveDeviceBottom = 2131361906;
        public static int txtDeviceNameInput = 2131362308;
        public static int txtDeviceAddress = 2131362306;
        public static int btnInfo = 2131361899;
        public static int txtTitle = 2131362319;
        public static int txtStatus = 2131362318;
        public static int txtDeviceName = 2131362307;
        public static int txtDeviceStatus = 2131362309;
        public static int btnRefresh = 2131361905;
        public static int nearbyContainer = 2131362130;
        public static int trustedContainer = 2131362303;
        public static int btnSaveDevice = 2131361908;
        public static int btnAlertSound = 2131361896;
        public static int seekCheckInterval = 2131362212;
        public static int swSound = 2131362255;
        public static int swVibration = 2131362256;
        public static int chipSound = 2131361928;
        public static int chipVibration = 2131361929;
        public static int txtCheckInterval = 2131362305;
        public static int txtAlertSoundNote = 2131362304;
        public static int alertTitle = 2131361867;
        public static int alertMessage = 2131361866;
        public static int alertDevice = 2131361864;
        public static int btnAddManual = 2131361895;
        public static int txtManualName = 2131362312;
        public static int txtPairedName = 2131362314;
        public static int txtPairedAddress = 2131362313;
        public static int deviceContainer = 2131361967;
        public static int contentBox = 2131361943;
        public static int btnRowStart = 2131361907;
        public static int txtManualAddress = 2131362311;
        public static int txtPairedState = 2131362315;
        public static int btnOpenSettings = 2131361902;
        public static int btnMonitorDevice = 2131361901;
        public static int alertLayout = 2131361865;
        public static int txtScanStatus = 2131362317;
        public static int btnDone = 2131361898;
        public static int btnSoundPreview = 2131361910;
        public static int btnPermissions = 2131361904;
        public static int btnLogs = 2131361900;
        public static int txtLicense = 2131362310;
        public static int btnPay = 2131361903;
        public static int imgLogo = 2131362040;
        public static int btnMonitor = 2131362327;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_btn_rounded = 2131230899;
        public static int indicator_dot = 2131230935;
        public static int ic_logo = 2131230926;
        public static int ic_launcher = 2131230925;
        public static int pay_qr = 2131231009;
    }

    public static final class color {
        private color() {}
        public static int brand_primary = 2131099682;
        public static int brand_deep = 2131099681;
        public static int brand_sky = 2131099683;
        public static int lamp_ok = 2131099752;
        public static int lamp_warn = 2131099753;
        public static int lamp_lost = 2131099751;
    }

    public static final class xml {
        private xml() {}
        public static int locales_config = 2131951616;
    }

    public static final class plurals {
        private plurals() {}
        public static int status_monitoring = 2131689475;
        public static int status_stopped = 2131689476;
        public static int scan_finished = 2131689474;
        public static int monitoring_notification_text = 2131689472;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131755056;
        public static int indicator_description = 2131755102;
        public static int scan_unavailable = 2131755293;
        public static int title = 2131755312;
        public static int info_button = 2131755103;
        public static int info_title = 2131755109;
        public static int info_close = 2131755104;
        public static int device_settings_title = 2131755093;
        public static int device_name_label = 2131755090;
        public static int save = 2131755291;
        public static int settings_saved = 2131755300;
        public static int search_label = 2131755295;
        public static int refresh_button = 2131755284;
        public static int nearby_devices = 2131755255;
        public static int trusted_devices = 2131755313;
        public static int status_no_devices = 2131755307;
        public static int rssi_unknown = 2131755289;
        public static int rssi_value = 2131755290;
        public static int test_alert = 2131755309;
        public static int add_device = 2131755035;
        public static int add_device_title = 2131755037;
        public static int already_added = 2131755054;
        public static int device_added = 2131755089;
        public static int remove = 2131755285;
        public static int device_removed = 2131755092;
        public static int alert_title = 2131755053;
        public static int alert_message = 2131755042;
        public static int resume_title = 2131755287;
        public static int resume_text = 2131755286;
        public static int waiting_confirmation = 2131755315;
        public static int confirmation_timeout = 2131755088;
        public static int confirmation_failed = 2131755084;
        public static int confirmation_declined = 2131755083;
        public static int alert_channel_name = 2131755040;
        public static int alert_channel_desc = 2131755039;
        public static int info_version = 2131755110;
        public static int info_creator = 2131755105;
        public static int info_email = 2131755106;
        public static int info_site = 2131755108;
        public static int info_logs = 2131755107;
        public static int start_monitoring = 2131755303;
        public static int stop_monitoring = 2131755308;
        public static int monitor_start = 2131755184;
        public static int monitor_stop = 2131755185;
        public static int done = 2131755094;
        public static int alert_answer = 2131755038;
        public static int alert_dismiss = 2131755041;
        public static int test_alert_pick = 2131755310;
        public static int alert_message_named = 2131755043;
        public static int add_device_first = 2131755036;
        public static int permission_required = 2131755274;
        public static int check_interval_label = 2131755080;
        public static int check_interval_hint = 2131755079;
        public static int manual_device = 2131755160;
        public static int manual_add = 2131755158;
        public static int manual_name_hint = 2131755161;
        public static int manual_address_hint = 2131755159;
        public static int invalid_address = 2131755111;
        public static int unknown_device = 2131755314;
        public static int scan_again = 2131755292;
        public static int monitoring_channel_name = 2131755187;
        public static int monitoring_channel_desc = 2131755186;
        public static int monitoring_notification_title = 2131755188;
        public static int bluetooth_not_supported = 2131755060;
        public static int bluetooth_off = 2131755061;
        public static int monitoring_started = 2131755189;
        public static int monitoring_started_one = 2131755190;
        public static int monitoring_stopped_one = 2131755191;
        public static int monitoring_stopped_toast = 2131755192;
        public static int bluetooth_disabled = 2131755059;
        public static int bluetooth_permission_needed = 2131755062;
        public static int device_not_found = 2131755091;
        public static int confirm_on_device = 2131755082;
        public static int test_all_devices = 2131755311;
        public static int nothing_reachable_to_test = 2131755261;
        public static int row_settings_button = 2131755288;
        public static int battery_no_page = 2131755058;
        public static int link_status_disconnected = 2131755136;
        public static int link_status_connected = 2131755135;
        public static int link_status_not_paired = 2131755137;
        public static int no_such_device = 2131755259;
        public static int logs_title = 2131755141;
        public static int logs_empty = 2131755140;
        public static int logs_copy = 2131755139;
        public static int logs_copied = 2131755138;
        public static int no_devices_hint = 2131755256;
        public static int no_nearby_devices = 2131755257;
        public static int no_trusted_devices = 2131755260;
        public static int scanning = 2131755294;
        public static int no_paired_devices = 2131755258;
        public static int alert_sound_note = 2131755045;
        public static int alert_sound_other_label = 2131755048;
        public static int alert_sound_pick = 2131755049;
        public static int alert_sound_alarm = 2131755044;
        public static int alert_sound_notification = 2131755046;
        public static int alert_sound_ringtone = 2131755051;
        public static int alert_sound_play = 2131755050;
        public static int alert_sound_other = 2131755047;
        public static int alert_test_message = 2131755052;
        public static int permissions_title = 2131755280;
        public static int permissions_close = 2131755277;
        public static int state_tap_to_confirm = 2131755305;
        public static int state_tap_to_add = 2131755304;
        public static int reaction_sound = 2131755282;
        public static int reaction_vibration = 2131755283;
        public static int reaction_flashlight = 2131755281;
        public static int license_title = 2131755134;
        public static int license_key_hint = 2131755126;
        public static int license_pay = 2131755130;
        public static int license_left_trial = 2131755128;
        public static int license_eternal = 2131755121;
        public static int license_eternal_short = 2131755122;
        public static int license_activate = 2131755116;
        public static int license_over = 2131755129;
        public static int license_active_until = 2131755117;
        public static int license_left_paid = 2131755127;
        public static int license_expired = 2131755123;
        public static int license_key_expired = 2131755125;
        public static int license_plans = 2131755133;
        public static int license_pay_number = 2131755132;
        public static int license_copy_number = 2131755120;
        public static int license_copied = 2131755119;
        public static int license_bad = 2131755118;
        public static int license_pay_bank = 2131755131;
        public static int license_howtopay = 2131755124;
        public static int language_title = 2131755115;
        public static int language_russian = 2131755114;
        public static int language_english = 2131755113;
        public static int permissions_button = 2131755276;
        public static int perm_bluetooth = 2131755268;
        public static int perm_location = 2131755270;
        public static int perm_notifications = 2131755271;
        public static int perm_battery = 2131755267;
        public static int perm_fullscreen = 2131755269;
        public static int permissions_battery = 2131755275;
        public static int permissions_fullscreen = 2131755278;
        public static int permissions_grant = 2131755279;
        public static int perm_state_ok = 2131755273;
        public static int perm_state_missing = 2131755272;
    }

    // Стили, используемые в XML через parent/атрибуты
    public static final class style {
        private style() {}
        public static int Theme_BluetoothAlert_Wear = 2131821090;
        public static int Widget_BluetoothAlert_Button = 2131821359;
        public static int Theme_BluetoothAlert_Wear_Alert = 2131821091;
    }
}
