package com.calralia.pathsala;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int purple_200 = 2131035073;
        public static int purple_500 = 2131035074;
        public static int purple_700 = 2131035075;
        public static int school_background = 2131035078;
        public static int school_primary = 2131035079;
        public static int school_soft = 2131035080;
        public static int teal_200 = 2131035091;
        public static int teal_700 = 2131035092;
        public static int white = 2131035095;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165352;
        public static int ic_launcher_foreground = 2131165353;
        public static int ic_password_hide = 2131165365;
        public static int ic_password_show = 2131165366;
        public static int ic_school = 2131165367;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755038;
        public static int firebase_database_url = 2131755090;
        public static int gcm_defaultSenderId = 2131755091;
        public static int google_api_key = 2131755092;
        public static int google_app_id = 2131755093;
        public static int google_crash_reporting_api_key = 2131755094;
        public static int google_storage_bucket = 2131755095;
        public static int project_id = 2131755224;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Pathshala = 2131821393;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int network_security_config = 2131951624;
        public static int shared_paths = 2131951625;

        private xml() {
        }
    }
}
