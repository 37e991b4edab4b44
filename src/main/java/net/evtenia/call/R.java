package net.evtenia.call;

/**
 * Master resource pointer.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int brand = 2131034145;
        public static int night = 2131034189;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165299;
        public static int ic_launcher_foreground = 2131165300;
        public static int ic_notification = 2131165301;
    }

    public static final class font {
        private font() {}
        public static int inter = 2131230720;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
        public static int asset_statements = 2131689501;
        public static int gcm_defaultSenderId = 2131689533;
        public static int google_api_key = 2131689534;
        public static int google_app_id = 2131689535;
        public static int google_crash_reporting_api_key = 2131689536;
        public static int google_storage_bucket = 2131689537;
        public static int project_id = 2131689601;
    }

    public static final class style {
        private style() {}
        public static int Theme_AlphaCall = 2131755255;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131886080;
    }
}
