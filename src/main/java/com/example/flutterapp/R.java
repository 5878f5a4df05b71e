package com.example.flutterapp;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 0x7f050044;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int background = 0x7f07004f;
        public static int ic_launcher_foreground = 0x7f070074;
        public static int launch_background = 0x7f070078;
        public static int splash = 0x7f070086;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
        public static int launch_image = 0x7f0d0002;
    }

    public static final class string {
        private string() {
        }

        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f0f002b;
        public static int default_notification_channel_id = 0x7f0f003f;
        public static int default_web_client_id = 0x7f0f0040;
        public static int firebase_database_url = 0x7f0f004f;
        public static int gcm_defaultSenderId = 0x7f0f0050;
        public static int google_api_key = 0x7f0f0051;
        public static int google_app_id = 0x7f0f0052;
        public static int google_crash_reporting_api_key = 0x7f0f0053;
        public static int google_storage_bucket = 0x7f0f0054;
        public static int project_id = 0x7f0f005f;
    }

    public static final class style {
        private style() {
        }

        public static int LaunchTheme = 0x7f1000a3;
        public static int NormalTheme = 0x7f1000a4;
    }
}
