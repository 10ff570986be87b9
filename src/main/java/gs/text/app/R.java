package gs.text.app;

public final class R {
    private R() {}

    public static final class color {
        public static int textgs_cyan = 2131034218;
        public static int textgs_navy = 2131034219;
        public static int textgs_violet = 2131034220;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground_layer = 2131165302;
        public static int ic_launcher_monochrome_layer = 2131165303;
        public static int ic_reply = 2131165305;
        public static int launch_background = 2131165306;
        public static int offline_panel = 2131165320;
        public static int textgs_mark_color = 2131165321;
        public static int textgs_mark_monochrome = 2131165322;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492868;
        public static int ic_launcher_round = 2131492869;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int choose_file = 2131623972;
        public static int connection_detail = 2131623991;
        public static int connection_title = 2131623992;
        public static int download_failed = 2131623994;
        public static int download_started = 2131623995;
        public static int downloading = 2131623996;
        public static int gcm_defaultSenderId = 2131624001;
        public static int google_api_key = 2131624002;
        public static int google_app_id = 2131624003;
        public static int google_crash_reporting_api_key = 2131624004;
        public static int google_storage_bucket = 2131624005;
        public static int no_browser = 2131624010;
        public static int no_file_app = 2131624011;
        public static int project_id = 2131624017;
        public static int retry = 2131624018;

        private string() {}
    }

    public static final class style {
        public static int Theme_Textgs = 2131689743;
        public static int Theme_Textgs_Debug_Transparent = 2131689744;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131820544;
        public static int file_paths = 2131820545;
        public static int network_security_config = 2131820547;

        private xml() {}
    }
}
