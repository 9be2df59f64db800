package fr.dorritec.secur;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int fond = 2130968589;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2131099669;
        public static int ic_notification = 2131099670;
        public static int ic_secur = 2131099674;
    }
    public static final class string {
        private string() {}
        public static int asset_statements = 2131427330;
        public static int gcm_defaultSenderId = 2131427350;
        public static int google_api_key = 2131427351;
        public static int google_app_id = 2131427352;
        public static int google_crash_reporting_api_key = 2131427353;
        public static int google_storage_bucket = 2131427354;
        public static int project_id = 2131427355;
    }
    public static final class style {
        private style() {}
        public static int Theme_Secur = 2131492870;
    }
}
