package br.com.wellavio.visualmvp;

public final class R {
    private R() { }

    public static final class color {
        private color() { }

        public static int wellavio_accent = 0x7f010000;

        public static int wellavio_primary = 0x7f010001;

        public static int wellavio_surface = 0x7f010002;
    }

    public static final class drawable {
        private drawable() { }

        public static int docdetran_logo = 0x7f020000;

        public static int docdetran_logo_user = 0x7f020001;

        public static int ic_doc_close = 0x7f020002;

        public static int ic_doc_debts = 0x7f020003;

        public static int ic_doc_document = 0x7f020004;

        public static int ic_doc_home = 0x7f020005;

        public static int ic_doc_info = 0x7f020006;

        public static int ic_doc_message = 0x7f020007;

        public static int ic_doc_phone = 0x7f020008;

        public static int ic_doc_service = 0x7f020009;

        public static int ic_doc_support = 0x7f02000a;

        public static int ic_doc_tracking = 0x7f02000b;

        public static int ic_doc_transfer = 0x7f02000c;

        public static int ic_doc_vehicle = 0x7f02000d;

        public static int ic_launcher_foreground = 0x7f02000e;

        public static int ic_launcher_monochrome = 0x7f02000f;
    }

    public static final class mipmap {
        private mipmap() { }

        public static int ic_launcher = 0x7f030000;

        public static int ic_launcher_round = 0x7f030001;
    }

    public static final class string {
        private string() { }

        public static int action_close = 0x7f040000;

        public static int action_open = 0x7f040001;

        public static int activate_permissions = 0x7f040002;

        public static int app_name = 0x7f040003;

        public static int diagnostic_api_unavailable = 0x7f040004;

        public static int diagnostic_enable_overlay = 0x7f040005;

        public static int diagnostic_no_experience = 0x7f040006;

        public static int diagnostic_ready = 0x7f040007;

        public static int diagnostic_role_unavailable = 0x7f040008;

        public static int diagnostic_setup_incomplete = 0x7f040009;

        public static int diagnostic_visual_failed = 0x7f04000a;

        public static int diagnostic_visual_opened = 0x7f04000b;

        public static int experience_default_brand = 0x7f04000c;

        public static int experience_default_subtitle = 0x7f04000d;

        public static int experience_default_title = 0x7f04000e;

        public static int last_attempt = 0x7f04000f;

        public static int main_brand = 0x7f040010;

        public static int main_description = 0x7f040011;

        public static int main_title = 0x7f040012;

        public static int no_attempt = 0x7f040013;

        public static int status_active = 0x7f040014;

        public static int status_api = 0x7f040015;

        public static int status_call = 0x7f040016;

        public static int status_checking = 0x7f040017;

        public static int status_docdetran_active = 0x7f040018;

        public static int status_no_experience = 0x7f040019;

        public static int status_not_tested = 0x7f04001a;

        public static int status_overlay = 0x7f04001b;

        public static int status_pending = 0x7f04001c;

        public static int status_querying = 0x7f04001d;

        public static int status_redirection = 0x7f04001e;

        public static int status_unavailable = 0x7f04001f;

        public static int status_visual_opened = 0x7f040020;

        public static int test_docdetran_api = 0x7f040021;

        public static int test_visual_experience = 0x7f040022;
    }

    public static final class style {
        private style() { }

        public static int Theme_WellaVio = 0x7f050000;
    }

    public static final class xml {
        private xml() { }

        public static int backup_rules = 0x7f060000;

        public static int data_extraction_rules = 0x7f060001;
    }
}
