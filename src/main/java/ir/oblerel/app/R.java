package ir.oblerel.app;

public final class R {
    private R() {}

    public static final class array {
        public static int com_google_android_gms_fonts_certs = 0x7f030000;
        public static int com_google_android_gms_fonts_certs_dev = 0x7f030001;
        public static int com_google_android_gms_fonts_certs_prod = 0x7f030002;
        public static int preloaded_fonts = 0x7f030003;
        private array() {}
    }

    public static final class color {
        public static int app_background = 0x7f06001d;
        public static int app_navigation_bar = 0x7f06001e;
        public static int app_status_bar = 0x7f06001f;
        public static int oblerel_blue = 0x7f0602df;
        public static int oblerel_label = 0x7f0602e0;
        public static int oblerel_muted = 0x7f0602e1;
        public static int oblerel_navy = 0x7f0602e2;
        public static int oblerel_surface = 0x7f0602e3;
        public static int oblerel_teal = 0x7f0602e4;
        public static int oblerel_teal_dark = 0x7f0602e5;
        public static int oblerel_text = 0x7f0602e6;
        public static int oblerel_yellow = 0x7f0602e7;
        private color() {}
    }

    public static final class drawable {
        public static int bg_auth_card = 0x7f080079;
        public static int bg_auth_gradient = 0x7f08007a;
        public static int bg_auth_input = 0x7f08007b;
        public static int bg_auth_tab_active = 0x7f08007c;
        public static int bg_auth_tab_inactive = 0x7f08007d;
        public static int bg_check_off = 0x7f08007e;
        public static int bg_check_on = 0x7f08007f;
        public static int bg_choice_icon = 0x7f080080;
        public static int bg_choice_normal = 0x7f080081;
        public static int bg_choice_selected = 0x7f080082;
        public static int bg_error_message = 0x7f080083;
        public static int bg_logo_disc = 0x7f080084;
        public static int bg_otp_input = 0x7f080085;
        public static int bg_primary_button = 0x7f080086;
        public static int bg_splash_gradient = 0x7f080087;
        public static int bg_tabs_container = 0x7f080088;
        public static int ic_arrow_left = 0x7f0800ac;
        public static int ic_box = 0x7f0800ad;
        public static int ic_launcher_background = 0x7f0800b7;
        public static int ic_launcher_foreground = 0x7f0800b8;
        public static int ic_login = 0x7f0800b9;
        public static int ic_mobile = 0x7f0800bd;
        public static int ic_stat_oblerel = 0x7f0800c3;
        public static int ic_tv = 0x7f0800c4;
        public static int ic_user = 0x7f0800c5;
        public static int ic_user_plus = 0x7f0800c6;
        public static int ic_wrench = 0x7f0800c7;
        public static int oblerel_icon_foreground = 0x7f080111;
        public static int oblerel_launcher_background = 0x7f080112;
        public static int oblerel_launcher_foreground = 0x7f080113;
        public static int oblerel_logo = 0x7f080114;
        private drawable() {}
    }

    public static final class font {
        public static int vazirmatn = 0x7f090000;
        private font() {}
    }

    public static final class id {
        public static int authLoadingOverlay = 0x7f0a004f;
        public static int authTitle = 0x7f0a0050;
        public static int changePhoneButton = 0x7f0a0065;
        public static int domainTvCard = 0x7f0a008f;
        public static int domainTvCheck = 0x7f0a0090;
        public static int errorText = 0x7f0a00a4;
        public static int fullNameInput = 0x7f0a00b7;
        public static int offlineMessage = 0x7f0a012a;
        public static int otpCodeInput = 0x7f0a013a;
        public static int otpSection = 0x7f0a013b;
        public static int phoneInput = 0x7f0a0149;
        public static int phoneLabel = 0x7f0a014a;
        public static int registerDetails = 0x7f0a0154;
        public static int registerFields = 0x7f0a0155;
        public static int requestOtpButton = 0x7f0a0157;
        public static int resendOtpButton = 0x7f0a0158;
        public static int retryButton = 0x7f0a0159;
        public static int roleRepairmanCard = 0x7f0a015f;
        public static int roleRepairmanCheck = 0x7f0a0160;
        public static int roleSupplierCard = 0x7f0a0161;
        public static int roleSupplierCheck = 0x7f0a0162;
        public static int startupOfflineMessage = 0x7f0a0196;
        public static int startupRetryButton = 0x7f0a0197;
        public static int tabLogin = 0x7f0a019e;
        public static int tabLoginIcon = 0x7f0a019f;
        public static int tabLoginText = 0x7f0a01a0;
        public static int tabRegister = 0x7f0a01a2;
        public static int tabRegisterIcon = 0x7f0a01a3;
        public static int tabRegisterText = 0x7f0a01a4;
        public static int verifyOtpButton = 0x7f0a01d7;
        public static int webLoadingOverlay = 0x7f0a01df;
        public static int webView = 0x7f0a01e0;
        private id() {}
    }

    public static final class layout {
        public static int activity_auth = 0x7f0d001c;
        public static int activity_main = 0x7f0d001d;
        public static int activity_splash = 0x7f0d001e;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_round = 0x7f0f0001;
        public static int oblerel_launcher = 0x7f0f0002;
        public static int oblerel_launcher_round = 0x7f0f0003;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f12001c;
        public static int gcm_defaultSenderId = 0x7f120047;
        public static int google_api_key = 0x7f120048;
        public static int google_app_id = 0x7f120049;
        public static int google_crash_reporting_api_key = 0x7f12004a;
        public static int google_storage_bucket = 0x7f12004b;
        public static int project_id = 0x7f1200b8;
        public static int retry = 0x7f1200b9;
        private string() {}
    }

    public static final class style {
        public static int Theme_Oblerel = 0x7f130271;
        public static int Theme_Oblerel_Splash = 0x7f130272;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f150000;
        public static int data_extraction_rules = 0x7f150001;
        public static int oblerel_camera_paths = 0x7f150002;
        private xml() {}
    }

}
