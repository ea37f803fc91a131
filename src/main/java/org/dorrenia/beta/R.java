package org.dorrenia.beta;

public final class R {
    private R() {
    }

    public static final class color {
        public static int launcher_background = 2130837519;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_notification = 2130968603;
        public static int launcher_image = 2130968604;
        public static int dorrenia = 2130968605;
        public static int dorrenia_original = 2130968606;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {
        }
    }

    public static final class string {
        public static int gcm_defaultSenderId = 2131361828;
        public static int google_api_key = 2131361829;
        public static int google_app_id = 2131361830;
        public static int google_crash_reporting_api_key = 2131361831;
        public static int google_storage_bucket = 2131361832;
        public static int project_id = 2131361833;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131427328;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131558400;
        public static int media_paths = 2131558401;

        private xml() {
        }
    }
}
