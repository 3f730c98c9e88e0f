package com.sytetor.companion;

/**
 * Auto-generated resource class
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black = 0x7f050021;
        public static int blue_200 = 0x7f050022;
        public static int blue_500 = 0x7f050023;
        public static int dark_background = 0x7f050041;
        public static int dark_surface = 0x7f050042;
        public static int dark_surface_variant = 0x7f050043;
        public static int glass_background = 0x7f050072;
        public static int glass_border = 0x7f050073;
        public static int green_500 = 0x7f050074;
        public static int ic_launcher_background = 0x7f050077;
        public static int pink_500 = 0x7f050305;
        public static int purple_200 = 0x7f05030e;
        public static int purple_500 = 0x7f05030f;
        public static int purple_700 = 0x7f050310;
        public static int red_500 = 0x7f050311;
        public static int text_primary = 0x7f05031e;
        public static int text_secondary = 0x7f05031f;
        public static int text_tertiary = 0x7f050320;
        public static int transparent = 0x7f050323;
        public static int white = 0x7f050326;
        public static int yellow_500 = 0x7f050327;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_companion = 0x7f070079;
        public static int byme_logo = 0x7f070082;
        public static int ic_launcher_foreground = 0x7f0700a9;
        public static int ic_notification = 0x7f0700b1;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class string {
        private string() {}
        public static int active_tracks = 0x7f10001b;
        public static int add_funds = 0x7f10001c;
        public static int add_to_wishlist = 0x7f10001d;
        public static int all_transactions = 0x7f10001e;
        public static int amount_added_to_wallet = 0x7f10001f;
        public static int app_name = 0x7f100021;
        public static int available_balance = 0x7f100023;
        public static int available_nearby = 0x7f100024;
        public static int bluetooth_permission_required = 0x7f100025;
        public static int broadcasting = 0x7f10002c;
        public static int browse = 0x7f10002d;
        public static int buy = 0x7f10002e;
        public static int buy_tracks_prompt = 0x7f10002f;
        public static int cancel = 0x7f100037;
        public static int continue_action = 0x7f100050;
        public static int continue_to_payment = 0x7f100051;
        public static int custom_amount = 0x7f100053;
        public static int day = 0x7f100054;
        public static int days = 0x7f100055;
        public static int days_remaining = 0x7f100056;
        public static int default_web_client_id = 0x7f100059;
        public static int details = 0x7f10005b;
        public static int earnings = 0x7f10005d;
        public static int email_hint = 0x7f10005e;
        public static int empty_wishlist = 0x7f10005f;
        public static int enable_bluetooth = 0x7f100060;
        public static int error_auth = 0x7f100062;
        public static int error_generic = 0x7f100063;
        public static int error_insufficient_funds = 0x7f100065;
        public static int error_network = 0x7f100066;
        public static int expired = 0x7f100067;
        public static int expiring_soon = 0x7f100068;
        public static int forgot_password = 0x7f100070;
        public static int from_sale = 0x7f100071;
        public static int gcm_defaultSenderId = 0x7f100072;
        public static int google_api_key = 0x7f100073;
        public static int google_app_id = 0x7f100074;
        public static int google_crash_reporting_api_key = 0x7f100075;
        public static int google_storage_bucket = 0x7f100076;
        public static int hour = 0x7f100078;
        public static int hours = 0x7f100079;
        public static int location_permission_required = 0x7f10007e;
        public static int locked_tracks = 0x7f10007f;
        public static int login_title = 0x7f100080;
        public static int minimum_withdrawal = 0x7f1000df;
        public static int minute = 0x7f1000e0;
        public static int minutes = 0x7f1000e1;
        public static int my_carrylist = 0x7f100120;
        public static int my_tracks = 0x7f100121;
        public static int my_wishlist = 0x7f100122;
        public static int nav_carrylist = 0x7f100125;
        public static int nav_home = 0x7f100126;
        public static int nav_wallet = 0x7f100127;
        public static int nav_wishlist = 0x7f100128;
        public static int nearby_music = 0x7f10012a;
        public static int no_purchases = 0x7f10012b;
        public static int no_sales = 0x7f10012c;
        public static int no_tracks_carrylist = 0x7f10012d;
        public static int no_transactions = 0x7f10012e;
        public static int not_available_nearby = 0x7f10012f;
        public static int offline = 0x7f100132;
        public static int ok = 0x7f100133;
        public static int password_hint = 0x7f100135;
        public static int payment_error_message = 0x7f10013b;
        public static int payment_failed = 0x7f10013c;
        public static int payment_received = 0x7f10013d;
        public static int payment_successful = 0x7f10013e;
        public static int pending_balance = 0x7f10013f;
        public static int project_id = 0x7f100140;
        public static int purchase_successful = 0x7f100141;
        public static int purchases = 0x7f100142;
        public static int quick_actions = 0x7f100143;
        public static int remove = 0x7f100146;
        public static int retry = 0x7f100147;
        public static int sales = 0x7f100148;
        public static int scanning_for_tracks = 0x7f100149;
        public static int search_tracks = 0x7f10014b;
        public static int select_amount = 0x7f10014f;
        public static int sell = 0x7f100151;
        public static int sign_in = 0x7f100154;
        public static int sign_out = 0x7f100155;
        public static int sign_up = 0x7f100156;
        public static int signup_title = 0x7f100157;
        public static int spent = 0x7f100158;
        public static int start_scanning = 0x7f100159;
        public static int status_active = 0x7f10015a;
        public static int status_expired = 0x7f10015c;
        public static int status_locked = 0x7f10015d;
        public static int status_protected = 0x7f10015e;
        public static int track_available_nearby = 0x7f100164;
        public static int track_expiring_soon = 0x7f100165;
        public static int track_purchase = 0x7f100166;
        public static int track_sale = 0x7f100167;
        public static int track_sold_notification = 0x7f100168;
        public static int tracks_available = 0x7f100169;
        public static int tracks_sold = 0x7f10016a;
        public static int tracks_unlock_after_show = 0x7f10016b;
        public static int tracks_unlocked = 0x7f10016c;
        public static int tracks_wanted = 0x7f10016d;
        public static int transaction_history_prompt = 0x7f10016e;
        public static int view = 0x7f10016f;
        public static int wanted_tracks = 0x7f100170;
        public static int welcome_message = 0x7f100171;
        public static int wishlist_prompt = 0x7f100172;
        public static int withdraw = 0x7f100173;
    }

    public static final class style {
        private style() {}
        public static int Theme_ByMECompanion = 0x7f11022b;
        public static int Theme_ByMECompanion_BottomSheet = 0x7f11022c;
        public static int Theme_ByMECompanion_Dialog = 0x7f11022d;
        public static int Theme_ByMECompanion_Splash = 0x7f11022e;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
    }
}
